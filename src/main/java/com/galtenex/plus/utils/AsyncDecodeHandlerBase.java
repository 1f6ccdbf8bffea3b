/*
 * Runs a fixed multi-step job on a background thread: decompression, a check step, token deletion
 * and a database insert, each step started by a message the worker sends back to itself. All
 * instances share one HandlerThread looper, which is created lazily under a class lock, and the
 * constructor queues the first step right away. Steps pass state through one WorkerArgs object
 * carried in Message.obj, with arg1 naming the next step. Subclasses supply the actual work
 * through the abstract methods. Final results and errors go to the UI handler given at
 * construction, while a SharedPreferences update is sent back to this handler on the constructing
 * thread's looper.
 */
package com.galtenex.plus.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.sql.SqlcipherDBOp;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.strings.NativeHelper;

public abstract class AsyncDecodeHandlerBase extends Handler {
	public static final String TAG = "AsyncDecodeHandle";
	protected static final boolean localLOGV = false;

	/**
	 * Shared by all instances and subclasses and created once; it is never quit here, so every job
	 * queues on the same worker thread and jobs run one after another.
	 */
	protected static Looper sLooper = null;
	
	protected Handler mWorkerThreadHandler;
	protected Handler UIHandler;
	/**
	 * Held weakly; once the database object has been collected, the worker drops incoming messages
	 * and the chain stops without a reply.
	 */
	protected final WeakReference<SqlcipherDBOp> mResolver;
	protected Context mContext;
	protected String mActentercode = null;
	protected int errorTime = 0;
	
	/**
	 * Read by the token-deletion and insert steps; this class never assigns it.
	 */
	protected FileBean fb = null;
	
	protected AsyncDecodeHandlerBase mAsyncDecodeHandlerBase;
	

	/**
	 * EVENT_* and DELETE_TOKEN are worker step codes kept in arg1; SEND_BRODACAST and
	 * FILEBEAN_ERROR travel in what to the UI handler, and UPDATE_SHAREDPREFERENCES in arg1 to
	 * this handler.
	 */
	public static final int EVENT_DECOMPRESSION = 1;
	public static final int EVENT_CHECK = 2;
	public static final int EVENT_ARG_UPDATE = 3;
	
	public static final int DELETE_TOKEN = 12;
	public static final int SEND_BRODACAST = 11;
	public static final int UPDATE_SHAREDPREFERENCES = 13;
	public static final int FILEBEAN_ERROR = 14;
	

	/**
	 * The same instance is forwarded from step to step, so a later step sees the fields that
	 * earlier steps wrote.
	 */
	public static final class WorkerArgs {
		public Object cookie;
		public Object result;
		public ContentValues values;
		public String sql;
		public String tableName;
		
		public String activationCode;
		

	    public String selection;
	    public String[] selectionArgs;
	    public String[] projection;
	    public String orderBy;

		public Handler handler;
	}

	protected static class Result{
	    public String userId;
	    public Cursor cursor;
	}
	
	
	
	protected class WorkerHandler extends Handler {
		public WorkerHandler(Looper looper) {
			super(looper);
			LogUtils.loge(NativeHelper.a(2460), "[AsyncDecodeHandlerBase.WorkerHandler]");
		}

		@Override
		public void handleMessage(Message msg) {
			
			LogUtils.loge(TAG, "[AsyncDecodeHandlerBase.handleMessage]");
			SqlcipherDBOp resolver = mResolver.get();
			
			if (resolver == null)
				return;
			
			WorkerArgs args = (WorkerArgs) msg.obj;

			if (args == null)
				return;

			// Each case sets arg1 to the next step and picks the target handler; the code after
			// the switch forwards the same args there. Order: DECOMPRESSION, then CHECK, then
			// DELETE_TOKEN, then ARG_UPDATE, then the UI with what set to SEND_BRODACAST.
			switch (msg.arg1) {
			case EVENT_DECOMPRESSION:
				// 调用解压代码
				@SuppressWarnings("unused")
				Map<String, Object> map = new HashMap<String, Object>();
				map = decompression(args, msg);
				// The "decompression" entry decides the path: 1 continues, 0 sends the "values"
				// entry to the UI as FILEBEAN_ERROR with arg1 still EVENT_DECOMPRESSION, and any
				// other value ends the job with no message.
				if((Integer) map.get("decompression") == 1){
					// Posted with what 0 and arg1 UPDATE_SHAREDPREFERENCES to the outer handler,
					// so updateSharedPrefrences runs on the constructing thread while the worker
					// goes on.
					mySendMessage(map.get("values"), 0, UPDATE_SHAREDPREFERENCES, mAsyncDecodeHandlerBase); //发送更新SharedPreferences标志
					msg.arg1 = EVENT_CHECK;
					args.handler = mWorkerThreadHandler;
				}else if((Integer) map.get("decompression") == 0){
					args.result = map.get("values");
					msg.what = FILEBEAN_ERROR;
					args.handler = UIHandler;
					
				}else{
					return;
				}
				
				break;
				
			// The check step only moves the chain forward; check() is not called here.
			case EVENT_CHECK:
				msg.arg1 = DELETE_TOKEN;
				args.handler = mWorkerThreadHandler;
				break;
			case DELETE_TOKEN:	
				deleteToken(fb, args);
				msg.arg1 = EVENT_ARG_UPDATE;
				args.handler = mWorkerThreadHandler;
				
				break;
			// Falls through into default, which only breaks, so the reply goes to the UI with arg1
			// EVENT_ARG_UPDATE and result set to fb.
			case EVENT_ARG_UPDATE:
				// 调用insert代码
				args.values = insertDB(fb, resolver);
				msg.what = SEND_BRODACAST;
				args.result = fb;
				args.handler = UIHandler;
				
				
			default:
				break;

			}
			
			// what stays 0 across worker steps because the first message is sent with what 0; only
			// the two branches bound for the UI change it.
			Message reply = args.handler.obtainMessage(msg.what);
			reply.obj = args;
			reply.arg1 = msg.arg1;
			reply.what = msg.what;
			reply.sendToTarget();

		}
	}

