package org.tellanor.projections;

import org.tellanor.map.FloatPoint;

public class MollweideOperation extends Operation {
	protected double lambda0 = 0;
	protected double FE = 0;
	protected double FN = 0;
	protected double Sqrt2_Ra = 0;
	protected double Sqrt8_Ra = 0;
	
	public MollweideOperation() {
		super();
	}
	
	public boolean prepare() {
		String value = null;
		if(null != (value = properties.getProperty("8802")))
			lambda0 = toRadians(Double.valueOf(value).doubleValue());
		if(null != (value = properties.getProperty("8806")))
			FE = Double.valueOf(value).doubleValue();
		if(null != (value = properties.getProperty("8807")))
			FN = Double.valueOf(value).doubleValue();
		
		// Radius of a sphere of equal area, as a series in es. A sphere (es = 0) gives Ra = a.
		double Ra = a * (1 - es / 6 - 17 * es * es / 360 - 67 * es * es * es / 3024 );
		Sqrt2_Ra = java.lang.Math.sqrt(2.0) * Ra;
		Sqrt8_Ra = java.lang.Math.sqrt(8.0) * Ra;
		return true;
	}
	
	public FloatPoint transform(double x, double y) {
		
		double phi = toRadians(y);
		double lambda = toRadians(x);
		
		double PI_Sin_Latitude = Math.PI * Math.sin(phi);
		double theta_primed = phi;	// initial value
		double delta_theta_primed = 0.1745329;	// initial value -- 10 degrees
		double dtp_tolerance = 0.0000000004850;	// tolerance in radians,
										//   close enough to 0
		double dlam = lambda - lambda0;
		
		if (dlam > Math.PI)
		{
			dlam -= (2 * Math.PI);
		}
		else if  (dlam < -Math.PI)
		{
			dlam += (2 * Math.PI);
		}
		
		// Newton iteration for theta' + sin theta' = pi*sin(phi), starting at theta' = phi. The
		// tolerance is about 4.85e-10 rad.
		while (Math.abs(delta_theta_primed) > dtp_tolerance)
		{
			delta_theta_primed = -(theta_primed + Math.sin(theta_primed)
				- PI_Sin_Latitude)  / (1.0 + Math.cos(theta_primed));
			theta_primed += delta_theta_primed;
		}
		
		// The auxiliary angle is half the iterated value.
		double theta = theta_primed / 2.0;
		
		double Easting = Sqrt8_Ra / Math.PI * dlam * Math.cos(theta) + FE;
		double Northing = Sqrt2_Ra * Math.sin(theta) + FN;
		return new FloatPoint(Easting, Northing);
	}
	
	public FloatPoint inverseTransform(double Easting, double Northing) {
		double lambda, phi;
		
		double theta = 0.0;
		double dy = Northing - FN;
		double dx = Easting - FE;
		
		double i = dy/Sqrt2_Ra;
		// A |dy| beyond Sqrt2_Ra lies above or below the ellipse. Latitude snaps to a pole chosen
		// by the sign of dy, and theta stays 0.
		if (Math.abs(i) > 1.0)
		{
			phi = toRadians(90.0);	// set phi to plus or minus pi / 2
			if (dy < 0.0)
				phi *= -1.0;	// it *is* pi / 2, but with a negative sign
		} else {
			theta = Math.asin(i);
			double two_theta = 2 * theta;
			phi = Math.asin((two_theta + Math.sin(two_theta)) / Math.PI);
			
			if (phi > Math.PI/2.0)	// force phi to be between -PI/2 and PI/2 ...
			{
				phi = Math.PI/2.0;
			}
			else if (phi < -Math.PI/2.0)
			{
				phi = -Math.PI/2.0;
			}
		}
		
		// At a pole cos(theta) is 0 and the longitude formula would divide by zero, so the central
		// meridian is used instead.
		if (Math.abs(Math.abs(phi) - toRadians(90.0)) < 1.e-10)
		{
			lambda = lambda0;	// case for north / south pole along central meridian
		}
		else
		{
			double dlam = Math.PI * dx / (Sqrt8_Ra * Math.cos(theta));
			lambda = lambda0 + dlam;
		}
		
		// Longitude is clamped to ±180°, not wrapped.
		if (lambda > Math.PI)
		{
			lambda = Math.PI;
		}
		else if (lambda < -Math.PI)
		{
			lambda = -Math.PI;
		}
		
		return new FloatPoint(toDegrees(lambda), toDegrees(phi));
	}
}
