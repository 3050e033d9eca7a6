/*
 * Maps the four right-angle rotations to their degree values and back; fromDegrees turns any other
 * input, such as 45 or -90, into RA_90.
 */
package rego.printlib.export;

public enum RotateAngle {
    RA_0(0), RA_90(90), RA_180(180), RA_270(270);
	
	RotateAngle(int value){
		degrees = value;
	}
	
	private int degrees;
	
	public final int getDegrees() { return degrees; }
	
	public final static RotateAngle fromDegrees(int deg){
		switch(deg){
			case 0:
				return RA_0;
			case 90:
				return RA_90;
			case 180:
				return RA_180;
			case 270:
				return RA_270;
			default:
				return RA_90;
		}
	}
}
