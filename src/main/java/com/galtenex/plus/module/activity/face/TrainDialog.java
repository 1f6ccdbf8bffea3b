/*
 * Shows a captured face photo in a confirmation dialog and, once the user confirms, uploads it to
 * enroll or verify a face. Camera NV21 frames become a rotated, mirrored Bitmap in
 * myDataTomyBitmap. A confirmed Bitmap is PNG-encoded, downsampled by comp and passed to UpFace.
 * UpFace Base64-wraps it with an action name and either broadcasts it for re-authentication or
 * posts it over HTTP and decrypts the reply. Worker threads parse the reply as JSON, then on the
 * UI thread show alerts, finish the activity with a result code, or broadcast a request to restart
 * the liveness camera. The static fields are shared by the static helpers, the worker threads and
 * every instance, so a constructor that sets activity must run before VerifyFace, UpFace or
 * onCreate.
 */
package com.galtenex.plus.module.activity.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.utils.net.NetWorkUtil;
import com.galtenex.calnoro.algorithm.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.strings.NativeHelper;

/**
 * Dialog that previews one encoded face image and sends it to the server when OK is pressed; the
 * static members also serve callers that never show the dialog.
 */
public class TrainDialog extends Dialog {
	public static final String TAG = "TrainDialog";

	/**
	 * Static, so each constructor overwrites it and the latest dialog's context is the one used by
	 * restartCarmera and the button and back-press broadcasts.
	 */
	static Context context;
	/**
	 * Set only by the four-argument constructor; every runOnUiThread post, alert and finish in
	 * this class goes through it.
	 */
	static Activity activity;
	Button buttonNO = null;
	Button buttonOK = null;
	ImageView imageView = null;
	/**
	 * Encoded image bytes handed in at construction; onCreate decodes them with
	 * BitmapFactory.decodeByteArray, so they must be a format it can decode (such as JPEG), not
	 * raw NV21.
	 */
	byte[] myData = null;
	/**
	 * Shown at the start of each upload thread and dismissed in its finally block; both are posted
	 * to the UI queue in that order, so the show runs before the dismiss.
	 */
	static ProgressDialog progressDialog;
	/**
	 * Filled with the upload-success text before the reply is parsed, and read by the enrollment
	 * success alert.
	 */
	static String dialogSetMessage = "";
	/**
	 * Holds the last parsed server reply; it is static so that runnables posted to the UI thread
	 * later can still read its message, and a later upload overwrites it.
	 */
	static JSONObject obj = null;
	/**
	 * Decoded from myData in onCreate and recycled in onStop.
	 */
	Bitmap myBitmap;

	/**
	 * Sets only the static context; activity keeps whatever an earlier four-argument construction
	 * stored.
	 */
	public TrainDialog(Context context) {
		super(context);
		TrainDialog.context = context;
	}

	public TrainDialog(Context context, int theme, Activity activity,
			byte[] mydata) {
		super(context, theme);
		TrainDialog.context = context;
		TrainDialog.activity = activity;
		this.myData = mydata;
	}

	/***
	 * 功能：Bitmap转换成字节数组返回
	 * 
	 * @param bitmap
	 *            ：要转换的图片
	 * @return
	 */
	public static byte[] ByteInputStream(Bitmap bitmap, int height) {
		// For PNG, Android ignores the quality argument, so the byte count depends only on the
		// pixels.
		LogUtils.loge(NativeHelper.get(2220),"[TrainDialog.ByteInputStream]");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// 图片的压缩
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, output);

		// Each toByteArray call returns a fresh copy of the buffer, so the logged length and the
		// returned array are separate arrays with the same content.
		LogUtils.loge("lgtrainlg", "图片大小：" + output.toByteArray().length);

