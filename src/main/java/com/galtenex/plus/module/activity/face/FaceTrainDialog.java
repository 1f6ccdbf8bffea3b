/*
 * Shows a captured face frame in a dialog, lets the user retake or confirm it, and uploads the
 * confirmed image to a server for enrollment or verification. Camera NV21 frames become rotated,
 * mirrored bitmaps through myDataTomyBitmap. On confirm, the bitmap is PNG-encoded, downsampled by
 * comp and compressImage, then Base64-encoded by UpFace, which either broadcasts it to the
 * transaction re-authentication flow or posts it over HTTP and decrypts the reply. The reply's
 * JSON code picks a result dialog, which finishes the host activity with a result code or
 * broadcasts a liveness restart. Static fields hold the activity, context, progress dialog and
 * last parsed reply, so the four-argument constructor must run before onCreate, VerifyFace or
 * UpFace's broadcast branch; network work runs on background threads and every dialog is posted to
 * the UI thread.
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
 * A Dialog that previews one captured face image and drives its upload. Instance state is limited
 * to the image bytes, the views and the decoded bitmap; everything the static upload helpers need
 * is kept in static fields.
 */
public class FaceTrainDialog extends Dialog {
    public static final String TAG = "FaceTrainDialog";
    /**
     * Encoded image bytes passed in by the four-argument constructor and decoded with
     * BitmapFactory in onCreate, so they must be in a format BitmapFactory reads, such as JPEG,
     * not a raw NV21 frame.
     */
    byte[] myData = null;
    /**
     * Shared by every instance and by the static methods; the last four-argument constructor call
     * overwrites it, and UpFace, VerifyFace and onCreate all use it to reach resources, the UI
     * thread and setResult.
     */
    static Activity activity = null;
    /**
     * Assigned inside a runnable posted to the UI thread and dismissed by another runnable posted
     * from a finally block; VerifyFace and the OK handler both write to this one field.
     */
    static ProgressDialog progressDialog;

    /**
     * Success text written on a worker thread and read later inside a UI-thread runnable, which is
     * why it lives in a field rather than a local.
     */
    static String dialogSetMessage ="";

    /**
     * Last parsed server reply; it is static so the UI-thread runnables can read the message after
     * the worker thread has moved on. A later upload replaces it.
     */
    static JSONObject obj = null;
    /**
     * Used only to send the liveness-restart broadcast from restartCarmera and onBackPressed; both
     * constructors set it.
     */
    static Context context;
    Button buttonNO = null;
    Button buttonOK = null;
    ImageView imageView = null;// 对话框中显示人脸

    /**
     * Decoded from myData in onCreate, re-encoded on each OK tap, and recycled and cleared in
     * onStop.
     */
    Bitmap myBitmap;

    /**
     * Main constructor: besides the image bytes, it records the host activity in the static field
     * that every upload path depends on.
     */
    public FaceTrainDialog(Context context, int theme,
            Activity activity, byte[] my_data) {
        super(context, theme);
        FaceTrainDialog.context = context;
        FaceTrainDialog.activity = activity;
        myData = my_data;
    }

    /**
     * Sets only the static context, leaving the static activity as an earlier four-argument call
     * set it, or null if none ran; onCreate and VerifyFace dereference that field.
     */
    public FaceTrainDialog(Context context) {
        super(context);
        FaceTrainDialog.context = context;
    }

    /**
     * Encodes the bitmap as PNG into memory and returns the bytes. PNG is lossless, so Android
     * ignores the quality value of 80 and the output size depends only on the image.
     */
    public static byte[] ByteInputStream(Bitmap bMap, int options) {
        LogUtils.loge(NativeHelper.getString(1264),"[FaceTrainDialog.ByteInputStream]");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bMap.compress(Bitmap.CompressFormat.PNG, 80, baos);
        LogUtils.loge("lgtrainlg", "图片大小："+baos.toByteArray().length);
        return baos.toByteArray();
    }

