/*
 * Two-standard-parallel conic projection between geographic degrees and easting/northing, using
 * the ellipsoid fields of Operation. prepare() reads six required properties, and returns false at
 * the first one that is missing. From them it derives n from the logs of m and t at the two
 * parallels, then F and the radius rF at the false-origin latitude. transform() uses these cached
 * values and returns null when the result is infinite. inverseTransform() solves latitude by
 * iteration.
 */
package org.tellanor.projections;

import org.tellanor.map.FloatPoint;
import org.tellanor.map.MapUtils;

public class LCC2SPOperation extends Operation 
{
	private double phiF, lambdaF, phi1, phi2, EF, NF;
	private double m1, m2, t1, t2, tF, n, F, rF;

	public LCC2SPOperation() {
		super();
	}

	public FloatPoint transform(double x, double y) {
		
		double lambda = toRadians(x);
		double phi = toRadians(y);
		
		double t = calc_t(phi);
		double r = a * F * Math.pow(t, n);
		double teta = n * (lambda - lambdaF);
		
		// At latitude 90 t is 0, and with a negative n Math.pow gives infinity. Such points come
		// back as null, which transform(Record) in Operation drops as not visible.
		FloatPoint fp = new FloatPoint(EF + r * Math.sin(teta), NF + rF - r * Math.cos(teta));
		if(fp.x == Double.NEGATIVE_INFINITY || fp.x == Double.POSITIVE_INFINITY ||
		   fp.y == Double.NEGATIVE_INFINITY || fp.y == Double.POSITIVE_INFINITY)
			fp = null;
		return fp;
	}
	
	private double calc_m(double angle) {
		return Math.cos(angle) / Math.sqrt(1 - es * MapUtils.sqr(Math.sin(angle)));
	}
	
	private double calc_t(double angle) {
		return Math.tan(Math.PI/4.0 - angle/2.0) /
			   Math.pow((1 - e * Math.sin(angle))/(1 + e * Math.sin(angle)), e/2.0);
	}
	
	public boolean prepare() {
		String value = null;
		if(null == (value = properties.getProperty("8826"))) return false;
		EF = Double.valueOf(value).doubleValue();
		if(null == (value = properties.getProperty("8827"))) return false;
		NF = Double.valueOf(value).doubleValue();
		if(null == (value = properties.getProperty("8822"))) return false;
		lambdaF = toRadians(Double.valueOf(value).doubleValue());
		if(null == (value = properties.getProperty("8821"))) return false;
		phiF = toRadians(Double.valueOf(value).doubleValue());
		if(null == (value = properties.getProperty("8823"))) return false;
		phi1 = toRadians(Double.valueOf(value).doubleValue());
		if(null == (value = properties.getProperty("8824"))) return false;
		phi2 = toRadians(Double.valueOf(value).doubleValue());
		
		t1 = calc_t(phi1);
		t2 = calc_t(phi2);
		tF = calc_t(phiF);
		m1 = calc_m(phi1);
		m2 = calc_m(phi2);
		// n is the slope of ln m against ln t between the parallels, and takes the sign of their
		// hemisphere. For example, parallels at -30 and -60 give a positive numerator and a
		// negative denominator, so n < 0.
		n = (Math.log(m1) - Math.log(m2))/(Math.log(t1) - Math.log(t2));
		F = m1 / (n*Math.pow(t1, n));
		rF = a * F * Math.pow(tF, n);
		return true;
	}
	
	private double calc_phi(double lastPhi, double t_1) {
		return Math.PI/2.0 - 2.0 * Math.atan(t_1 * Math.pow((1 - e * Math.sin(lastPhi)) / (1 + e * Math.sin(lastPhi)), e / 2.0));
	}
	
	public FloatPoint inverseTransform(double x, double y) {
		
		double easting = x;
		double northing = y;
		double teta1 = Math.atan((easting - EF) / (rF - (northing - NF)));
		double lambda = teta1 / n + lambdaF;
		double r1 = Math.signum(n) * Math.sqrt(MapUtils.sqr(easting - EF) + MapUtils.sqr(rF - (northing - NF)));
		// The exponent 1/n undoes r = a·F·t^n. r1 carries n's sign and F shares it, so the base
		// r1/a/F stays positive for southern cones.
		double t_1 = Math.pow(r1 / a / F, 1 / n);
		double phi = calc_phi(0, t_1);
		int counter = 0;
		while(1e-5 < Math.abs(phi - (phi = calc_phi(phi, t_1))) && 1e5 > counter++);
		return new FloatPoint(toDegrees(lambda), toDegrees(phi));
	}

}