	protected Handler createHandler(Looper looper) {
		LogUtils.loge(TAG, "[AsyncDecodeHandlerBase.createHandler]");
		return new WorkerHandler(looper);
	}

	
	protected AsyncDecodeHandlerBase(SqlcipherDBOp sqlcipherDB, Context context, Handler handler, String actentercode) {
		
		LogUtils.loge(NativeHelper.a(714), "[AsyncDecodeHandlerBase.AsyncDecodeHandlerBase]");
		mContext = context;
		mAsyncDecodeHandlerBase = this;
		UIHandler = handler;
		mActentercode = actentercode;
		mResolver = new WeakReference<SqlcipherDBOp>(sqlcipherDB);

		// The class-level lock stops two instances built at once on different threads from each
		// starting a thread.
		synchronized (AsyncDecodeHandlerBase.class) {
			if (sLooper == null) {
				HandlerThread thread = new HandlerThread("AsyncQueryWorker");
				thread.start();

				sLooper = thread.getLooper();
			}
		}
		
		mWorkerThreadHandler = createHandler(sLooper);
		// The first message is built on the worker thread with what 0 and arg1
		// EVENT_DECOMPRESSION; the activation code travels in args.activationCode.
		mWorkerThreadHandler.post(new Runnable() {
			public void run() {
				LogUtils.loge(NativeHelper.a(1561), "[AsyncDecodeHandlerBase.run]");
				WorkerArgs args = new WorkerArgs();
				args.activationCode = mActentercode;
				args.handler = UIHandler;
				
				Message msg = mWorkerThreadHandler.obtainMessage(0, EVENT_DECOMPRESSION, 0, args);
				mWorkerThreadHandler.sendMessage(msg);
			}
		});
	}

	public abstract void updateSharedPrefrences(FileBean fb);

	/**
	 * Runs on the looper of the thread that built the object, because the plain Handler
	 * constructor binds to it. Only UPDATE_SHAREDPREFERENCES is handled, and result is cast to
	 * FileBean, so decompression's "values" entry must be one when it returns 1.
	 */
	public void handleMessage(Message msg) {
		LogUtils.loge(TAG, "[AsyncDecodeHandlerBase.handleMessage]");
		WorkerArgs args = (WorkerArgs) msg.obj;
		if(msg.arg1 == UPDATE_SHAREDPREFERENCES) {
			updateSharedPrefrences((FileBean)args.result);
			
		}
	}
	
	/**
	 * Wraps Obj in a fresh WorkerArgs rather than the chain's shared one.
	 */
	private void mySendMessage(Object Obj, int what, int arg1, Handler handler) {
		LogUtils.loge(TAG, "[AsyncDecodeHandlerBase.mySendMessage]");
		Message message = handler.obtainMessage(what);

		WorkerArgs args = new WorkerArgs();
		
		args.result = Obj;
		message.obj = args;
		message.arg1 = arg1;
		message.what = what;
		message.sendToTarget();
	}
	
	/**
	 * 解压的方法
	 * 异步的方法，在worker线程中调用
	 */
	public abstract Map<String, Object> decompression(WorkerArgs object, Message msg);
	
	public abstract Result check(SqlcipherDBOp resolver, FileBean fb, Message msg);
	
	
	
	/**
	 * 需要更新本地数据库信息
	 * 异步的方法，在worker线程中调用
	 */
	public abstract ContentValues insertDB(FileBean fb, SqlcipherDBOp resolver);
	
	public abstract void deleteToken(FileBean fb, WorkerArgs args);
}
