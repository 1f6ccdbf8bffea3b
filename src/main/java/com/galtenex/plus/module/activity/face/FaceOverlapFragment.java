/*
 * Turns camera preview frames into a face image for enrollment or verification. Each 640x480 NV21
 * frame is copied into a shared buffer, converted through JPEG into a rotated, mirrored bitmap and
 * scanned for one face. On a hit the image is PNG-encoded, the background thread is stopped and a
 * handler message carries the bytes to a FaceTrainDialog, after which the camera is released. A
 * broadcast restarts the thread through onResume, and onDestroy unregisters that receiver.
 */
package com.galtenex.plus.module.activity.face;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenex.plus.utils.LogUtils;

import java.io.ByteArrayOutputStream;

import app.strings.NativeHelper;

public class FaceOverlapFragment extends CameraOverlapFragment {
	public static final String TAG = "FaceOverlapFragme";
	Context context;
	Dialog dialog=null;

	Bitmap faceBitmap=null;
	/**
	 * Loop flag for the background thread; it is volatile so the loop sees the write from onPause
	 * without locking.
	 */
	private volatile boolean killed = false;

	private Thread thread;

	/**
	 * Holds the latest frame and doubles as the lock shared by the preview callback and the
	 * background thread.
	 */
	private byte[] nv21;

	private TextView tv_faceresult;

