/*
 * Stand-in for org.opencv.android.LoaderCallbackInterface of the OpenCV Android module (not served): the
 * callback OpenCVLoader.initAsync reports to, with the status codes it uses.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {

	int SUCCESS = 0;

	int INIT_FAILED = 0xff;

	void onManagerConnected(int status);
}
