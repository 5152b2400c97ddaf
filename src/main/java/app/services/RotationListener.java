/*
 * Empty rotation and size-change callbacks; calling them does nothing unless overridden.
 */
package app.services;

public class RotationListener {

	public void onRotation(int orientation){
	}
	
	public void onSizeChange(int orientation){
	
	}
}