	private byte[] faceData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.loge(TAG, "[FaceOverlapFragment.onCreateView]");
	    
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// 640*480*2 = 614400 bytes is more than one 640x480 NV21 frame (640*480*3/2 = 460800), so
		// such a frame fits.
		nv21=new byte[640 * 480 * 2];
		setPreviewCallback(new Camera.PreviewCallback() {
			
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				LogUtils.loge(NativeHelper.decode(586), "[FaceOverlapFragment.onPreviewFrame]");
				synchronized (nv21) {
					faceData = data;
			              System.arraycopy(data, 0, nv21, 0, data.length);
			              try{
			                  // Compressing to JPEG at quality 80 and decoding the result is how
			                  // the raw NV21 bytes become a Bitmap.
			                  YuvImage image = new YuvImage(data, ImageFormat.NV21, 640, 480, null);
			                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
			                   image.compressToJpeg(new Rect(0, 0,640, 480), 80, stream);
			                   Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
			                   Matrix matrix = new Matrix();
			                   int rotate = 0;
			                   // A landscape frame is rotated a quarter turn and then flipped left
			                   // to right, so a 640x480 frame comes out as 480x640.
			                   if(bmp.getWidth() > bmp.getHeight()) {
								   rotate = -90;
							   }
			                   matrix.setRotate(rotate);
			                   matrix.postScale(-1,1);   //镜像水平翻转
			                   Bitmap canvasBitmap = Bitmap.createBitmap(bmp, 0,0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			                   if (bmp != null && !bmp.isRecycled()) {
			                	   bmp.recycle();
			                   }
			                   stream.toByteArray();
			                   StoreByteImage(canvasBitmap);
			                  stream.close();
			              }catch (Exception ex) {
			                   LogUtils.loge("Sys","Error:"+ex.getMessage());
			              }
				}
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_RESTARLIVENESS");
		getActivity().registerReceiver(FaceOverlapFragmentReceiver, filter);
		return rootView;
	}

	/**
	 * Looks for at most one face, and on a hit stops scanning and posts the image. The source
	 * bitmap is recycled at the end, so callers must not reuse it.
	 */
	public void StoreByteImage(Bitmap source) {
		LogUtils.loge(NativeHelper.decode(393), "[FaceOverlapFragment.StoreByteImage]");
		 int imageWidth = source.getWidth();
		 int imageHeight = source.getHeight();
		 Matrix matrix = new Matrix();
	     FaceDetector faceDet = new FaceDetector(imageWidth, imageHeight, 1);  
	     matrix.postRotate(0,imageWidth / 2, imageHeight / 2);
	     int numberOfFaceDetected;  
	     // android.media.FaceDetector accepts only RGB_565 bitmaps, so the source is redrawn into
	     // one; the zero-degree matrix leaves it unrotated.
	     Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
	     FaceDetector.Face[] faces = new FaceDetector.Face[1]; 
	     Paint paint = new Paint();    
	     Paint p = new Paint();    
	     paint.setDither(true);    
	     p.setColor(Color.RED);    
	     p.setStyle(Paint.Style.STROKE);    
	     p.setStrokeWidth(2);    
	     Canvas canvas= new Canvas();
	     canvas.setBitmap(bitmap);
	     canvas.setMatrix(matrix);
	     canvas.drawBitmap(source, 0, 0, paint);    
	     numberOfFaceDetected = faceDet.findFaces(bitmap, faces);   
	     if(numberOfFaceDetected>0)
	     {
	    	 try {
				// The callback thread waits two seconds before encoding, which delays delivery by
				// at least that much.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
	    	 ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    	 bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

	    	 faceBitmap=bitmap;
	    	 faceData = stream.toByteArray();
			// Stops the background thread before posting, so it no longer copies frames while the
			// face is handled.
			onPause();
	    	 // 100001 is the only message the handler acts on; the PNG bytes travel in obj.
	    	 mHandler.sendMessage(mHandler.obtainMessage(100001, faceData));
	     }
	     
	    bitmap.recycle();
	    source.recycle();
		} 
	
	
	private Handler mHandler = new Handler(){
			public void handleMessage(Message msg) {
				LogUtils.loge(NativeHelper.decode(577), "[FaceOverlapFragment.handleMessage]");
				super.handleMessage(msg);
				if(msg.what==100001)
				{
					byte[] faceData = (byte[]) msg.obj;
					dialog=new FaceTrainDialog(getActivity(),0,
							getActivity(),faceData);
					// "enrollFace" shows the training dialog; any other mode runs verification on
					// the decoded bytes and passes the dialog along.
					if("enrollFace".equals(FaceDetectorActivity.act)) {
						dialog.show();
					}else {
						FaceTrainDialog.VerifyFace(BitmapFactory.decodeByteArray(faceData, 0, faceData.length),dialog);
					}
					if(mCamera!=null){
						// The callback is cleared before the camera is stopped and released, so no
						// frame arrives during release.
						mCamera.setPreviewCallback(null);
						mCamera.stopPreview();
						mCamera.release();
						mCamera=null;
						
					}
				}
			}
		};
		private BroadcastReceiver FaceOverlapFragmentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LogUtils.loge(NativeHelper.decode(591), "[FaceOverlapFragment.onReceive]");
				if (intent != null) {
					if("BROADCAST_RESTARLIVENESS".equals(intent.getAction())) {
						LogUtils.loge("*************************" , "restart----liveface");
						// Restarts the background thread by calling onResume directly, outside the
						// normal lifecycle.
						onResume();
					}
				}
			}
		};

	@Override
	public void onResume() {
		LogUtils.loge(TAG, "[FaceOverlapFragment.onResume]");
		super.onResume();
		killed=false;
		final byte[] tmp = new byte[640 * 480 * 2];
		thread =new Thread(){
            public void run() {
				LogUtils.loge(NativeHelper.decode(549), "[FaceOverlapFragment.run]");
                while(!killed){
                	if(null == nv21) {
						continue;
					}
                	synchronized (nv21) {
        				System.arraycopy(nv21, 0, tmp, 0, nv21.length);
        			}
                }
        	};
        };
        thread.start();
	}
	
	@Override
	public void onPause() {
		LogUtils.loge(TAG, "[FaceOverlapFragment.onPause]");
		if(thread!=null){
		killed=true;
		try {
			// Waits at most one second for the thread to see the flag; pausing continues either
			// way.
			thread.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		LogUtils.loge(TAG, "[FaceOverlapFragment.onDestroy]");
		super.onDestroy();
		// Balances the registerReceiver call made in onCreateView.
		getActivity().unregisterReceiver(FaceOverlapFragmentReceiver);
	}
	
	
}
