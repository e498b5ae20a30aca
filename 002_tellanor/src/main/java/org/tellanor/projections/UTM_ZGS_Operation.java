/*
 * Projects longitude and latitude in degrees to easting and northing on a transverse Mercator
 * grid, and back again, picking the central meridian from a zone derived per point. `prepare` must
 * succeed before either direction is used. It reads the scale factor, zone width and initial
 * longitude, all required, plus optional origin latitude and false offsets, from properties keyed
 * by numeric codes. It also caches `M0`, the meridional arc at the origin latitude. `transform`
 * works out the zone from the longitude and does not return it. `inverseTransform` therefore needs
 * the zone, either passed in or read from the `ZONE` property.
 */
package org.tellanor.projections;

import org.tellanor.map.FloatPoint;

public class UTM_ZGS_Operation extends Operation {
	protected double k0 = 0;
	protected double phi0 = 0;
	protected double M0 = 0;
	protected double FE =  0;
	protected double FN = 0;
	private double zoneWidth;
	private double lambdaI;

	public boolean prepare() {
		if (null != properties) {
			String val = null;
			// scale factor at natural origin
			if (null != (val = properties.getProperty("8805"))) {
				// The scale factor is checked first. When it is missing, `prepare` returns before
				// `phi0`, `M0` or any later field is set.
				k0 = Double.valueOf(val).doubleValue();
			} else {
				// the scale factor hasn't been set so it is impossible
				// to make transformation
				return false;
			}
			// latitude of origin
			if (null != (val = properties.getProperty("8801"))) {
				// When absent, `phi0` stays 0. Every term of the series below then vanishes, so
				// `M0` is 0 and northings count from the equator.
				phi0 = toRadians(Double.valueOf(val).doubleValue());
			}

			// This is the same meridional arc series that `transform` applies to each latitude.
			// Subtracting `M0` there measures northing from the origin latitude.
			M0 = a
					* ((1.0 - es / 4.0 - 3.0 * es * es / 64.0 - 5.0 * es * es
							* es / 256.0)
							* phi0
							- (3.0 * es / 8.0 + 3.0 * es * es / 32.0 + 45.0
									* es * es * es / 1024.0)
							* Math.sin(2.0 * phi0)
							+ (15.0 * es * es / 256.0 + 45.0 * es * es * es
									/ 1024.0)
							* Math.sin(4.0 * phi0) - 35.0 * es * es * es
							/ 3072.0 * Math.sin(6.0 * phi0));
			// false easting
			if (null != (val = properties.getProperty("8806"))) {
				FE = Double.valueOf(val).doubleValue();
			}
			// false northing
			if (null != (val = properties.getProperty("8807"))) {
				FN = Double.valueOf(val).doubleValue();
			}
			
			
			// zone width
			if (null != (val = properties.getProperty("8831"))) {
				// Kept in radians like the longitudes it divides. With a width of 0, the zone
				// division in `transform` yields an infinite or NaN ratio.
				zoneWidth = toRadians(Double.valueOf(val).doubleValue());
			} else {
				return false;
			}
			
			
			// initial longitude
			if (null != (val = properties.getProperty("8830"))) {
				lambdaI  =  toRadians(Double.valueOf(val).doubleValue());
			} else {
				return false;
			}
			
			return true;
		}
		return false;
	}

	public FloatPoint transform(double lambda, double phi) {

		// Negative longitudes are moved into 0..360 before the zone is found, so -10 becomes 350.
		if( 0.0 > lambda ){ lambda += 360.0; }
		lambda = toRadians(lambda);
		
		// The ratio has no units, so degrees serve as an example: width 6, lambdaI 0, lambda 10
		// gives floor(16/6 = 2.67) = 2, and L0 = 12 - 3 = 9. z is not returned, so
		// inverseTransform needs the zone supplied.
		long z = (long) Math.floor( (lambda + lambdaI + zoneWidth)/zoneWidth );
		
		double L0 = z*zoneWidth - (lambdaI + zoneWidth/2);
		
		phi = toRadians(phi);
		// pre-compute
		double sinPhi = Math.sin(phi);
		double sin2Phi = Math.sin(2.0 * phi);
		double sin4Phi = Math.sin(4.0 * phi);
		double sin6Phi = Math.sin(6.0 * phi);
		double cosPhi = Math.cos(phi);
		double tanPhi = Math.tan(phi);
		double T = tanPhi * tanPhi;
		double C = es * cosPhi * cosPhi / (1.0 - es);
		// `A` is the offset from the zone's central meridian, scaled by cos(phi). Both series
		// below are expansions in powers of `A`.
		double A = (lambda - L0) * cosPhi;
		double A2 = A * A;
		double nu = a / Math.sqrt(1.0 - es * sinPhi * sinPhi);

		double M = a
				* ((1.0 - es / 4.0 - 3.0 * es * es / 64.0 - 5.0 * es * es * es
						/ 256.0)
						* phi
						- (3.0 * es / 8.0 + 3.0 * es * es / 32.0 + 45.0 * es
								* es * es / 1024.0)
						* sin2Phi + (15.0 * es * es / 256.0 + 45.0 * es * es
										* es / 1024.0) * sin4Phi - 35.0 * es
						* es * es / 3072.0 * sin6Phi);

		double easting = FE + k0
				* nu
				* (A + (1.0 - T + C) * A * A2 / 6.0 + (5.0 - 18.0 * T + T * T
						+ 72.0 * C - 58.0 * esp)
						* A * A2 * A2 / 120.0);

		// Northing is the arc distance from the origin latitude (`M - M0`) plus even powers of
		// `A`, scaled by `k0` and shifted by `FN`.
		double northing = FN
				+ k0
				* (M - M0 + nu * tanPhi
						* ((1.0 + (5.0 - T + 9.0 * C + 4.0 * C * C + (61.0
								- 58.0 * T + T * T + 600.0 * C - 330.0 * esp)
								* A2 / 30.0)
								* A2 / 12.0) * A2 / 2.0));

		return new FloatPoint(easting, northing);

	}