    /**
     * 压缩图片
     */
    private static byte[] comp(ByteArrayOutputStream baos) {
        LogUtils.loge(TAG, "[FaceTrainDialog.comp]");
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true; //只读边,不读内容
        // With inJustDecodeBounds set, decodeStream returns null and fills only outWidth and
        // outHeight; the returned bitmap is discarded and replaced by the second decode.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, opts);//计算压缩比例
        opts.inJustDecodeBounds = false;
        int w = opts.outWidth;
        int h = opts.outHeight;
        float hh = 140f;
        float ww = 320f;
        int beWidth = 1; //宽度压缩比
        int beHeight = 1;//高度压缩比
        if (w > h && w > ww) {
            beWidth = (int) (opts.outWidth / ww);
        } else if (w < h && h > hh) {
            beHeight = (int) (opts.outHeight / hh);
        }
        // Both ratios are kept at 1 or more so inSampleSize never asks for an upscale; the larger
        // ratio wins below. The decoder may round it down to a power of two, so 3 acts as 2.
        if (beWidth <= 0) beWidth = 1;
        if (beHeight <= 0) beHeight = 1;
        opts.inSampleSize = beWidth > beHeight ? beWidth : beHeight;
        // RGB_565 stores 2 bytes per pixel instead of 4, halving the memory of the decoded bitmap
        // at the cost of alpha and some colour depth.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // A fresh input stream is built because the bounds pass already consumed the first one.
        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, opts);
        return compressImage(bitmap); //压缩好比例大小后在进行质量压缩
    }

    /**
     * Encodes the bitmap as PNG and returns the bytes, encoding a second time when the first
     * result passes the 512 KB check.
     */
    private static byte[] compressImage(Bitmap image) {
        LogUtils.loge(TAG, "[FaceTrainDialog.compressImage]");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 80, baos);
        int options = 80;
        // Integer division measures whole kilobytes. 524,800 bytes gives 512, which is not above
        // 512, so nothing more happens; 525,312 bytes gives 513 and triggers the second encode.
        if (baos.toByteArray().length / 1024 > 512) {  //判断压缩后图片是否大于512kb,大于则重新压缩一次
            // The buffer must be emptied first, or the second encoding would be appended after the
            // first and both would be returned.
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.PNG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
        }
        LogUtils.loge("lgtrainlg", "图片大小："+baos.toByteArray().length);
        return baos.toByteArray();
    }

    /**
     * 上传照片
     */

    public static String UpFace(byte[] bytemyData, String mAct) {
        LogUtils.loge(TAG, "[FaceTrainDialog.UpFace]");
        String decryptString = null;
        try {
            // The image is sent as Base64 text in the data field of the request map.
            String encryptString = new String(Base64.encode(bytemyData), "UTF-8");

            Map<String, String> map = new HashMap<String, String>();
            map.put("act", mAct);
            map.put("data", encryptString);
            FaceDetectorActivity.reAuthenBean.setMap(map);
            // In transaction re-authentication the request is not sent from here. The map, plus
            // the reaUrl path, is turned into JSON and broadcast as TRANREAUTHEN to receivers in
            // this app's own package only, and the host activity is then finished.
            if (FaceDetectorActivity.transactionReAuthen){
                map.put("reaUrl",FaceDetectorActivity.reAuthenBean.getPath());
                String info = (new JSONObject(map)).toString();
                LogUtils.loge("FaceTrainDialog=================", info);
                Intent intent = new Intent("TRANREAUTHEN");
                intent.setPackage(activity.getPackageName());
                intent.putExtra("transactionreautheninfo", info);
                activity.sendBroadcast(intent);
                activity.finish();
            }else {

                // The serial number is appended to the request path once. Because contains matches
                // a substring anywhere, a path such as base/verify with sn abc becomes
                // base/verify/abc, and a second call leaves it unchanged.
                String path = FaceDetectorActivity.reAuthenBean.getPath();
                if(!path.contains(FaceDetectorActivity.reAuthenBean.getSn())){
                    path += "/"+FaceDetectorActivity.reAuthenBean.getSn();
                    FaceDetectorActivity.reAuthenBean.setPath(path);
                }

                // The HTTP helper returns the encrypted reply bytes. They are decrypted with the
                // bean's token string, udid, algorithm type and root-check setting, plus a key
                // iteration count derived from the same token string, and the result is read as
                // UTF-8.
                byte[] options = NetWorkUtil.reAuthenticationHttpClient(FaceDetectorActivity.reAuthenBean); //http请求
                String decode = FaceDetectorActivity.reAuthenBean.getTokenstring();
                byte[] decrypted = YESsafeTokenSDK.decryptBySymmetric(options,
                        decode, FaceDetectorActivity.reAuthenBean.getUdid(),
                        UrlHandleUtils.getKeyIter(decode), Constants.AES256,FaceDetectorActivity.reAuthenBean.getAlgorithmtype(),FaceDetectorActivity.reAuthenBean.getCheckRoot());
                decryptString = new String(decrypted, "UTF-8");
                LogUtils.loge(TAG,"5 解密  ：decryptString： "+decryptString);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptString;
    }

    /**
     * Turns one raw camera frame into an upright, mirrored bitmap. The frame is read as NV21 at a
     * fixed 640x480 (460,800 bytes), compressed to JPEG at quality 80 and decoded back. Any
     * exception is logged and makes the method return null.
     */
    public static Bitmap myDataTomyBitmap(byte[] data) {
        LogUtils.loge(TAG, "[FaceTrainDialog.myDataTomyBitmap]");
        Bitmap bm = null;
        Bitmap decoded = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 0;
        try {
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, 640, 480, null);
            ByteArrayOutputStream ouputStream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, 640, 480), 80, ouputStream);
            decoded = BitmapFactory.decodeByteArray(ouputStream.toByteArray(), 0, ouputStream.size());
            ouputStream.close();
        } catch (Exception ex) {
            LogUtils.loge("Sys", "Error:" + ex.getMessage());
        }
        // Only a successfully decoded frame is transformed; otherwise bm stays null and null is
        // returned.
        if (null != decoded) {
            Matrix matrix = new Matrix();

            //需要先压缩后 才可以判断是否是竖屏 或者 横屏拍摄
            matrix.setRotate(decoded.getWidth() > decoded.getHeight() ? -90 : 0);//横屏成像时旋转
            matrix.postScale(-1, 1);   //水平镜像
            // The filter flag asks for bilinear sampling while the matrix is applied. The source
            // bitmap is recycled right after, since the transformed copy is all that is returned.
            bm = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            if (!decoded.isRecycled()) {
                decoded.recycle();
            }

        }
        // Only a hint to the runtime; the call does not guarantee a collection.
        System.gc();
        return bm;
    }

    /**
     * Verifies an already prepared bitmap with act verifyFace on a new thread, then shows a result
     * dialog. On success it finishes the activity with result code 2. Each failure dialog
     * dismisses mDialog when not null and broadcasts a liveness restart. Unlike the OK handler in
     * onCreate, it reads the reply's responseCode field and maps the known error codes to local
     * messages.
     */
    public static void VerifyFace(final Bitmap myBitmap, final Dialog mDialog) {/* 认证人脸*/
        LogUtils.loge(TAG, "[FaceTrainDialog.VerifyFace]");
        // Network and JSON work run on sendThread. Dialogs are posted with runOnUiThread.
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Used only as the log tag for this thread's debug lines.
                final String tag = NativeHelper.getString(1510);
                LogUtils.loge(TAG, "[FaceTrainDialog.run]");
                try {
                    // Showing the progress dialog is only queued; the worker carries on with
                    // encoding and the network call without waiting for it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.loge(NativeHelper.getString(335), "[FaceTrainDialog.run]");
                            // The progress dialog is shown on the UI thread, so the dismiss posted
                            // from the finally block always runs after it is assigned.
                            progressDialog = ProgressDialog.show(activity, null,
                                    activity.getResources().getString(R.string.connect_server), true, false);   //正在处理中
                        }
                    });
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The full-quality PNG is only an intermediate; comp decodes it again at a
                    // reduced size before upload.
                    myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    if (baos.toByteArray() != null) {
                        LogUtils.logd(tag, "进行人脸验证");
                        String result = FaceTrainDialog.UpFace(comp(baos), "verifyFace");

                        // In transaction re-authentication, UpFace has already broadcast the
                        // request and finished the activity, so no result is parsed here; the
                        // finally block still dismisses the progress dialog.
                        if (!FaceDetectorActivity.transactionReAuthen) {
                            dialogSetMessage = activity.getResources().getString(R.string.upload_successfully);

                            if (result != null) { // 判断服务器响应数据是否为空
                                // A reply that is not valid JSON throws JSONException, which goes
                                // to the catch below and shows the fixed toast.
                                obj = new JSONObject(result);
                                // 判断 result 中的 responseCode
                                if (obj.getString("responseCode") != null && Constants.FACE_RESULT_CODE_SUCCESS.equals(obj.getString("responseCode"))) {
                                    LogUtils.logd(tag, "上传成功" + result);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.loge(NativeHelper.getString(450), "[FaceTrainDialog.run]");
                                            // The success path builds its dialog on the UI
                                            // thread. settingface is
                                            // cleared first, so the confirmation appears once per
                                            // settings flow.
                                            if (FaceDetectorActivity.settingface) {  //设置--验证人脸
                                                // The flag is cleared before the builder runs, so
                                                // the confirmation dialog belongs to this single
                                                // verification and a later VerifyFace call with the
                                                // flag still false goes straight to the finish
                                                // branch.
                                                FaceDetectorActivity.settingface = false;
                                                new AlertDialog.Builder(activity)    //认证成功后提示
                                                        .setTitle(activity.getResources().getString(R.string.Message))
                                                        .setMessage(activity.getResources().getString(R.string.verify_successfully))
                                                        .setPositiveButton(activity.getResources().getString(R.string.OK),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {
                                                                        LogUtils.loge(NativeHelper.getString(1499), "[FaceTrainDialog.onClick]");
                                                                        if (mDialog != null) { //关闭对话框
                                                                            mDialog.dismiss();
                                                                        }
                                                                        Intent intent = new Intent();
                                                                        // Result code 2 tells the caller that verification
                                                                        // passed; the enrollment path in onCreate uses 1001
                                                                        // instead.
                                                                        FaceTrainDialog.activity.setResult(2, intent); //根据结果码 2 接收返回结果
                                                                        FaceTrainDialog.activity.finish();
                                                                    }
                                                                }).show();
                                            } else {
                                                // Outside the settings flow there is no
                                                // confirmation: success immediately returns code 2
                                                // and closes the activity.
                                                Intent intent = new Intent();
                                                FaceTrainDialog.activity.setResult(2, intent);
                                                FaceTrainDialog.activity.finish();
                                            }
                                        }
                                    });
                                } else if (obj.has("message")) { // 错误消息
                                    LogUtils.logd(tag, "上传失败" + result);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.loge(NativeHelper.getString(455), "[FaceTrainDialog.run]");
                                            String msg = "";
                                            try {
                                                // Reading message again can throw only if the shared
                                                // obj was replaced meanwhile; the exception is
                                                // printed and no dialog is shown.
                                                msg = obj.getString("message");
                                                new AlertDialog.Builder(activity)    //提示框
                                                        .setTitle(activity.getResources().getString(R.string.Message))
                                                        .setMessage(msg)
                                                        .setPositiveButton(activity.getResources().getString(R.string.OK),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {
                                                                        LogUtils.loge(NativeHelper.getString(2268), "[FaceTrainDialog.onClick]");
                                                                        if (mDialog != null) {
                                                                            mDialog.dismiss();
                                                                        }//重发广播开启人脸识别
                                                                        // After the user acknowledges the error, the capture
                                                                        // step is asked to restart by broadcast instead of
                                                                        // finishing the activity, so the user can try again.
                                                                        restartCarmera();
                                                                    }

                                                                }).show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });


                                } else if (obj.getString("responseCode") != null && Constants.FACE_RESULT_CODE_FACE_WRONG.equals(obj.getString("responseCode"))) {
                                    LogUtils.logd(tag, "上传失败" + result);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.loge(NativeHelper.getString(462), "[FaceTrainDialog.run]");
                                            // For the known failure codes the shown text comes
                                            // from local string resources, not from the reply.
                                            String msg = activity.getResources().getString(R.string.error_face_face_worng);  //图像检测错误，请重新拍摄
                                            new AlertDialog.Builder(activity)    //提示框
                                                    .setTitle(activity.getResources().getString(R.string.Message))
                                                    .setMessage(msg)
                                                    .setPositiveButton(activity.getResources().getString(R.string.OK),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    LogUtils.loge(NativeHelper.getString(469), "[FaceTrainDialog.onClick]");
                                                                    if (mDialog != null) {
                                                                        mDialog.dismiss();
                                                                    }
                                                                    restartCarmera();
                                                                }

                                                            }).show();
                                        }
                                    });


                                } else if (obj.getString("responseCode") != null && Constants.FACE_RESULT_CODE_VERIFY_WRONG.equals(obj.getString("responseCode"))) {
                                    LogUtils.logd(tag, "上传失败" + result);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.loge(NativeHelper.getString(471), "[FaceTrainDialog.run]");
                                            String msg = activity.getResources().getString(R.string.error_face_verify_worng);  //非与登记时一致的用户，请重新拍摄
                                            new AlertDialog.Builder(activity)    //提示框
                                                    .setTitle(activity.getResources().getString(R.string.Message))
                                                    .setMessage(msg)
                                                    .setPositiveButton(activity.getResources().getString(R.string.OK),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    LogUtils.loge(NativeHelper.getString(1150), "[FaceTrainDialog.onClick]");
                                                                    if (mDialog != null) {
                                                                        mDialog.dismiss();
                                                                    }
                                                                    restartCarmera();
                                                                }

                                                            }).show();
                                        }
                                    });


                                } else if (obj.getString("responseCode") != null && Constants.FACE_RESULT_CODE_TYPE_NOT_SUPPORT.equals(obj.getString("responseCode"))) {
                                    LogUtils.logd(tag, "上传失败" + result);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.loge(NativeHelper.getString(479), "[FaceTrainDialog.run]");
                                            String msg = activity.getResources().getString(R.string.error_face_type_worng);  //不支持的类型
                                            new AlertDialog.Builder(activity)    //提示框
                                                    .setTitle(activity.getResources().getString(R.string.Message))
                                                    .setMessage(msg)
                                                    .setPositiveButton(activity.getResources().getString(R.string.OK),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    LogUtils.loge(NativeHelper.getString(657), "[FaceTrainDialog.onClick]");
                                                                    if (mDialog != null) {
                                                                        mDialog.dismiss();
                                                                    }
                                                                    restartCarmera();
                                                                }

                                                            }).show();
                                        }
                                    });
                                } else if (obj.getString("responseCode") != null && Constants.FACE_RESULT_CODE_OTHERS.equals(obj.getString("responseCode"))) {
                                    LogUtils.logd(tag, "上传失败" + result);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.loge(NativeHelper.getString(487), "[FaceTrainDialog.run]");
                                            String msg = activity.getResources().getString(R.string.error_data);  //数据错误
                                            new AlertDialog.Builder(activity)    //提示框
                                                    .setTitle(activity.getResources().getString(R.string.Message))
                                                    .setMessage(msg)
                                                    .setPositiveButton(activity.getResources().getString(R.string.OK),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    LogUtils.loge(NativeHelper.getString(1575), "[FaceTrainDialog.onClick]");
                                                                    if (mDialog != null) {
                                                                        mDialog.dismiss();
                                                                    }
                                                                    restartCarmera();
                                                                }

                                                            }).show();
                                        }
                                    });

                                }
                            } else {    //result为空
                                LogUtils.logd(tag, "result为空");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.loge(NativeHelper.getString(493), "[FaceTrainDialog.run]");
                                        new AlertDialog.Builder(activity)    //提示框
                                                .setTitle(activity.getResources().getString(R.string.Message))
                                                .setMessage(activity.getResources().getString(R.string.SocketTimeoutException))
                                                .setPositiveButton(activity.getResources().getString(R.string.OK),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                                LogUtils.loge(NativeHelper.getString(2374), "[FaceTrainDialog.onClick]");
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
                            Toast.makeText(activity, "I'm very sorry, failed to obtain information,scan againt", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Dismissal is posted in finally, so it runs on success, failure and early
                    // exit alike. It reuses the static progressDialog, which is the one shown by
                    // this thread as long as no other upload started meanwhile.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.loge(NativeHelper.getString(500), "[FaceTrainDialog.run]");
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        });
        // The thread is not kept or joined; the method returns at once and all results arrive
        // through UI-thread runnables.
        sendThread.start();
    }

    /**
     * Sends the BROADCAST_RESTARLIVENESS action through the static context. The failure dialogs,
     * the retake button and the back key all use this action to ask the capture step to run again.
     */
    static void restartCarmera() {//重新开启人脸识别
        Intent intent = new Intent("BROADCAST_RESTARLIVENESS");
        context.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[FaceTrainDialog.onCreate]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.is_dialog_face_train);
        setTitle(activity.getResources().getString(R.string.face_dialog_title));
        buttonNO = (Button) findViewById(R.id.dialogNO);
        buttonOK = (Button) findViewById(R.id.dialogOK);
        if ("enrollFace".equals(FaceDetectorActivity.act)) {  //设置  --- 登录人脸
            buttonOK.setText(activity.getResources().getString(R.string.upload_face)); //登录人脸
        }
        imageView = (ImageView) findViewById(R.id.dialogImageView);

        // Display width and height are in pixels. A 1080x1920 screen gives a 540x960 image view.
        int w = activity.getWindowManager().getDefaultDisplay().getWidth();
        int h = activity.getWindowManager().getDefaultDisplay().getHeight();

        // The cast requires the image view's parent in the layout to be a LinearLayout; any other
        // parent type would throw ClassCastException here.
        android.widget.LinearLayout.LayoutParams linearLayout = (android.widget.LinearLayout.LayoutParams) imageView.getLayoutParams();
        linearLayout.height = (h / 2);
        linearLayout.width = (w / 2);
        imageView.setLayoutParams(linearLayout);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 0;

        // A null myData throws here. Bytes that BitmapFactory cannot decode give a null bitmap,
        // which leaves the preview blank.
        Bitmap bmp = BitmapFactory.decodeByteArray(myData, 0, myData.length);
        myBitmap = bmp;
        imageView.setImageBitmap(bmp);
        //取消重新拍摄
        buttonNO.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.loge(NativeHelper.getString(1480), "[FaceTrainDialog.onClick]");
                restartCarmera();//重新开启人脸识别
                FaceTrainDialog.this.dismiss();
            }
        });
        // Confirm: uploads myBitmap on a new thread, enrolling or verifying according to
        // FaceDetectorActivity.act, and handles the reply on the UI thread. Nothing happens when
        // myData is null.
        buttonOK.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.loge(NativeHelper.getString(1477), "[FaceTrainDialog.onClick]");
                if (myData != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {// 发送请求到服务器
                            // Name of the reply field whose value "0" marks success in this path;
                            // it is read once per upload.
                            final String codeKey = NativeHelper.getString(773);
                            LogUtils.loge(TAG, "[FaceTrainDialog.run]");
                            try {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.loge(NativeHelper.getString(2465), "[FaceTrainDialog.run]");
                                        progressDialog = ProgressDialog.show(activity, null,
                                                activity.getResources().getString(R.string.connect_server), true, false);   //正在处理中
                                    }
                                });

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                if (baos.toByteArray() != null) {
                                    String result = null;
                                    // Enrollment and verification share the same compression and
                                    // upload path and differ only in the act value sent and in how
                                    // success is reported.
                                    if ("enrollFace".equals(FaceDetectorActivity.act)) {    //设置--注册人脸
                                        LogUtils.logd("devface", "进行图片上传");
                                        result = FaceTrainDialog.UpFace(comp(baos), "enrollFace");   //上传图片
                                        dialogSetMessage = activity.getResources().getString(R.string.upload_successfully);  //人脸注册成功
                                    } else {    //分享密码--验证人脸
                                        LogUtils.logd("devface", "进行人脸验证");
                                        result = FaceTrainDialog.UpFace(comp(baos), "verifyFace");

                                        // Returning inside try still runs the finally block, so
                                        // the progress dialog is dismissed although no reply is
                                        // parsed; the broadcast receiver handles the result
                                        // instead.
                                        if(FaceDetectorActivity.transactionReAuthen){
                                            return;
                                        }
                                        dialogSetMessage = activity.getResources().getString(R.string.upload_successfully);  //人脸验证成功
                                    }

                                    if (result != null) { // 判断服务器响应数据是否为空
                                        obj = new JSONObject(result);
                                        // 判断返回码是否为 0
                                        if (obj.getString(codeKey) != null && "0".equals(obj.getString(codeKey))) {
                                            LogUtils.loge("lglglglglg111111111111111", "上传成功" + result);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LogUtils.loge(NativeHelper.getString(2461), "[FaceTrainDialog.run]");
                                                    if ("enrollFace".equals(FaceDetectorActivity.act)) {    //设置--注册人脸
                                                        new AlertDialog.Builder(activity)    //认证成功后提示
                                                                .setTitle(activity.getResources().getString(R.string.Message))
                                                                .setMessage(dialogSetMessage)
                                                                .setPositiveButton(activity.getResources().getString(R.string.OK),
                                                                        new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog,
                                                                                                int which) {
                                                                                LogUtils.loge(NativeHelper.getString(1734), "[FaceTrainDialog.onClick]");
                                                                                Intent intent = new Intent();
                                                                                // Enrollment reports 1001 and verification reports
                                                                                // 2, so the caller can tell which flow finished. The
                                                                                // preview dialog is dismissed before the activity
                                                                                // finishes.
                                                                                activity.setResult(1001, intent);   //根据结果码1001  接收返回结果
                                                                                FaceTrainDialog.this.dismiss();//关闭Dialog
                                                                                activity.finish();//关闭活动
                                                                            }
                                                                        }).show();
                                                    } else {    //分享密码  ---  认证人脸成功
                                                        Intent intent = new Intent();
                                                        activity.setResult(2, intent); //根据结果码2  接收返回结果
                                                        FaceTrainDialog.this.dismiss();//关闭Dialog
                                                        activity.finish();//关闭活动
                                                    }

                                                }
                                            });
                                        } else if (obj.has("message")) { // 错误消息
                                            LogUtils.logd("devface", "上传失败" + result);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LogUtils.loge(NativeHelper.getString(2457), "[FaceTrainDialog.run]");
                                                    String msg = "";
                                                    try {
                                                        msg = obj.getString("message");
                                                        // The alert has no click listener, so OK only closes
                                                        // the alert. The preview dialog stays open, and the
                                                        // user can confirm again or retake.
                                                        new AlertDialog.Builder(activity)    //提示框
                                                                .setTitle(activity.getResources().getString(R.string.Message))
                                                                .setMessage(msg)
                                                                .setPositiveButton(activity.getResources().getString(R.string.OK),
                                                                        null).show();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });
                                        }
                                    } else {
                                        LogUtils.logd("devface", "result为空");
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LogUtils.loge(NativeHelper.getString(2451), "[FaceTrainDialog.run]");
                                                // A null reply shows the timeout message and keeps
                                                // the preview open, with no liveness restart, unlike
                                                // the same case in VerifyFace.
                                                new AlertDialog.Builder(activity)    //提示框
                                                        .setTitle(activity.getResources().getString(R.string.Message))
                                                        .setMessage(activity.getResources().getString(R.string.SocketTimeoutException))
                                                        .setPositiveButton(activity.getResources().getString(R.string.OK),
                                                                null).show();

                                            }
                                        });
                                    }
                                }
                            } catch (final Exception e) {

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.loge(NativeHelper.getString(2447), "[FaceTrainDialog.run]");
                                        Toast.makeText(activity, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } finally {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.loge(NativeHelper.getString(2441), "[FaceTrainDialog.run]");
                                        progressDialog.dismiss();// 关闭圆圈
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

        LogUtils.loge(TAG, "[FaceTrainDialog.onStop]");
        super.onStop();
        // Recycling frees the bitmap's pixel memory once the dialog is no longer shown. Clearing
        // the field only when recycling happened here avoids recycling it twice.
        if (myBitmap != null) {
            if (!myBitmap.isRecycled()) {
                myBitmap.recycle();
                myBitmap = null;
            }
        }
        System.gc();
    }

    /**
     * 捕获返回键
     */
    @Override
    public void onBackPressed() {
        LogUtils.loge(TAG, "[FaceTrainDialog.onBackPressed]");
        super.onBackPressed();
        Intent intent = new Intent("BROADCAST_RESTARLIVENESS");
        context.sendBroadcast(intent);
        dismiss();
    }

}
