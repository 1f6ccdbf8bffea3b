/*
 * Collects per-scan verification figures and renders them either as a text summary or as an
 * overlay on an OpenCV frame. Callers feed it through setResult, the tilt and sharpness setters,
 * setCount and trackAuthenticity, then call one of the draw methods; reset clears everything for
 * the next scan. Every method except setEnabled returns at once while enabled is false. setResult
 * has to run before the tilt or sharpness setters, and before any draw once two authenticity
 * values are tracked, because those paths dereference result.
 */
package com.galtenex.scan.debug;

import com.galtenex.qr.jni.VerificationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import app.strings.C;


public class SecureQRDebugger {
	
	private boolean enabled = false;

	
	private static final Scalar black = new Scalar(0,0,0, 255);
	private static final Scalar white = new Scalar(255,255,255, 255);
	private static final Scalar red = new Scalar(255,0,0, 255);
	private static final Scalar green = new Scalar(0,255,0, 255);
	private static final Scalar blue = new Scalar(0,0,255, 255);
	private static final Scalar cyan = new Scalar(0,255,255, 255);
	private static final Scalar yellow = new Scalar(255,255,0, 255);
	private static final Scalar magenta = new Scalar(255,0,255, 255);
	
	
	/**
	 * Null until setResult and again after reset; the setters below throw NullPointerException
	 * while it is null.
	 */
	VerificationResult result;
	
	private int count_real;
	private int count_uncertain;
	private int count_fake;
	private int count_norm;
	
	/**
	 * stackAuth and stackAuthAverage always grow together, one element each per trackAuthenticity
	 * call, so the same index refers to the same sample in both.
	 */
	private List<Double> stackAuth = new ArrayList<>();
	private List<Double> stackAuthAverage = new ArrayList<>();
	private double maxAuth = 0;

	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * When disabled this clears nothing, so figures gathered before disabling are still present
	 * when the debugger is re-enabled.
	 */
	public void reset() {
		if (!enabled) return;
		
		result = null;
		
		count_norm = 0;
		count_real = 0;
		count_fake = 0;
		count_uncertain = 0;
		
		stackAuth.clear();
		stackAuthAverage.clear();
		maxAuth = 0;
	}
	
	
	public void setResult(VerificationResult result) {
		if (!enabled) return;
		// Later tilt and sharpness calls act on this new object, not on the caller's argument.
		this.result = new VerificationResult(result);
	}
	
	
	public void setSharpness(double sharpness) {
		if (!enabled) return;
		result.setSharpness(sharpness);	
	}
	
	public void setTiltX(double tiltX) {
		if (!enabled) return;
		result.setTiltX(tiltX);	
	}
	
	public void setTiltY(double tiltY) {
		if (!enabled) return;
		result.setTiltY(tiltY);	
	}
	
	public void setCount(int real, int uncertain, int fake, int norm) {
		if (!enabled) return;
		count_real = real;
		count_uncertain = uncertain;
		count_fake = fake;
		count_norm = norm;
	}	
	
	public void trackAuthenticity(double authenticity) {
		if (!enabled) return;
		stackAuth.add(authenticity);
		// Recomputes the mean over the whole history on each call; samples 70, 80, 90 give
		// averages 70, 75, 80. The list is never empty here because of the add above.
		stackAuthAverage.add(average(stackAuth));
		// maxAuth starts at 0, so it never records a sample that is zero or negative.
		if (maxAuth < authenticity) maxAuth = authenticity;
	}
	
	
	public void draw(Mat mat) {
		if (!enabled) return;
		_draw(mat, 256, 256);
	}
	