		return output.toByteArray();
	}

	/***
	 * 功能：将字节输出流中的byte数组压缩后返回一个新的byte数组
	 * 
	 * @param output
	 *            字节输出流
	 */
	public static byte[] comp(ByteArrayOutputStream output) {
		// Decodes the PNG twice: first with inJustDecodeBounds to read only its size, then with a
		// sample size that shrinks it, before re-encoding through compressImage.
		LogUtils.loge("TrainDialog","[TrainDialog.comp]");
		// 图片数据流
		ByteArrayInputStream input = new ByteArrayInputStream(
				output.toByteArray());

		// 获取图片属性的对象
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 设置属性为true，表示只返回图片结果中的宽和高
		options.inJustDecodeBounds = true;

		// 压缩的比率 图片的宽和高
		int be = 0, w = 0, h = 0;

		// 获取图片属性
		BitmapFactory.decodeStream(input, null, options);
		// 把属性为false
		options.inJustDecodeBounds = false;
		// 得到图片属性宽和高
		w = options.outWidth;
		// If the bounds decode fails, outWidth and outHeight are -1, so the branch below falls
		// through to a sample size of 1.
		h = options.outHeight;

		// Landscape images are scaled toward 320 px wide and portrait toward 140 px high, e.g.
		// 1280x720 gives be = 1280/320 = 4 (about 320x180), and 480x640 gives be = (int)4.57 = 4
		// (about 120x160); square images, or ones already within the limit, keep be = 1.
		if (w > h && w > 320f) {
			be = (int) (options.outWidth / (float) 320f);
		} else if (w < h && h > 140f) {
			be = (int) (options.outHeight / (float) 140f);
		} else {
			be = 1;
		}
		// Makes sure the sample size is at least 1.
		options.inSampleSize = be > 0 ? be : 1;
		// RGB_565 stores 2 bytes per pixel instead of 4, halving memory, but it has no alpha
		// channel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// 重新根据属性压缩
		Bitmap bmp = BitmapFactory.decodeStream(
				new ByteArrayInputStream(output.toByteArray()), null, options);

		// 压缩图片的大小
		return compressImage(bmp);

	}

	/***
	 * 功能：判断图片的大小
	 * 
	 * @param image
	 *            要判断的图片
	 */
	private static byte[] compressImage(Bitmap image) {
		LogUtils.loge("TrainDialog","[TrainDialog.compressImage]");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();// 将字节写入此byte数组输出流
		image.compress(Bitmap.CompressFormat.PNG, 80, baos);

		// The integer division means the size must reach 513 * 1024 = 525,312 bytes before the
		// buffer is cleared and the image is encoded again; 524,800 bytes gives 512 and is kept.
		if (baos.toByteArray().length / 1024 > 512) {// 如果压缩后图片大于512kb,重新压缩一次
			baos.reset();// 重置 baos即清空 baos
			image.compress(Bitmap.CompressFormat.PNG, 80, baos);
		}
		LogUtils.loge("lgtrainlg", "图片大小：" + baos.toByteArray().length);
		return baos.toByteArray();
	}

	/***
	 * 功能：将图片转换成byte数组上传给后台
	 * 
	 * @param b
	 *            :图片的字节数组
	 * @param act
	 *            ：上传的类型
	 * @return 返回后台给我们的数据
	 */
	public static String UpFace(byte[] b, String act) {

		// Returns the decrypted server reply as a string, or null when the re-authentication path
		// is taken or any step throws; callers treat null as a timeout.
		LogUtils.loge("TrainDialog","[TrainDialog.UpFace]");
		String decryptString = null;

		try {
			// Base64 output is ASCII, so decoding it as UTF-8 gives the same text for the "data"
			// field.
			String strBase64 = new String(Base64.encode(b), "UTF-8");
			Map<String, String> map = new HashMap<String, String>();
			map.put("act", act);
			map.put("data", strBase64);
			// The map is stored in the shared bean before branching, so both the broadcast and the
			// HTTP path carry the "act" and "data" entries.
			LivenessActivity.reAuthenBean.setMap(map);

			// 再认证
			if (LivenessActivity.transactionReAuthen) {
				// In the re-authentication path, the bean's path is added to the map as "reaUrl"
				// and the whole map is sent as JSON text in a broadcast.
				map.put("reaUrl", LivenessActivity.reAuthenBean.getPath());
				JSONObject jsonObject = new JSONObject(map);
				String strJsonObject = jsonObject.toString();
				LogUtils.loge("TrainDialog=================", act);
				Intent intent = new Intent(
						"TRANREAUTHEN");
				// setPackage limits delivery to receivers inside this app's own package.
				intent.setPackage(activity.getPackageName());
				intent.putExtra("transactionreautheninfo", strJsonObject);
				activity.sendBroadcast(intent);
				// The activity finishes and decryptString stays null; VerifyFace and the OK
				// handler check transactionReAuthen after this call so they skip their reply
				// handling.
				activity.finish();
											
			} else {
				// Appends the sn segment only when the path does not already contain it, so repeat
				// uploads don't stack it, e.g. "/a" with sn "x" becomes "/a/x" once and then stays
				// "/a/x".
				if (!LivenessActivity.reAuthenBean.getPath().contains(LivenessActivity.reAuthenBean.getSn())) {
					String path = LivenessActivity.reAuthenBean.getPath() + "/" + LivenessActivity.reAuthenBean.getSn();
					
					LivenessActivity.reAuthenBean.setPath(path);
				}
				// Posts the bean over HTTP and gets back the encrypted response bytes.
				byte[] decodeMapfacetoken = NetWorkUtil.reAuthenticationHttpClient(LivenessActivity.reAuthenBean);
				String tokenstring =LivenessActivity.reAuthenBean.getTokenstring();
				String udid = LivenessActivity.reAuthenBean.getUdid();
				int algorithmtype = LivenessActivity.reAuthenBean.getAlgorithmtype();
				Boolean checkRoot = LivenessActivity.reAuthenBean.getCheckRoot();
				
				// Decrypts the response using the token string, device id, a key iteration derived
				// from the token, the AES256 mode constant, the bean's algorithm type and its
				// root-check flag.
				byte[] decrypt = YESsafeTokenSDK.decryptBySymmetric(decodeMapfacetoken, tokenstring, udid, UrlHandleUtils.getKeyIter(tokenstring), Constants.AES256, algorithmtype, checkRoot);
				decryptString = new String(decrypt, "UTF-8");
				LogUtils.loge("TrainDialog", "5 解密完成");
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptString;
	}

	/***
	 * 功能：将摄像头数据的byte数组转换成Bitmap
	 * 
	 * @param data
	 *            ：data数据
	 * @return 返回Bitmap
	 */
	public static Bitmap myDataTomyBitmap(byte[] data) {
		// Assumes a 640x480 NV21 frame, which holds 640*480*3/2 = 460,800 bytes; any exception
		// during conversion is logged and leaves decoded null, so the method returns null.
		LogUtils.loge("TrainDialog","[TrainDialog.myDataTomyBitmap]");
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = false;
		newOpts.inPurgeable = true;// 同时设置才会有效
		newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收

		newOpts.inSampleSize = 0;// 设置缩放比例
		Bitmap decoded = null;
		Bitmap target = null;
		try {
			YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, 640,
					480, null);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Going NV21 to JPEG (quality 80) and back through BitmapFactory is how the frame
			// becomes a Bitmap.
			yuvimage.compressToJpeg(new Rect(0, 0, 640, 480), 80, baos);// 80--JPG图片的质量[0-100],越大质量越高
			decoded = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
					baos.size());
			baos.close();
		} catch (Exception e) {
			String msg = "Error:" + e.getMessage();
			LogUtils.loge("Sys", msg);
		}
		if (decoded != null) {
			Matrix matrix = new Matrix();
			// A landscape 640x480 frame is rotated -90 degrees into a 480x640 portrait; a portrait
			// frame is not rotated.
			if (decoded.getWidth() > decoded.getHeight()) {
				matrix.setRotate(-90);
			} else {
				matrix.setRotate(0);
			}

			// Applied after the rotation, this mirrors the image left to right.
			matrix.postScale(-1, 1);
			target = Bitmap.createBitmap(decoded, 0, 0,
					decoded.getWidth(), decoded.getHeight(), matrix, true);

			// The matrix always includes the mirror, so createBitmap returns a new bitmap and
			// recycling the source does not affect target.
			if (!decoded.isRecycled()) {
				decoded.recycle();
			}
		}

		System.gc();

		return target;
	}

	/***
	 * 功能：人脸验证
	 */
	public static void VerifyFace(final Bitmap myBitmap, final Dialog mDialog) {
		// Runs the whole verify upload on a new thread, since compression, the HTTP call and
		// decryption must stay off the UI thread; every UI change is posted back through activity.
		LogUtils.loge("TrainDialog","[TrainDialog.VerifyFace]");

		new Thread(new Runnable() {

			@Override
			public void run() {
				String tag = NativeHelper.get(281);
				LogUtils.loge("TrainDialog","[TrainDialog.run]");
				try {
					// The post returns at once, so compression starts while the progress dialog is
					// still being shown.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogUtils.loge(NativeHelper.get(2023),"[TrainDialog.run]");
							progressDialog = ProgressDialog.show(
									activity,
									null,
									activity.getResources().getString(
											R.string.connect_server), true,
									false);
						}
					});

					ByteArrayOutputStream output = new ByteArrayOutputStream();// 将字节写入此byte数组输出流

					// Encodes at full size as PNG; comp then decodes it again and downsamples it
					// before upload.
					myBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

					if (output.toByteArray() != null) {
						LogUtils.logd(tag, "进行人脸验证");

						String upload = UpFace(comp(output), "verifyFace");

						// In re-authentication UpFace has already broadcast the data and finished
						// the activity, so no reply is parsed.
						if (!LivenessActivity.transactionReAuthen) {
							dialogSetMessage = activity
									.getResources().getString(
											R.string.upload_successfully);

							if (upload != null) {

								// A malformed reply throws JSONException, which reaches the outer
								// catch and shows the failure toast.
								obj = new JSONObject(upload);
								// org.json's getString throws when the key is absent instead of
								// returning null, so a reply without responseCode also ends in the
								// toast.
								if (obj.getString("responseCode") != null
										&& Constants.FACE_RESULT_CODE_SUCCESS
												.equals(obj
														.getString("responseCode"))) {
									LogUtils.logd(tag,
											"上传成功" + upload);

									// The alert is built on a worker thread, so that thread
									// prepares its own Looper and blocks in Looper.loop until quit
									// is called.
									new Thread(new Runnable() {
										@Override
										public void run() {
											LogUtils.loge(
													NativeHelper.get(1974),
													"[TrainDialog.VerifyFace.run]");
											Looper.prepare();
											// settingface chooses between finishing with result
											// code 2 and showing a success alert; the flag is
											// cleared so the next success finishes directly.
											if (!LivenessActivity.settingface) {
												Intent intent = new Intent();
												activity.setResult(2, intent);
												activity.finish();
												// Quitting before loop() runs makes the loop at the
												// end return at once, so the thread ends.
												Looper.myLooper().quit();
											} else {
												LivenessActivity.settingface = false;
												new AlertDialog.Builder(
														activity)
														.setTitle(
																activity.getResources()
																		.getString(
																				R.string.Message))
														.setMessage(
																activity.getResources()
																		.getString(
																				R.string.upload_successfully))
														.setPositiveButton(
																activity.getResources()
																		.getString(
																				R.string.OK),
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		LogUtils.loge(
																				NativeHelper.get(2421),
																				"[TrainDialog.onClick]");
																		// mDialog is the caller's dialog; after it is
																		// dismissed, a broadcast asks for liveness
																		// verification to restart.
																		if (mDialog != null) {
																			mDialog.dismiss();
																		}
																		Intent intent2 = new Intent(
																				"BROADCAST_VERIFY_RESTARLIVENESS");
																		context.sendBroadcast(intent2);
																	}
																}).show()
														.setOnDismissListener(
																new DialogInterface.OnDismissListener() {
																	public void onDismiss(
																			DialogInterface dialog) {
																		// The dismiss listener runs on the thread that
																		// showed the alert, so myLooper is this worker's
																		// Looper and quitting it ends the thread.
																		Looper.myLooper().quit();
																	}
																});
											}
											Looper.loop();
										}
									})
											.start();
								} else {
									// A "message" field takes precedence: any failed reply that
									// has one is shown word for word whatever its code, the known
									// codes below apply only to replies without it, and an unknown
									// code without a message shows nothing.
									if (obj.has("message")) {
										LogUtils.logd(
												tag,
												"上传失败"
														+ upload);

										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												LogUtils.loge(NativeHelper.get(1987),"[TrainDialog.run]");
												try {
													String message = obj
															.getString("message");
													new AlertDialog.Builder(
															activity)
															.setTitle(
																	activity.getResources()
																			.getString(
																					R.string.Message))
															.setMessage(message)
															.setPositiveButton(
																	activity.getResources()
																			.getString(
																					R.string.OK),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			LogUtils.loge(NativeHelper.get(2275),"[TrainDialog.onClick]");
																			if (mDialog != null) {
																				mDialog.dismiss();
																			}
																			// After OK, the caller's dialog is closed and the
																			// camera restart broadcast is sent so the user can
																			// try again.
																			restartCarmera();
																		}
																	}).show();
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
									} else if (obj.getString("responseCode") != null
											&& Constants.FACE_RESULT_CODE_FACE_WRONG
													.equals(obj.getString("responseCode"))) {
										LogUtils.logd(
												tag,
												"上传失败"
														+ upload);
										activity.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														LogUtils.loge(NativeHelper.get(1991),"[TrainDialog.run]");
														String message = activity
																.getResources()
																.getString(
																		R.string.error_face_face_worng);
														new AlertDialog.Builder(
																activity)
																.setTitle(
																		activity.getResources()
																				.getString(
																						R.string.Message))
																.setMessage(
																		message)
																.setPositiveButton(
																		activity.getResources()
																				.getString(
																						R.string.OK),
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				LogUtils.loge(
																						NativeHelper.get(149),
																						"[TrainDialog.onClick]");
																				if (mDialog != null) {
																					mDialog.dismiss();
																				}
																				restartCarmera();
																			}
																		})
																.show();
													}
												});
									} else if (obj.getString("responseCode") != null
											&& Constants.FACE_RESULT_CODE_VERIFY_WRONG
													.equals(obj.getString("responseCode"))) {
										LogUtils.logd(
												tag,
												"上传失败"
														+ upload);
										activity.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														LogUtils.loge(NativeHelper.get(1999),"[TrainDialog.run]");
														String message = activity
																.getResources()
																.getString(
																		R.string.error_face_verify_worng);
														new AlertDialog.Builder(
																activity)
																.setTitle(
																		activity.getResources()
																				.getString(
																						R.string.Message))
																.setMessage(
																		message)
																.setPositiveButton(
																		activity.getResources()
																				.getString(
																						R.string.OK),
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				LogUtils.loge(
																						NativeHelper.get(954),
																						"[TrainDialog.onClick]");
																				if (mDialog != null) {
																					mDialog.dismiss();
																				}
																				restartCarmera();
																			}
																		})
																.show();
													}
												});
									} else if (obj.getString("responseCode") != null
											&& Constants.FACE_RESULT_CODE_TYPE_NOT_SUPPORT
													.equals(obj.getString("responseCode"))) {
										LogUtils.logd(
												tag,
												"上传失败"
														+ upload);
										activity.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														LogUtils.loge(NativeHelper.get(2049),"[TrainDialog.run]");
														String message = activity
																.getResources()
																.getString(
																		R.string.error_face_type_worng);
														new AlertDialog.Builder(
																activity)
																.setTitle(
																		activity.getResources()
																				.getString(
																						R.string.Message))
																.setMessage(
																		message)
																.setPositiveButton(
																		activity.getResources()
																				.getString(
																						R.string.OK),
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				LogUtils.loge(
																						NativeHelper.get(801),
																						"[TrainDialog.onClick]");
																				if (mDialog != null) {
																					mDialog.dismiss();
																				}
																				restartCarmera();
																			}
																		})
																.show();
													}
												});
									} else if (obj.getString("responseCode") != null
											&& Constants.FACE_RESULT_CODE_OTHERS
													.equals(obj.getString("responseCode"))) {
										LogUtils.logd(tag
												, "上传失败"
														+ upload);
										activity.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														LogUtils.loge(NativeHelper.get(2056),"[TrainDialog.run]");
														String message = activity
																.getResources()
																.getString(
																		R.string.error_data);
														new AlertDialog.Builder(
																activity)
																.setTitle(
																		activity.getResources()
																				.getString(
																						R.string.Message))
																.setMessage(
																		message)
																.setPositiveButton(
																		activity.getResources()
																				.getString(
																						R.string.OK),
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				LogUtils.loge(
																						NativeHelper.get(1342),
																						"[TrainDialog.onClick]");
																				if (mDialog != null) {
																					mDialog.dismiss();
																				}
																				restartCarmera();
																			}
																		})
																.show();
													}
												});
									}
								}
							} else {
								// A null reply covers every failure inside UpFace, including HTTP
								// and decryption errors, and is always reported with the timeout
								// text.
								LogUtils.logd(tag, "result为空");
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LogUtils.loge(NativeHelper.get(2062),"[TrainDialog.run]");

										new AlertDialog.Builder(activity)
												.setTitle(
														activity.getResources()
																.getString(
																		R.string.Message))
												.setMessage(
														activity.getResources()
																.getString(
																		R.string.SocketTimeoutException))
												.setPositiveButton(
														activity.getResources()
																.getString(
																		R.string.OK),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																LogUtils.loge(
																		NativeHelper.get(2519),
																		"[TrainDialog.onClick]");
																if (mDialog != null) {
																	mDialog.dismiss();
																}
																restartCarmera();
															}
														}).show();
									}
								});
							}
						}
					}

				} catch (Exception e) {
					// Toast 只能在主线程显示
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									activity,
									"I'm very sorry, failed to obtain information,scan againt",
									Toast.LENGTH_SHORT).show();
						}
					});
					// The finally block still runs after this return, so the progress dialog is
					// dismissed on failures too.
					return;
				} finally {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogUtils.loge(NativeHelper.get(2063),"[TrainDialog.run]");
							progressDialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

	/***
	 * 功能：开启摄像头
	 */
	static void restartCarmera() {
		// Sends the broadcast through the static context, so it needs one of the constructors to
		// have run first.
		Intent intent = new Intent("BROADCAST_RESTARLIVENESS");
		context.sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.loge("TrainDialog","[TrainDialog.onCreate]");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.is_dialog_face_train);
		setTitle(activity.getResources().getString(R.string.face_dialog_title));
		buttonNO = (Button) findViewById(R.id.dialogNO);
		buttonOK = (Button) findViewById(R.id.dialogOK);
		// In enrollment mode the OK button shows the upload label instead of its layout text.
		if ("enrollFace".equals(LivenessActivity.act)) {
			buttonOK.setText(activity.getResources().getString(
					R.string.upload_face));
		}
		imageView = (ImageView) findViewById(R.id.dialogImageView);
		// The preview takes half of each screen dimension, e.g. 1080x1920 gives 540x960.
		int sWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		int sHeight = activity.getWindowManager().getDefaultDisplay()
				.getHeight();
		// The cast requires the image view's parent in the layout to be a LinearLayout.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		layoutParams.height = (sHeight / 2);
		layoutParams.width = (sWidth / 2);
		imageView.setLayoutParams(layoutParams);
		
		final BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = false;
		newOpts.inPurgeable = true;// 同时设置才会有效
		newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收

		newOpts.inSampleSize = 0;// 设置缩放比例
		// myData must be non-null here because its length is read.
		myBitmap = BitmapFactory.decodeByteArray(myData, 0, myData.length);
		imageView.setImageBitmap(myBitmap);

		// NO restarts the camera, closes this dialog and launches the liveness activity again with
		// request code 1.
		buttonNO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LogUtils.loge(NativeHelper.get(295),"[TrainDialog.onClick]");

				Intent intent = new Intent("BROADCAST_RESTARLIVENESS");
				context.sendBroadcast(intent);

				TrainDialog.this.dismiss();
				Bundle b = new Bundle();
				ActivityUtils.startLivenessActivityForResult(context, b, 1);
			}
		});

		// OK uploads only when image bytes were supplied; with null myData the click does nothing.
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LogUtils.loge(NativeHelper.get(291),"[TrainDialog.onClick]");
				if (myData != null) {
					// 给服务器发送照片
					new Thread(new Runnable() {
						@Override
						public void run() {
							// This same string is the JSON key whose value must be "0" for a
							// successful reply.
							String tag = NativeHelper.get(378);
							LogUtils.loge("TrainDialog","[TrainDialog.run]");
							try {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LogUtils.loge(NativeHelper.get(2496),"[TrainDialog.run]");
										progressDialog = ProgressDialog
												.show(activity,
														null,
														activity.getResources()
																.getString(
																		R.string.connect_server),
														true, false);
									}
								});
								ByteArrayOutputStream output = new ByteArrayOutputStream();// 将字节写入此byte数组输出流

								myBitmap.compress(Bitmap.CompressFormat.PNG,
										100, output);

								if (output.toByteArray() != null) {
									String upload = null;
									// LivenessActivity.act decides whether the upload enrolls a
									// face or verifies it.
									if ("enrollFace".equals(LivenessActivity.act)) {
										LogUtils.logd("jordanface","进行图片上传");
										upload = UpFace(comp(output),
												"enrollFace");
										dialogSetMessage = activity
												.getResources().getString(
														R.string.upload_successfully);
									} else {
										LogUtils.logd("jordanface","进行人脸验证");
										upload = UpFace(comp(output),
												"verifyFace");
										
										// Returning here still runs the finally block, so the
										// progress dialog is dismissed even though UpFace has
										// finished the activity.
										if (LivenessActivity.transactionReAuthen) {
											return;
										}
										
										dialogSetMessage = activity
												.getResources().getString(
														R.string.upload_successfully);

									}

									if (upload != null) {

										obj = new JSONObject(upload);
										// Success here means the value under the key is "0",
										// unlike VerifyFace, which compares responseCode with a
										// constant.
										if (obj.getString(tag) != null
												&& "0".equals(obj
														.getString(tag))) {
											LogUtils.loge("lglglglglg111111111111111",
													"上传成功"
															+ upload);

											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													LogUtils.loge(NativeHelper.get(2487),"[TrainDialog.run]");
													// Enrollment confirms with an alert and then
													// finishes with result 1001; verification finishes
													// at once with result 2.
													if ("enrollFace"
															.equals(LivenessActivity.act)) {
														new AlertDialog.Builder(
																activity)
																.setTitle(
																		activity.getResources()
																				.getString(
																						R.string.Message))
																.setMessage(
																		dialogSetMessage)
																.setPositiveButton(
																		activity.getResources()
																				.getString(
																						R.string.OK),
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				LogUtils.loge(NativeHelper.get(1704),"[TrainDialog.onClick]");
																				Intent intent = new Intent();
																				activity.setResult(
																						1001,
																						intent);
																				TrainDialog.this
																						.dismiss();
																				activity.finish();
																			}
																		})
																.show();
													} else {
														Intent intent = new Intent();
														activity.setResult(2,
																intent);
														TrainDialog.this
																.dismiss();
														activity.finish();
													}
												}
											});
										} else {
											// Failed replies here get no camera restart, and the
											// alert's OK has no listener, so the preview dialog
											// stays open for another try; a failure without a
											// message shows nothing.
											if (obj.has("message")) {
												LogUtils.logd(
														"jordanface",
														"上传失败"
																+ upload);

												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														LogUtils.loge(NativeHelper.get(2448),"[TrainDialog.run]");
														try {
															String message = obj
																	.getString("message");
															new AlertDialog.Builder(
																	activity)
																	.setTitle(
																			activity.getResources()
																					.getString(
																							R.string.Message))
																	.setMessage(
																			message)
																	.setPositiveButton(
																			activity.getResources()
																					.getString(
																							R.string.OK),
																			null)
																	.show();
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
											}
										}
									} else {
										// A null reply from UpFace is reported with the timeout
										// text.
										LogUtils.logd("jordanface",
												"result为空");
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												LogUtils.loge(NativeHelper.get(2442),"[TrainDialog.run]");
												new AlertDialog.Builder(activity)
														.setTitle(
																activity.getResources()
																		.getString(
																				R.string.Message))
														.setMessage(
																activity.getResources()
																		.getString(
																				R.string.SocketTimeoutException))
														.setPositiveButton(
																activity.getResources()
																		.getString(
																				R.string.OK),
																null).show();
											}
										});
									}
								}
							} catch (final Exception e) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LogUtils.loge(NativeHelper.get(2437),"[TrainDialog.run]");
										// Falls back to toString when the exception has no
										// message, so the toast is never empty.
										Toast.makeText(activity,
												e.getMessage() != null ? e.getMessage() : e.toString(),
												Toast.LENGTH_SHORT).show();
									}
								});
								return;
							} finally {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LogUtils.loge(NativeHelper.get(2431),"[TrainDialog.run]");
										progressDialog.dismiss();
									}
								});
							}
						}
					}).start();
				}
			}
		});
	}

	@Override
	protected void onStop() {
		LogUtils.loge("TrainDialog","[TrainDialog.onStop]");
		super.onStop();
		// Frees the preview's pixel memory once the dialog stops; the null check and the
		// isRecycled check stop a second recycle.
		if (myBitmap != null && !myBitmap.isRecycled()) {
			myBitmap.recycle();
			myBitmap = null;
		}
		System.gc();
	}

	@Override
	public void onBackPressed() {
		LogUtils.loge("TrainDialog","[TrainDialog.onBackPressed]");
		// Back restarts the liveness camera by broadcast, like NO, but does not relaunch the
		// liveness activity.
		super.onBackPressed();
		Intent intent = new Intent("BROADCAST_RESTARLIVENESS");
		context.sendBroadcast(intent);
		dismiss();
	}
}
