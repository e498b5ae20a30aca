/*
 * Ellipsoidal Mercator in both directions. prepare() reads the origin and false offsets and fails
 * when the semi-major axis is not positive. It then derives k0 from the origin latitude and
 * precomputes four series coefficients in es for the inverse latitude. Last, it calls transform()
 * on the point half a turn from the central meridian at MAX_LAT to get the bounds that
 * inverseTransform() checks. Forward latitudes are clamped to ±MAX_LAT, so the poles map to a
 * finite northing.
 */
package org.tellanor.projections;

import org.tellanor.map.FloatPoint;

public class MercatorOperation extends Operation 
{
	protected double lambda0 = 0;
	protected double phi0 = 0;
	protected double FE = 0;
	protected double FN = 0;
	protected double k0 = 1;
	// Max latitude for projection, in radians
	protected static double MAX_LAT = ((89.5 * Math.PI)/180.0);
	
	/**
	 * These fields belong to each MercatorOperation. Its prepare() call sets
	 * the series and the clipping bounds for that instance.
	 */
	double Merc_ab = 0;
	double Merc_bb = 0;
	double Merc_cb = 0;
	double Merc_db = 0;
	double Merc_Delta_Easting = 0;
	double Merc_Delta_Northing = 0;
	
	public MercatorOperation() {
		super();
	}
	
	public boolean prepare() {
		String value = null;
		if(null != (value = properties.getProperty("8802")))
			lambda0 = toRadians(Double.valueOf(value).doubleValue());
		if(null != (value = properties.getProperty("8801")))
			phi0 = toRadians(Double.valueOf(value).doubleValue());
		if(null != (value = properties.getProperty("8806")))
			FE = Double.valueOf(value).doubleValue();
		if(null != (value = properties.getProperty("8807")))
			FN = Double.valueOf(value).doubleValue();
		
		if(a <= 0) return false;
		
		if (lambda0 > Math.PI) lambda0 = lambda0 - (2 * Math.PI);
		double sin_olat = Math.sin(phi0);
		// k0 works out to cos(phi0)/sqrt(1 - es·sin²phi0), so phi0 = 0 gives k0 = 1.
		k0 = 1/ (Math.sqrt(1 - (es * sin_olat *sin_olat)) / Math.cos(phi0));
		
		//calculate ab, bb, cb, db
		double es2 = es * es;
		double es3 = es2 * es;
		double es4 = es3 * es;
		Merc_ab = es/2.0 + 5.0 * es2/24.0 + es3/12.0 + 13.0 * es4/360.0;
        Merc_bb = 7.0 * es2/48.0 + 29.0 * es3/240.0
                                     + 811.0 * es4/11520.0;
        Merc_cb = 7.0 * es3/120.0 + 81.0 * es4/1120.0;
        Merc_db = 4279.0 * es4/161280.0;
        
        // Delta_Easting, used only for Mercator
        FloatPoint fp = transform(toDegrees(lambda0 + Math.PI), toDegrees(MAX_LAT));
        if(fp != null) {
        	Merc_Delta_Easting = fp.x;
        	Merc_Delta_Northing = fp.y;
        }
        if(Merc_Delta_Easting < 0) Merc_Delta_Easting = -Merc_Delta_Easting;
        // The factor 1.01 widens the bounds by one percent, so points on the projected edge still
        // pass the range checks in inverseTransform().
        Merc_Delta_Easting *= 1.01;
        Merc_Delta_Easting -= FE;
        Merc_Delta_Northing *= 1.01;
        Merc_Delta_Northing -= FN;
		return true;
	}
	
	public FloatPoint transform(double x, double y) {
		
		double phi = toRadians(y);
		double lambda = toRadians(x);
		
		if(phi < -MAX_LAT) phi = -MAX_LAT;
		else if(phi > MAX_LAT) phi = MAX_LAT;
		// Longitudes outside [-π, 2π] return null. Values above π are then folded down by one full
		// turn.
		if(lambda < -Math.PI || lambda > 2 * Math.PI) return null;
		
		if(lambda > Math.PI) lambda -= (2 * Math.PI);
		double e_x_sinlat = e * Math.sin(phi);
		double tan_temp = Math.tan(Math.PI/4.0 + phi/2.0);
		double pow_temp = Math.pow((1.0 - e_x_sinlat)/(1.0 + e_x_sinlat), e/2.0);
		double ctanz2 = tan_temp * pow_temp;
		
		// Northing is k0·a times the log of the isometric term. At phi = 0 the term is tan(π/4)·1
		// = 1, so Northing = FN.
		double Northing = k0 * a * Math.log(ctanz2) + FN;
		
		double Delta_Long = lambda - lambda0;
		if(Delta_Long > Math.PI) Delta_Long -= (2 * Math.PI);
		if(Delta_Long < -Math.PI) Delta_Long += (2 * Math.PI);
		double Easting = k0 * a * Delta_Long + FE;
		
		return new FloatPoint(Easting, Northing);
	}
	
	public FloatPoint inverseTransform(double Easting, double Northing) {
		double lambda;
		double phi;
		
		// Points outside the box with half-widths Merc_Delta_Easting and Merc_Delta_Northing
		// around the false origin return null.
		if(Easting < FE - Merc_Delta_Easting || Easting > FE + Merc_Delta_Easting) return null;
		if(Northing < FN - Merc_Delta_Northing || Northing > FN + Merc_Delta_Northing) return null;
		double dy = Northing - FN;
		double dx = Easting - FE;
		lambda = lambda0 + dx/(k0 * a);
		// xphi is the conformal latitude recovered from the northing. The sin(2k·xphi) series with
		// the Merc_ab..Merc_db coefficients converts it to geodetic latitude without iteration.
		double xphi = Math.PI/2.0 - 2.0 * Math.atan(1.0/Math.exp(dy/(k0 * a)));
		phi = xphi + Merc_ab * Math.sin(2*xphi)
                     + Merc_bb * Math.sin(4*xphi)
                     + Merc_cb * Math.sin(6*xphi)
                     + Merc_db * Math.sin(8*xphi);
        if (lambda > Math.PI) lambda -= (2 * Math.PI);
        if (lambda < -Math.PI) lambda += (2 * Math.PI);
		
		return new FloatPoint(toDegrees(lambda), toDegrees(phi));
	}
}
