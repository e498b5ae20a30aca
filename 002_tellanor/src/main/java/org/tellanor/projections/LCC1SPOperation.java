/*
 * Projects geographic degrees to easting/northing with a one-standard-parallel conic formula on
 * the ellipsoid inherited from Operation, and maps them back. prepare() must run after the
 * ellipsoid is set and before either transform. It turns the properties into lambda0, phi0, the
 * false offsets and k0, then caches n, F, t0 and r0, which both directions read. The inverse finds
 * latitude by repeating calc_phi until it settles.
 */
package org.tellanor.projections;

import org.tellanor.map.FloatPoint;
import org.tellanor.map.MapUtils;

public class LCC1SPOperation extends Operation 
{
	protected double lambda0 = 0;
	protected double phi0 = 0;
	protected double FE = 0;
	protected double FN = 0;
	
	/**
	 * Set only by prepare(): n is sin(phi0), F scales t^n to a radius, t0 and r0 are the values at
	 * the origin latitude.
	 */
	private double k0, F, n, t0, r0;
	
	private double calc_m(double angle) {
		return Math.cos(angle) / Math.sqrt(1 - es * MapUtils.sqr(Math.sin(angle)));
	}
	
	private double calc_t(double angle) {
		return Math.tan(Math.PI/4.0 - angle/2.0) /
			   Math.pow((1 - e * Math.sin(angle))/(1 + e * Math.sin(angle)), e/2.0);
	}
	
	private double calc_phi(double lastPhi, double t_1) {
		return Math.PI/2.0 - 2.0 * Math.atan(t_1 * Math.pow((1 - e * Math.sin(lastPhi)) / (1 + e * Math.sin(lastPhi)), e / 2.0));
	}
	
	public LCC1SPOperation() {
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
		// The scale factor is the only required property. Without it prepare() returns false and
		// n, F, t0 and r0 are left unset.
		if(null != (value = properties.getProperty("8805")))
			k0 = Double.valueOf(value).doubleValue();
		else
			return false;
		
		// An origin on the equator gives n == 0, which would divide by zero in F, so prepare()
		// fails instead.
		n = Math.sin(phi0);
		if(n == 0)
			return false;
		t0 = calc_t(phi0);
		double m0 = calc_m(phi0);
		F = m0/(n*Math.pow(t0, n));
		r0 = a * F * k0 * Math.pow(t0, n);

		return true;
	}
	
	public FloatPoint transform(double x, double y) {
		
		double phi = toRadians(y);
		double lambda = toRadians(x);

		double teta = n*(lambda - lambda0);
		double t = calc_t(phi);
		double r = a * F * k0 * Math.pow(t, n);
		
		return new FloatPoint(FE + r * Math.sin(teta), FN + r0 - r * Math.cos(teta));
	}
	
	public FloatPoint inverseTransform(double x, double y) {
		
		double easting = x;
		double northing = y;
		double teta1 = Math.atan((easting - FE) / (r0 - (northing - FN)));
		double lambda = teta1 / n + lambda0;
		double r1 = Math.signum(n) * Math.sqrt(MapUtils.sqr(easting - FE) + MapUtils.sqr(r0 - (northing - FN)));
		double t_1 = Math.pow(r1 / a / k0 / F, 1 / n);
		double phi = calc_phi(0, t_1);
		int counter = 0;
		while(1e-5 < Math.abs(phi - (phi = calc_phi(phi, t_1))) && 100000 > counter++);
		return new FloatPoint(toDegrees(lambda), toDegrees(phi));
	}
	
}
