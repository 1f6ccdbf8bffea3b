/*
 * Shows two text fields and keeps the system soft keyboard from appearing for either of them.
 * onCreate inflates the layout, then passes each field to hideSoftInputMethod, which hides the
 * keyboard for the window and turns off show-on-focus for that field.
 */
package com.galtenex.widget.securekeyboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;

import com.galtenex.securekeyboard.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.strings.NativeHelper;

public class MainActivity extends Activity {
	public static final String TAG = "MainActivity";
	private EditText etChar1;
	private EditText etChar2;
	Activity th;
	Context context;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "[MainActivity.onCreate]");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		th = this;
		etChar1 = (EditText) findViewById(R.id.etChar1);
		etChar2 = (EditText) findViewById(R.id.etChar2);
		hideSoftInputMethod(etChar1);
		hideSoftInputMethod(etChar2);
	}

	@SuppressLint("NewApi")
	public void hideSoftInputMethod(EditText ed) {

		Log.e(NativeHelper.decode(2308), "[MainActivity.hideSoftInputMethod]");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// API 16 and up use setShowSoftInputOnFocus and API 14 to 15 use setSoftInputShownOnFocus;
		// below 14 no method name is set and the field falls back to TYPE_NULL input.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		String methodName = null;
		if (currentapiVersion >= 16) {
			// Android 4.1+
			methodName = "setShowSoftInputOnFocus";
		} else if (currentapiVersion >= 14) {
			// Android 4.0
			methodName = "setSoftInputShownOnFocus";
		}

		if (methodName == null) {
			ed.setInputType(InputType.TYPE_NULL);
		} else {
			Method setShowSoftInputOnFocus;
			try {
				// Calling through reflection lets the same code run on levels where the method is
				// absent; if the method is not found, TYPE_NULL is the fallback, while other
				// failures are only logged and leave the field as it was.
				setShowSoftInputOnFocus = EditText.class.getMethod(methodName, boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(ed, false);
			} catch (NoSuchMethodException e) {
				ed.setInputType(InputType.TYPE_NULL);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
}