	public FloatPoint inverseTransform(double easting, double northing, long zone) {
		double lambda = 0 ;
		double phi = 0;

		// This uses the same central-meridian formula as `transform`, so the zone it derived maps
		// back to the same `L0`.
		double L0 = zone*zoneWidth - (lambdaI + zoneWidth/2);
		
		// Undoes the false northing and scale to recover the meridional arc, which is then turned
		// into the rectifying latitude `mu1`.
		double M1 = M0 + (northing - FN) / k0;
		double mu1 = M1
				/ (a * (1.0 - es / 4.0 - 3.0 * es * es / 64.0 - 5.0 * es * es
						* es / 256.0));
		// `phi1` is the footpoint latitude, a series in `mu1` using `e1`. The corrections below
		// are taken at this latitude.
		double phi1 = mu1 + (3.0 * e1 / 2.0 - 27.0 * e1s * e1 / 32.0)
				* Math.sin(2.0 * mu1) + (21.0 * e1s / 16.0 - 55.0 * e1s * e1s
						/ 32.0)
				* Math.sin(4.0 * mu1) + 151.0 * e1s * e1 / 96.0
				* Math.sin(6.0 * mu1) + 1097.0 * e1s * e1s / 512.0
				* Math.sin(8.0 * mu1);
		double sinPhi1 = Math.sin(phi1);
		double cosPhi1 = Math.cos(phi1);
		double tanPhi1 = sinPhi1 / cosPhi1;
		double nu1 = a / Math.sqrt(1.0 - es * sinPhi1 * sinPhi1);
		double rho1 = a * (1.0 - es)
				/ Math.pow(1.0 - es * sinPhi1 * sinPhi1, 1.5);

		double T1 = tanPhi1 * tanPhi1;
		double C1 = esp * cosPhi1 * cosPhi1;
		// `D` is the easting offset relative to the radius `nu1` and the scale. It plays the role
		// that `A` plays in the forward series.
		double D = (easting - FE) / nu1 / k0;

		phi = phi1
				- nu1
				* tanPhi1
				/ rho1
				* (D * D / 2.0 - (5.0 + 3.0 * T1 + 10.0 * C1 - 4.0 * C1 * C1
						- 9.0 * esp)
						* D * D * D * D / 24.0 + (61.0 + 90.0 * T1 + 298.0
						* C1 + 45.0 * T1 * T1 - 252.0 * esp - 3.0 * C1 * C1)
						* D * D * D * D * D * D / 720.0);
		lambda = L0
				+ (D - (1.0 + 2.0 * T1 + C1) * D * D * D / 6.0 + (5.0 - 2.0
						* C1 + 28.0 * T1 - 3.0 * C1 * C1 + 8.0 * esp + 24.0 * T1
						* T1)
						* D * D * D * D * D / 120.0)
				/ cosPhi1;
		// Longitude comes back near `L0` as derived from the 0..360 range. A point projected from
		// -10 degrees therefore returns close to 350.
		return new FloatPoint(toDegrees(lambda), toDegrees(phi));
	}
	
	public FloatPoint inverseTransform(double easting, double northing) {
		// extract zone from properties
		String val;
		// Returns null, rather than guessing a zone, when no `ZONE` property exists.
		if( null == (val = properties.getProperty("ZONE")) ){
			return null;
		}
		
		// A non-numeric `ZONE` value makes `Long.valueOf` throw `NumberFormatException`.
		long zone = Long.valueOf(val).longValue();
		return inverseTransform( easting, northing, zone);
	}

}
