/*
 * Probes the camera by opening it, returning false if Camera.open throws and releasing it after a
 * successful open.
 */
package selsavan.reader.util;

import android.hardware.Camera;

public class CameraChecker {
	
	public static boolean isCameraAvailable() {
		boolean cameraAvailable = true;
		Camera camera = null;
		try {
			camera = Camera.open();
		} catch(Exception e) {
			cameraAvailable = false;
		}
		if((cameraAvailable)&&(camera!=null)) {
			camera.release();
		}
		return cameraAvailable;
	}
}