	public String draw() {
		if (!enabled) return "";
		// Outside full screen this returns counts and, from two samples on, figures; in full
		// screen it returns only result's own text.
		if (!CameraBridgeViewBase.switchState.isFullScreen()) {
			String text = "Debug: ( REAL=" + count_real + "/UNCERTAIN=" + count_uncertain + "/FAKE=" + count_fake + "/NORM=" + count_norm + ")";
			// The same two-sample threshold as the overlay graph; result must be set by then.
			if (stackAuth.size() >= 2) {
					text += "\nDebug: (w" + String.format("%.1f", 100-result.getError()) + "%/a" + String.format("%.1f", 100-result.getStackError()) + "%/ma" + String.format("%.1f", maxAuth) + "%/me" + String.format("%.1f", median(stackAuth)) +  "%)";
					text += "\nDebug: (tx" + String.format("%.1f", result.getTiltX()) + "/ty" + String.format("%.1f", result.getTiltY()) + "/r" + String.format("%.1f", result.getRadius()) + "/s" + String.format("%.1f", result.getSharpness()) + ")";				
			}
			return text;
		} else {
			return result == null ? "" : result.toString();
		}
	}
	
	private void _draw(Mat mat, int x, int y) {		
		
		String text = C.a(2315) + count_real + "/UNCERTAIN=" + count_uncertain + "/FAKE=" + count_fake + "/NORM=" + count_norm + ")";
		Imgproc.putText(mat, text, new Point(x, mat.rows() - 128), Imgproc.FONT_HERSHEY_SIMPLEX, 0.6, cyan, 2);
		if (stackAuth.size() >= 2) {
				Imgproc.putText(mat, "Debug: (w" + String.format("%.1f", 100-result.getError()) + "%/a" + String.format("%.1f", 100-result.getStackError()) + "%/ma" + String.format("%.1f", maxAuth) + "%/me" + String.format("%.1f", median(stackAuth)) +  "%)", new Point(x, mat.rows() - 96), Imgproc.FONT_HERSHEY_SIMPLEX, 0.6, cyan, 2);
				Imgproc.putText(mat, "Debug: (tx" + String.format("%.1f", result.getTiltX()) + "/ty" + String.format("%.1f", result.getTiltY()) + "/r" + String.format("%.1f", result.getRadius()) + "/s" + String.format("%.1f", result.getSharpness()) + ")", new Point(x, mat.rows() - 64), Imgproc.FONT_HERSHEY_SIMPLEX, 0.6, cyan, 2);	
			
			// One 10-pixel segment per sample pair across the frame width, drawn with the newest
			// sample at x and older ones to the right.
			int n = mat.cols() / 10;
			double maxY = 80;
			// Picks the value shown at the top line y; maxAuth 75 gives 90, maxAuth 85 gives 100,
			// anything up to 70 gives 80.
			if (maxAuth > 80) maxY = 100; else
			if (maxAuth > 70) maxY = 90;
			for (int i = 0; i < n; i++) {
				int index = stackAuth.size()-i-1;
				// Each segment needs the sample at index-1, so drawing stops once the oldest
				// sample is reached.
				if (index < 1) break;
				// Twenty pixels per percentage point below maxY; with maxY 90 a sample of 85 lands
				// at y+100, row 356.
				double y0 = (maxY-stackAuth.get(index-0))*20;
				double y1 = (maxY-stackAuth.get(index-1))*20;
				Imgproc.line(mat, new Point(x+i*10, y+y0), new Point(x+(i+1)*10, y+y1), cyan, 5);
				
				y0 = (maxY-stackAuthAverage.get(index-0))*20;
				y1 = (maxY-stackAuthAverage.get(index-1))*20;				
				Imgproc.line(mat, new Point(x+i*10, y+y0), new Point(x+(i+1)*10, y+y1), blue, 5);
			}
			// Reference lines every 2 points, labelled at maxY, maxY-10, maxY-20 and maxY-30 at 0,
			// 200, 400 and 600 pixels below y.
			Imgproc.putText(mat, String.valueOf(((int)maxY)-0*1), new Point(x, y+0), Imgproc.FONT_HERSHEY_SIMPLEX, 1.7, white, 3);
			Imgproc.line(mat, new Point(0, y+0*20), new Point(mat.cols()-1, y+0*20), white, 5);
			Imgproc.line(mat, new Point(0, y+2*20), new Point(mat.cols()-1, y+2*20), white, 2);
			Imgproc.line(mat, new Point(0, y+4*20), new Point(mat.cols()-1, y+4*20), white, 2);
			Imgproc.line(mat, new Point(0, y+6*20), new Point(mat.cols()-1, y+6*20), white, 2);
			Imgproc.line(mat, new Point(0, y+8*20), new Point(mat.cols()-1, y+8*20), white, 2);
			Imgproc.putText(mat, String.valueOf(((int)maxY)-1*10), new Point(x, y+10*20), Imgproc.FONT_HERSHEY_SIMPLEX, 1.7, green, 3);
			Imgproc.line(mat, new Point(0, y+10*20), new Point(mat.cols()-1, y+10*20), green, 5);
			Imgproc.line(mat, new Point(0, y+12*20), new Point(mat.cols()-1, y+12*20), white, 2);
			Imgproc.line(mat, new Point(0, y+14*20), new Point(mat.cols()-1, y+14*20), white, 2);
			Imgproc.line(mat, new Point(0, y+16*20), new Point(mat.cols()-1, y+16*20), white, 2);
			Imgproc.line(mat, new Point(0, y+18*20), new Point(mat.cols()-1, y+18*20), white, 2);
			Imgproc.putText(mat, String.valueOf(((int)maxY)-1*20), new Point(x, y+20*20), Imgproc.FONT_HERSHEY_SIMPLEX, 1.7, red, 3);
			Imgproc.line(mat, new Point(0, y+20*20), new Point(mat.cols()-1, y+20*20), red, 5);
			Imgproc.line(mat, new Point(0, y+22*20), new Point(mat.cols()-1, y+22*20), white, 2);
			Imgproc.line(mat, new Point(0, y+24*20), new Point(mat.cols()-1, y+24*20), white, 2);
			Imgproc.line(mat, new Point(0, y+26*20), new Point(mat.cols()-1, y+26*20), white, 2);
			Imgproc.line(mat, new Point(0, y+28*20), new Point(mat.cols()-1, y+28*20), white, 2);
			Imgproc.putText(mat, String.valueOf(((int)maxY)-1*30), new Point(x, y+30*20), Imgproc.FONT_HERSHEY_SIMPLEX, 1.7, blue, 3);
			Imgproc.line(mat, new Point(0, y+30*20), new Point(mat.cols()-1, y+30*20), blue, 5);
			// Marks the highest tracked sample on the same scale as the curves.
			Imgproc.putText(mat, "MAX=" + String.format("%.1f", maxAuth), new Point(x+128, y+(maxY-maxAuth)*20), Imgproc.FONT_HERSHEY_SIMPLEX, 1.7, yellow, 3);
			Imgproc.line(mat, new Point(0, y+(maxY-maxAuth)*20), new Point(mat.cols()-1, y+(maxY-maxAuth)*20), yellow, 5);

			
		}
	}
	
	
	private double median(List<Double> list) {
		// Sorts a copy so stackAuth keeps the arrival order the graph depends on.
		List<Double> list2 = new ArrayList<Double>(list);
		Collections.sort(list2);
		// Odd size takes the middle value, [3,1,2] gives 2; even size averages the two middle
		// values, [4,1,3,2] gives 2.5. An empty list throws, but callers only reach this with two
		// or more samples.
		if (list2.size() % 2 == 1)
			return list2.get(list2.size() / 2);
		else
			return (list2.get(list2.size() / 2) + list2.get(list2.size() / 2 - 1)) / 2.0;
	}
	
	private double average(List<Double> list) {
		double sum = 0;
		for (double value : list) {
			sum += value;
		}
		// An empty list would give NaN from 0.0/0; the only caller adds a sample first.
		return sum / list.size();
	}

}
