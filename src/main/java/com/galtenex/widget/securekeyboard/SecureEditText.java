/*
 * Provides an EditText that types through its own popup keyboard instead of the system input
 * method, with digit and letter keys that can be shuffled each time the popup opens. Construction
 * loads the letter, number and symbol layouts, records screen metrics in static fields and, only
 * when the keyboard_xml attribute is present, builds the SecureKeyboardView and the PopupWindow. A
 * touch hides the system input method on a background thread and opens the popup near the bottom
 * of the screen. Key presses come back through onKey, which edits the text or swaps the displayed
 * layout. Dismissing the popup undoes the content scroll and notifies an optional ShowDialog host.
 */
package com.galtenex.widget.securekeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.galtenex.securekeyboard.R;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import app.strings.NativeHelper;

/**
 * Acts as its own OnKeyboardActionListener, so every key from mKeyboardView is routed to the
 * methods below and edits this view's text.
 */
public class SecureEditText extends EditText implements KeyboardView.OnKeyboardActionListener
{
	/**
	 * These screen metrics are static, so every instance shares them and each construction
	 * overwrites them through initScreenParams.
	 */
	public static int screenheigh_without_navigationbar = -1;
	public static int screenheigh = -1;	
	public static int real_screenheigh = -1; // 包括状态栏高度,不包括导航栏高度
	public static int screenwidth = -1;
	public static float density = 1;
	public static int densityDpi = 160;
	public Context mContext;	
	RelativeLayout _view;
	/**
	 * Layout currently shown in mKeyboardView; onKey and showKeyboard reassign it to
	 * letterKeyboard, numberKeyboard or symbolKeyboard, and detaching clears it.
	 */
	private Keyboard mKeyboard;
	/**
	 * Letter layout whose Key objects are shuffled and case-toggled in place; initKeyboard may
	 * replace it depending on the randomkeys attribute and the input type.
	 */
	private Keyboard letterKeyboard;
	/**
	 * Cleared by initKeyboard when no keyboard_xml attribute is given; touches then leave the
	 * system input method alone and no popup exists.
	 */
	private boolean need_custom_keyboard = true ;
	/**
	 * Still true while initAttributes runs, because initKeyboard reads the randomkeys attribute
	 * only afterwards.
	 */
	private boolean random_keys = true ; 
	private Keyboard numberKeyboard;
	private Keyboard symbolKeyboard;
	private SecureKeyboardView mKeyboardView;
	private PopupWindow mKeyboardWindow;
	private Window mWindow;
	private View mDecorView;
	private View mContentView;
	private ShowDialog showDialog;
	private int currentKeyCode = 0;

	public boolean is_nunmber = false;
	/** 大写 */
	public boolean is_capital = false;
	/** 数字键盘 */
	public boolean isnun = false;
	/** 特殊符号 */
	public boolean issym = false;

	/** 英镑 */
	public static final int KEYCODE_GBP = -20000;
	/** 人民币 */
	public static final int KEYCODE_CNY = -50000;
	/** 欧元 */
	public static final int KEYCODE_EURO = -110;
	/** 数字键code */
	public static final int KEYCODE_NUMBER = -8;
	/** 特殊键盘code */
	public static final int KEYCODE_SYMBOL = -7;
	/** 向左移动 */
	public static final int KEYCODE_LEFTMOVE = 57419;
	/** 向右移动 */
	public static final int KEYCODE_RIGHTMOVE = 57421;
	/** 圆点 */
	public static final int KEYCODE_ROUND = -10000;
	/** 数字键盘输入类型 */
	public static final int NUMBERDECIMAL = 8194;
	/** 按下删除键 */
	public static boolean isClickDel = false;
	/** 完成 */
	public static boolean isClickDone = false;
	/** 是否大写;提供给外部调用 */
	public static boolean isupper = false;
	/** 键盘打开时view位移距离 */
	private int scrolldis = 50;
	/** 自定义键盘高度 */
	int KeyboardViewhigh = 0 ; 
	public static final String TAG = "SecureEditText";
	/**
	 * Linear scan of the displayed layout that returns the first key whose primary code matches,
	 * or null when nothing matches or no layout is set.
	 */
	private Keyboard.Key getKeyByKeyCode(int keyCode)
	{
		Log.e(TAG, "[SecureEditText.getKeyByKeyCode]");
		if (mKeyboard != null) {
			List<Key> keylist = mKeyboard.getKeys();
			int len = keylist.size();
			for (int i = 0; i < len; i++) {
				Keyboard.Key key = keylist.get(i);
				if (key.codes[0] == keyCode) {
					return key;
				}
			}
		}
		return null;
	}

	/**
	 * Same scan as getKeyByKeyCode, but always over letterKeyboard, whatever layout is on screen.
	 */
	private Keyboard.Key getKeyByShiftCode(int keyCode)
	{
		Log.e(TAG, "[SecureEditText.getKeyByShiftCode]");
		if (letterKeyboard != null) {
			List<Key> keylist = letterKeyboard.getKeys();
			int len = keylist.size();
			for (int i = 0; i < len; i++) {
				Keyboard.Key key = keylist.get(i);
				if (key.codes[0] == keyCode) {
					return key;
				}
			}
		}
		return null;
	}

	/**
	 * initAttributes must run before initKeyboard, since initKeyboard reads and may replace the
	 * letterKeyboard that initAttributes creates.
	 */
	public SecureEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;
		initAttributes(context);
		initKeyboard(context, attrs);
		String activityname = mContext.getClass().getSimpleName();
		Log.e(TAG, NativeHelper.getString(2341) + activityname);
	}

	/**
	 * Same initialisation sequence as the two-argument constructor, with an explicit default style
	 * attribute.
	 */
	public SecureEditText(Context context, AttributeSet attrs,
			int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.mContext = context;
		initAttributes(context);
		initKeyboard(context, attrs);
		String activityname = mContext.getClass().getSimpleName();
		Log.e(TAG, "[SecureEditText]" + activityname);
	}

	public PopupWindow getmKeyboardWindow()
	{
		return mKeyboardWindow;
	}

	public void setmKeyboardWindow(PopupWindow mKeyboardWindow)
	{
		this.mKeyboardWindow = mKeyboardWindow;
	}

	/**
	 * 用于获取状态栏的高度。
	 * 
	 * @return 返回状态栏高度的像素值。
	 */
	public static int getStatusBarHeight(Context context)
	{
		Log.e(TAG, "[SecureEditText.getStatusBarHeight]");
		// Casts the context to Activity, so a non-Activity context throws here; a full-screen
		// window has no status bar, so 0 is returned.
		if ((((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
			return 0;
		}
		try {
			// Reads the platform's internal status_bar_height resource id by reflection; any
			// failure is logged and yields 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			int x = Integer.parseInt(c.getField("status_bar_height").get(obj).toString());
			return context.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return 0;
	}

	public static int dpToPx(Context context, float dp)
	{
		Log.e(TAG, "[SecureEditText.dpToPx]");
		// Adds 0.5 before truncating so the result rounds to the nearest pixel, e.g. 33dp at
		// density 1.5 gives 49.5 + 0.5 = 50.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 键盘按下 */
	@Override
	public void onPress(int primaryCode)
	{
		Log.e(TAG, "[SecureEditText.onPress]");
		getKeyByKeyCode(primaryCode);
		// Sets the shared static flags while delete or done is held down; onRelease clears them
		// again.
		switch (primaryCode) {
		case Keyboard.KEYCODE_DELETE:
			isClickDel = true;
			break;
		case Keyboard.KEYCODE_DONE:
			isClickDone = true;
			break;
		}
	}

	/* 键盘抬起 */
	@Override
	public void onRelease(int primaryCode)
	{
		Log.e(TAG, "[SecureEditText.onRelease]");
		getKeyByKeyCode(primaryCode);
		// Clears the same static flags that onPress set, so outside observers see them only during
		// a press.
		switch (primaryCode) {
		case Keyboard.KEYCODE_DELETE:
			isClickDel = false;
			break;
		case Keyboard.KEYCODE_DONE:
			isClickDone = false;
			break;
		}
	}

	/** 键盘事件 */
	@Override
	public void onKey(int primaryCode, final int[] keyCodes)
	{
		Log.e(TAG, "[SecureEditText.onKey]");
		final Editable editable = getText();
		int start = getSelectionStart();
		// Both flags are reset first and then set again only by the matching branch, so after any
		// other key both read false.
		currentKeyCode = primaryCode;
		isClickDel = false;
		isClickDone = false;
		if (primaryCode == Keyboard.KEYCODE_DONE) {
			isClickDone = true;
			hideKeyboard();
		} else if (primaryCode == Keyboard.KEYCODE_DELETE) {
			isClickDel = true;
			// Removes the one character before the cursor; with the cursor at 0 nothing happens,
			// and a selected range is not deleted as a whole.
			if (editable != null && editable.length() > 0) {
				if (start > 0) {
					editable.delete(start - 1, start);
				}
			}
		} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
			// changeKey flips the case of the letter keys in place, and the letter layout is then
			// reassigned so the view redraws with the new labels and codes.
			changeKey();
			mKeyboard = letterKeyboard;
			mKeyboardView.setKeyboard(mKeyboard);
		} else if (primaryCode == KEYCODE_NUMBER) {// 数字字母键盘切换
			issym = false;
			// Toggles between letters and digits; when returning to letters while upper case is
			// active, changeKey flips back, so letters always reappear in lower case.
			if (isnun) {
				isnun = false;
				if (isupper) {
					changeKey();
				}
				mKeyboard = letterKeyboard;
			} else {
				isnun = true;
				mKeyboard = numberKeyboard;
			}
			mKeyboardView.setKeyboard(mKeyboard);
		} else if (primaryCode == KEYCODE_LEFTMOVE) {// 向左移动一个字符
			// Moves the cursor one position within the text; the bounds checks keep it between 0
			// and the text length.
			if (start > 0) {
				setSelection(start - 1);
			}
		}else if (primaryCode== KEYCODE_RIGHTMOVE) {// 向右移动一个字符
			if (start < editable.length()) {
				setSelection(start + 1);
			}
		}else if(primaryCode== KEYCODE_SYMBOL){
			// Toggles between the symbol layout and the number layout, never the letter layout.
			if(issym){
				issym = false;
				mKeyboard = numberKeyboard;
			}else{
				issym = true;
				mKeyboard= symbolKeyboard;
			}
			mKeyboardView.setKeyboard(mKeyboard);
		} else if (primaryCode == KEYCODE_EURO) {
			editable.insert(start, "\u20AC");
		} else if (primaryCode == KEYCODE_GBP) {
			editable.insert(start, "\u00A3");
		} else if (primaryCode == KEYCODE_CNY) {
			editable.insert(start, "\u00A5");
		} else if (primaryCode == KEYCODE_ROUND) {// 圆点
			editable.insert(start, "\u2022");
		} else if(primaryCode >= 0 && primaryCode<=127) {
			editable.insert(start, Character.toString((char)primaryCode).toString());
		} else if (primaryCode > 127) {// 特殊符号编码
			// Codes above 127 are inserted as the label of the matching key in the displayed
			// layout; when no key matches, nothing is inserted, and negative codes not handled
			// above are ignored.
			Keyboard.Key key = getKeyByKeyCode(primaryCode);
			if (key != null) {
				editable.insert(start, key.label);
			}
		}
	}

	/** 某些软键盘操作快捷键 */
	@Override
	public void onText(CharSequence text)
	{
		Log.e(TAG, "[SecureEditText.onText]");
	}

	/** 向左快捷键 */
	@Override
	public void swipeLeft()
	{
		Log.e(TAG, "[SecureEditText.swipeLeft]");
		isClickDel = false;
		isClickDone = false;
	}

	/** 向右快捷键 */
	@Override
	public void swipeRight()
	{
		Log.e(TAG, "[SecureEditText.swipeRight]");
		isClickDel = false;
		isClickDone = false;
	}

	/** 向下快捷键 */
	@Override
	public void swipeDown()
	{
		Log.e(TAG, "[SecureEditText.swipeDown]");
		isClickDel = false;
		isClickDone = false;
	}

	/** 向上快捷键 */
	@Override
	public void swipeUp()
	{
		Log.e(TAG, "[SecureEditText.swipeUp]");
		isClickDel = false;
		isClickDone = false;
	}

	/** 点击EditText后调用 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.e(TAG, "[SecureEditText.onTouchEvent]");
		// The superclass handles cursor placement first; focus is then forced so the focus
		// listener does not hide the popup right after it opens.
		super.onTouchEvent(event);
		requestFocus();
		requestFocusFromTouch();
		setCursorVisible(true);
		if (need_custom_keyboard == true) {
				// hideSysInput runs off the UI thread and does nothing when the view has no window
				// token yet.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.e(NativeHelper.getString(2175), "[SecureEditText.run]");
						hideSysInput();
					}
				}).start();
			// Opens the popup only when it exists and is not already visible, so repeated touches
			// do not re-shuffle the keys.
			if (mKeyboardWindow != null&&!mKeyboardWindow.isShowing()) {
				showKeyboard();
			}
		}
		// Always consumes the touch, whether or not the custom keyboard is in use.
		return true;
	}

	/**
	 * 监听KeyEvent.ACTION_UP
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.e(TAG, "[SecureEditText.onKeyUp]");
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 监听KeyEvent.ACTION_DOWN
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, "[SecureEditText.onKeyDown]");
		// Back closes a visible popup and is consumed; otherwise it passes to the normal handling,
		// which may close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mKeyboardWindow != null && mKeyboardWindow.isShowing()) {
				mKeyboardWindow.dismiss();
				return true;// 表示消费该事件
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAttachedToWindow()
	{
		Log.e(TAG, "[SecureEditText.onAttachedToWindow]");
		super.onAttachedToWindow();
		// The context must be an Activity; the window obtained here is later used by
		// setTranslucentStatus and hideNavigationBar.
		mWindow = ((Activity) mContext).getWindow();
		// Hides any system input method that opened before attachment; the soft input mode set
		// below stops it from appearing on its own.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e(NativeHelper.getString(2179), "[SecureEditText.run]");
				hideSysInput();
			}
		}).start();
		mDecorView = mWindow.getDecorView();
		// 设置软键盘不会被弹起
		mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/** 防止内存泄漏,释放部分引用 */
	@Override
	public void onDetachedFromWindow()
	{
		Log.e(TAG, "[SecureEditText.onDetachedFromWindow]");
		super.onDetachedFromWindow();
		// The popup is dismissed and kept, so it can be shown again after the view is attached
		// again.
		hideKeyboard();
		// After detaching, mKeyboard is null until showKeyboard assigns letterKeyboard again, and
		// setTranslucentStatus or hideNavigationBar would fail with mWindow cleared.
		mKeyboard = null;
		mDecorView = null;
		mContentView = null;
		mWindow = null;
	}

	/** 大小写切换 */
	private void changeKey()
	{
		Log.e(TAG, "[SecureEditText.changeKey]");
		List<Keyboard.Key> keylist = new ArrayList<Keyboard.Key>();
		// With shuffled keys only the letter keys collected by randomletterkey are toggled;
		// otherwise every key of letterKeyboard is checked.
		if(random_keys){
			 keylist = newletterkeyList;
		}else{
			 keylist = letterKeyboard.getKeys();
		}
		if (isupper) {// 大写切换小写
			isupper = false;
			for (Key key : keylist) {
				if (key.label != null && isword(key.label.toString())) {
					key.label = key.label.toString().toLowerCase();
					// Upper and lower case ASCII letters are 32 apart, e.g. 'A' 65 becomes 'a' 97,
					// so the code changes together with the label.
					key.codes[0] = key.codes[0] + 32;
				}
			}
		} else {// 小写切换大写
			isupper = true;
			for (Key key : keylist) {
				if (key.label != null && isword(key.label.toString())) {
					key.label = key.label.toString().toUpperCase();
					key.codes[0] = key.codes[0] - 32;
				}
			}
		}
	}

	private boolean isword(String str)
	{
		Log.e(TAG, "[SecureEditText.isword]");
		String wordstr = "abcdefghijklmnopqrstuvwxyz";
		// True when the lower-cased label occurs within the alphabet string, e.g. "Q" gives true
		// and "1" gives false.
		if (wordstr.indexOf(str.toLowerCase()) > -1) {
			return true;
		}
		return false;
	}

	/** 设置按钮监听 */
	@Override
	public void setOnKeyListener(View.OnKeyListener listener)
	{
		Log.e(TAG, "[SecureEditText.setOnKeyListener]");
		super.setOnKeyListener(listener);
	}

	/** 设置默认键盘 */
	private void initAttributes(Context context)
	{
		Log.e(TAG, "[SecureEditText.initAttributes]");
		// random_keys still holds its initial true here, so the qwerty layout is loaded;
		// initKeyboard may later swap it for qwerty_letter.
		if (random_keys == true) {
			letterKeyboard = new Keyboard(context, R.xml.qwerty);
		} else {
			letterKeyboard = new Keyboard(context, R.xml.qwerty_letter);
		}
		numberKeyboard = new Keyboard(context, R.xml.qwerty_number);
		symbolKeyboard = new Keyboard(context,R.xml.qwerty_symbol);
		initScreenParams(context);
		// Together with removeCopyAbility, this stops a long press from opening the selection and
		// copy menu.
		this.setLongClickable(false);
		this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		removeCopyAbility();
		if (getText() != null) {
			setSelection(getText().length());
		}
		// Losing focus closes the popup and restores lower-case letters through hideKeyboard.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			Log.e(NativeHelper.getString(2440), "[SecureEditText.onFocusChange]");
			if (!hasFocus)
			hideKeyboard();
			}
		});
	}

	/** 设置屏幕参数 */
	private void initScreenParams(Context context)
	{
		Log.e(TAG, "[SecureEditText.initScreenParams]");
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = wm.getDefaultDisplay();
		// Real metrics cover the whole display, including areas used by system bars.
		mDisplay.getRealMetrics(metrics);

		screenwidth = metrics.widthPixels;
		screenheigh = metrics.heightPixels;
		screenheigh_without_navigationbar = screenheigh;
		density = metrics.density;
		densityDpi = metrics.densityDpi;

		screenheigh_without_navigationbar = screenheigh;
		// On API 13 the display's hidden getRealHeight method is tried, with the metrics height as
		// fallback.
		if (Build.VERSION.SDK_INT == 13) {
			try {
				Class c = mDisplay.getClass();
				Method method = c.getMethod("getRealHeight");
				screenheigh_without_navigationbar = (Integer) method
						.invoke(mDisplay);
			} catch (Exception e) {
				screenheigh_without_navigationbar = screenheigh;
			}
		}else if(Build.VERSION.SDK_INT>13){
			try{
				// On later APIs a declared getRawHeight method is looked up first, then getHeight;
				// errors are only logged and keep the metrics height.
				Method[] possible_methods= mDisplay.getClass().getDeclaredMethods();
				Method mGetRawH = null;
				for(Method methodtmp:possible_methods)
				{
					if("getRawHeight".equals(methodtmp.getName())){
						mGetRawH=methodtmp;
						break;
					}
				}
				if(mGetRawH == null){
					mGetRawH= mDisplay.getClass().getDeclaredMethod("getHeight");
					if(mGetRawH!=null) {
						int realHeight1= (Integer) mGetRawH.invoke(mDisplay);
						screenheigh_without_navigationbar=realHeight1;
					}
				}else{
					int realHeight1= (Integer) mGetRawH.invoke(mDisplay);
					screenheigh_without_navigationbar=realHeight1;
				}

			}catch (Exception e) {
				e.printStackTrace();
			}
		}

			// The compound assignment subtracts the vendor-specific bar height from
			// screenheigh_without_navigationbar and stores the same result in real_screenheigh,
			// e.g. 1920 - 0 = 1920 when that bar is absent.
			real_screenheigh = screenheigh_without_navigationbar
					-= getNavigationBarHeight(mContext);
	}

	public ShowDialog getShowDialog()
	{
		return showDialog;
	}

	public void setShowDialog(ShowDialog showDialog)
	{
		this.showDialog = showDialog;
	}

	/** 是否有navigation bar */
	public boolean isNavigationBarShow()
	{
		Log.e(TAG, "[SecureEditText.isNavigationBarShow]");
		Display display = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		// From API 17 on, a navigation bar is assumed when the full display height differs from
		// the app area height; only heights are compared, so a width difference alone gives false.
		if (Build.VERSION.SDK_INT >= 17) {
			Point size = new Point();
			Point realSize = new Point();
			display.getSize(size);
			display.getRealSize(realSize);
			return realSize.y != size.y;
		}
		boolean hasMenuKey = false;
		boolean hasBackKey = false;
		if (Build.VERSION.SDK_INT < 14) {
			hasMenuKey = ViewConfiguration.get(getContext())
					.hasPermanentMenuKey();
			hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		} else if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
			hasMenuKey = ViewConfiguration.get(getContext())
					.hasPermanentMenuKey();
			hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		}
		// Before API 17 a bar is assumed only when the device reports neither a permanent menu key
		// nor a back key.
		return (!hasMenuKey) && (!hasBackKey);
	}

	/**
	 *获取这是navigation bar高度
	 * 
	 * @return
	 */
	private int getNavigationBarHeight()
	{
		Log.e(TAG, "[SecureEditText.getNavigationBarHeight]");
		int mNavigationBarHeight = 0;
		// Looks up the platform navigation_bar_height dimension only when isNavigationBarShow is
		// true; otherwise returns 0.
		if (isNavigationBarShow()) {
			Resources mResources = getContext().getResources();
			int mResourceId = mResources.getIdentifier(
					"navigation_bar_height", "dimen", "android");
			mNavigationBarHeight = mResources
					.getDimensionPixelSize(mResourceId);
		}
		return mNavigationBarHeight;
	}

	/** 用于禁止选择复制剪切 */
	private void removeCopyAbility()
	{
		Log.e(TAG, "[SecureEditText.removeCopyAbility]");
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// Returning false from onCreateActionMode stops the selection action mode from
			// starting, so no cut, copy or paste menu appears.
			this.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
				public boolean onCreateActionMode(ActionMode mode, Menu menu)
				{
					Log.e(TAG, "[SecureEditText.onCreateActionMode]");
					return false;
				}

				public boolean onPrepareActionMode(ActionMode mode, Menu menu)
				{
					Log.e(TAG, "[SecureEditText.onPrepareActionMode]");
					return false;
				}

				public void onDestroyActionMode(ActionMode mode)
				{
					Log.e(TAG, "[SecureEditText.onDestroyActionMode]");
				}

				public boolean onActionItemClicked(ActionMode mode,
						MenuItem item)
				{
					Log.e(NativeHelper.getString(2446), "[SecureEditText.onActionItemClicked]");
					return false;
				}
			});
		}
	}

	/** 影藏软键盘 */
	private void hideKeyboard()
	{
		Log.e(TAG, "[SecureEditText.hideKeyboard]");
		// Closing the popup triggers the dismiss listener, which undoes the content scroll and
		// calls showDialog.hide.
		if (mKeyboardWindow != null && mKeyboardWindow.isShowing()) {
			mKeyboardWindow.dismiss();
		}
		// Resets upper case so the next opening starts with lower-case letters.
		if (isupper)
			changeKey();
	}

	/** 初始化键盘 */
	private void initKeyboard(Context context, AttributeSet attrs)
	{
		Log.e(TAG, "[SecureEditText.initKeyboard]");
		// Reads the custom keyboard attributes; the array is recycled at the end on both branches.
		TypedArray keyboard_Typedarray = context.obtainStyledAttributes(attrs, R.styleable.keyboard);
		if (keyboard_Typedarray.hasValue(R.styleable.keyboard_xml) == true) {
			need_custom_keyboard = true;
			final int keyboard_xml = keyboard_Typedarray.getResourceId(
					R.styleable.keyboard_xml, 0);
			// The layout from keyboard_xml is displayed unless randomkeys is set to true, in which
			// case letterKeyboard is shown and shuffled instead.
			mKeyboard = new Keyboard(context, keyboard_xml);
			mKeyboardView = (SecureKeyboardView) LayoutInflater.from(context).inflate(R.layout.mykeyboardview, null);
			mKeyboardView.setContext(mContext);
			if (keyboard_Typedarray.hasValue(R.styleable.keyboard_randomkeys) == true) {
				// When randomkeys is false, the plain qwerty_letter layout replaces
				// letterKeyboard.
				random_keys = keyboard_Typedarray.getBoolean(R.styleable.keyboard_randomkeys, true);
				if(random_keys==true){
					mKeyboard = letterKeyboard;
					randomdigkey(mKeyboard);
					randomletterkey(mKeyboard);
				}else{
					letterKeyboard = new Keyboard(context, R.xml.qwerty_letter);
				}
			}
			if (keyboard_Typedarray.hasValue(R.styleable.keyboard_copy) == false) {
				keyboard_Typedarray.getBoolean(R.styleable.keyboard_copy, false);
			}
			final int type = this.getInputType();
			// Numeric input types replace letterKeyboard with a number layout; showKeyboard always
			// displays letterKeyboard, so these layouts are what appear on opening.
			if (type == NUMBERDECIMAL) {
				letterKeyboard = new Keyboard(context, R.xml.number_decimal);
			} else if (type == InputType.TYPE_CLASS_NUMBER) {
				letterKeyboard = new Keyboard(context, R.xml.number);
			}
			mKeyboardView.setKeyboard(mKeyboard);
			mKeyboardView.setContext(mContext);
			mKeyboardView.setEnabled(true);
			mKeyboardView.setPreviewEnabled(false);
			mKeyboardView.setOnKeyboardActionListener(this);
			mKeyboardWindow = new PopupWindow(mKeyboardView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mKeyboardWindow.setAnimationStyle(R.style.AnimationFade);
			// Measuring with two zero specs, which means unspecified, gives the view's natural
			// height, later used to place the popup.
			mKeyboardView.measure(0, 0);
			KeyboardViewhigh = mKeyboardView.getMeasuredHeight();
			mKeyboardWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							Log.e(NativeHelper.getString(2428), "[SecureEditText.onDismiss]");
							// scrolldis is zeroed after the first undo, so later dismissals scroll
							// nothing; the scroll happens only when mContentView is set.
							if (scrolldis > 0) {
								int refreshTmp = scrolldis;
								scrolldis = 0;
								if (mContentView != null) {
									mContentView.scrollBy(0, -refreshTmp);
								}
							}
							if (showDialog != null) {
								showDialog.hide(mKeyboardWindow);
							}
						}
					});
		} else {
			// Without keyboard_xml, no keyboard view or popup is created, and mKeyboardWindow
			// stays null unless a host supplies one.
			need_custom_keyboard = false;
		}
		keyboard_Typedarray.recycle();
	}

	/** 判断文本是否为数字 */
	private boolean isNumber(String str)
	{
		Log.e(TAG, "[SecureEditText.isNumber]");
		String wordstr = "0123456789";
		// True when the label occurs within "0123456789", so each single digit label counts as a
		// digit key.
		if (wordstr.indexOf(str) > -1) {
			return true;
		}
		return false;
	}

	/** 判断文本是否为字母 */
	private boolean isletter(String str)
	{
		Log.e(TAG, "[SecureEditText.isletter]");
		String wordstr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// True when the label occurs within the string of lower- and upper-case letters, e.g. "k"
		// or "K".
		if (wordstr.indexOf(str) > -1) {
			return true;
		}
		return false;
	}

	/** 数字键盘随机 */
	private void randomdigkey(Keyboard k)
	{
		Log.e(TAG, "[SecureEditText.randomdigkey]");
		if (k == null)
			return ;
		//获取所有的key
		List<Key> keylist = k.getKeys();
		if (true)
		{
			// Collects the digit keys in layout order; these same Key objects are later given new
			// labels and codes.
			List<Key> keylist2 = new ArrayList<Key>();
			int len=keylist.size();
			for (int i = 0; i < len; i++) {
				Keyboard.Key key = keylist.get(i);
				if (key.label != null && isNumber(key.label.toString())) {
					keylist2.add(key);
				}
			}
			//找到数字键的个数
			int digkeylen = keylist2.size();
			//将数字键0-9写入list
			List<KeyModel> keylist3= new LinkedList<KeyModel>();
			// Builds the pairs code 48+i with label i for each digit key found, e.g. 10 keys give
			// "0" at 48 through "9" at 57.
			for (int i = 0; i < digkeylen; i++) {
				//0:48 1:49 2:50 3:51 4:52 5:53 6:54 7:55 8:56 9:57
				keylist3.add(new KeyModel(48 + i, i + ""));
			}
			//将keyModel随机存入list
			List<KeyModel> keylist33 = new ArrayList<KeyModel>();
			Random rand = new SecureRandom(); 
			for (int i = 0; i < digkeylen; i++) {
				// Picks a random index among the pairs not yet used and removes it, so each pair
				// is placed exactly once, drawn from a SecureRandom.
				int index = rand.nextInt(digkeylen- i);    //生成非重复的随机index
				KeyModel km = keylist3.get(index);
				keylist33.add(new KeyModel(km.getCode(), km.getLable()));
				keylist3.remove(index);
			}
			int s=keylist2.size();
			// Overwrites each key in layout order with the next shuffled pair, so positions stay
			// fixed while their digits move.
			for (int i = 0; i < s; i++) {
				Keyboard.Key key = keylist2.get(i);
				KeyModel km = keylist33.get(i);
				key.label = km.getLable();
				key.codes[0] = km.getCode();
			}
		}
	}

	/**
	 * Letter keys from the last randomletterkey call; changeKey toggles case on exactly these keys
	 * when random_keys is true.
	 */
	List<Key> newletterkeyList =new ArrayList<Key>();

	/** 字母键随机 */
	private void randomletterkey(Keyboard k)
	{
		Log.e(TAG, "[SecureEditText.randomletterkey]");
		if (k == null)
			return ;
		//获取所有的key
		List<Key> keylist = k.getKeys();
		if (true)
		{
			List<Key> keylist2 = new ArrayList<Key>();
			int len=keylist.size();
			for (int i = 0; i < len; i++) {
				Keyboard.Key key = keylist.get(i);
				if (key.label != null && isletter(key.label.toString())) {
					keylist2.add(key);
				}
			}
			//找到字母键的个数
			int digkeylen = keylist2.size();
			List<KeyModel> keylist3 = new LinkedList<KeyModel>();
			for (int i = 0; i < digkeylen; i++) {
				// Unlike the digit shuffle, the letter keys' own codes and labels are shuffled, so
				// their current case is preserved.
				keylist3.add(new KeyModel(keylist2.get(i).codes[0],keylist2.get(i).label.toString()));
			}
			//将keyModel随机存入list
			List<KeyModel> keylist33 = new ArrayList<KeyModel>();
			Random rand = new SecureRandom();
			for (int i = 0; i < digkeylen; i++) {
				int index = rand.nextInt(digkeylen - i);
				KeyModel km = keylist3.get(index);
				keylist33.add(new KeyModel(km.getCode(), km.getLable()));
				keylist3.remove(index);
			}
			int s=keylist2.size();
			for (int i = 0; i < s; i++) {
				Keyboard.Key key = keylist2.get(i);
				KeyModel km = keylist33.get(i);
				key.label = km.getLable();
				key.codes[0] = km.getCode();
			}
			// Keeps the shuffled keys so a later shift toggles the same objects now displayed.
			newletterkeyList = keylist2;
		}
	}

	/** 设置状态栏半透明 */
	private void setTranslucentStatus(boolean on)
	{
		Log.e(TAG, "[SecureEditText.setTranslucentStatus]");
		// Depends on mWindow, which is set in onAttachedToWindow and cleared on detach.
		Window _window = mWindow;
		WindowManager.LayoutParams winParams = _window.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		_window.setAttributes(winParams);
	}

	/** 隐藏navigationbar */
	public void hideNavigationBar()
	{
		Log.e(TAG, "[SecureEditText.hideNavigationBar]");
		int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		// From API 19 the literal flag bit is added; older versions get the low-profile flag
		// instead.
		if (Build.VERSION.SDK_INT >= 19) {
			uiFlags |= 0x00001000;
		} else {
			uiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		mWindow.getDecorView().setSystemUiVisibility(uiFlags);
	}

	/** 显示键盘 */
	private void showKeyboard()
	{
		Log.e(TAG, "[SecureEditText.showKeyboard]");
		// Already showing or no popup means nothing to do, so the keys are not re-shuffled while
		// visible.
		if (mKeyboardWindow == null || mKeyboardWindow.isShowing())
			return ;
		if (mKeyboardWindow.isShowing()) {
			return ;
		}
		{
			KeyboardViewhigh = mKeyboardView.getMeasuredHeight();
			// Shuffles digits and letters again on every opening, so key positions change each
			// time.
			if (random_keys == true) {
				randomdigkey(letterKeyboard);
				randomletterkey(letterKeyboard);
			}
			// 大写还原
			//获取所有的key
			List<Key> keylist = letterKeyboard.getKeys();
			// Restores lower case on the letter keys, keeping labels and codes consistent with
			// isupper before display.
			if (isupper) {// 大写切换小写
				isupper = false;
				for (Key key : keylist) {
					if (key.label != null && isword(key.label.toString())) {
						key.label = key.label.toString().toLowerCase();
						key.codes[0] = key.codes[0] + 32;
					}
				}
			}
			mKeyboard = letterKeyboard;
			mKeyboardView.setKeyboard(mKeyboard);
			isnun = false;
			issym = false;
			// The popup is placed with its top at real_screenheigh minus the keyboard height, so
			// it ends at the usable bottom; e.g. 1920 - 600 places it at y = 1320.
			final int heigh = real_screenheigh - KeyboardViewhigh;

			if (isNavigationBarShow()) {

				WindowManager wm =(WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				if (Build.VERSION.SDK_INT >= 17) {
					Point outSize = new Point();
					Point realSize = new Point();
					display.getSize(outSize);
					display.getRealSize(realSize);
					int realHeight = realSize.y;
					int showHeight = outSize.y;
				}
			}
			ColorDrawable colorD = new ColorDrawable(getContext().getResources().getColor(R.color.kb_background_color));
			mKeyboardWindow.setBackgroundDrawable(colorD);
			// A host ShowDialog takes over presenting the popup; otherwise it is shown over the
			// decor view at the computed height.
			if (showDialog != null) {
				showDialog.show(mKeyboardWindow);
			} else {
				mKeyboardWindow.showAtLocation(mDecorView, Gravity.TOP, 0, heigh);
			}
			mKeyboardWindow.update();
			// Logs the metrics when the decor or content view is missing, to help diagnose
			// placement.
			if (mDecorView == null || mContentView == null) {
				Log.e( "SecureEditText", "screenheigh: " + screenheigh
						+ " StatusBarHeight: "
						+ getStatusBarHeight(getContext())
						+ "  getNavigationBarHeight(): "
						+ getNavigationBarHeight());
			}
		}
	}

	/** 获取魅族设备导航栏的高度 */
	public static int getNavigationBarHeight(Context context)
	{
		// Returns a bar height only for one fixed manufacturer string with its auto-hide setting
		// off; every other device gets 0.
		boolean isMeizu = Build.MANUFACTURER.equals("Meizu");
		boolean autoHide = Settings.System.getInt(
				context.getContentResolver(),
				"mz_smartbar_auto_hide", 0) == 1;
		if (!isMeizu)
			return 0;
		if (autoHide) {
			return 0;
		}
		// Reads a vendor dimension from the internal resource class; any failure falls back to the
		// standard navigation bar lookup.
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			int x = Integer.parseInt(c.getField("mz_action_button_min_height").get(obj).toString());
			int sizeOne = context.getResources().getDimensionPixelSize(x);
			return sizeOne;
		} catch (Throwable e) {
			return getNormalNavigationBarHeight(context);
		}

	}
	
	/**
	 * Returns the platform navigation bar height only when the config_showNavigationBar resource
	 * exists and is true; otherwise, or on an exception, 0.
	 */
	protected static int getNormalNavigationBarHeight(Context context) {
	    try {
	        Resources rs = context.getResources();
	        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
	        if (id > 0) {
	            boolean hasNavBar = rs.getBoolean(id);
	            if (hasNavBar) {
	                id = rs.getIdentifier("navigation_bar_height", "dimen", "android");
	                if (id > 0)
	                    return rs.getDimensionPixelSize(id);
	            }
	        }
	    } catch (Exception e) {
	        Log.d("FBTools", "getNormalNavigationBarHeight() exception:" + e.getMessage());
	    }
	    return 0;
	}

	/** 隐藏系统输入法 */
	private void hideSysInput()
	{
		Log.e(TAG, "[SecureEditText.hideSysInput]");
		// Without a window token there is no window whose input method can be hidden, so the call
		// is skipped.
		if (this.getWindowToken() != null) {
			( (InputMethodManager)this.getContext().getSystemService( Context.INPUT_METHOD_SERVICE) ).
										hideSoftInputFromWindow(this.getWindowToken(), 0);
		}
	}

	/**
	 * Same first-match lookup as getKeyByKeyCode, but against the layout passed in, returning null
	 * for a null layout or no match.
	 */
	private Keyboard.Key getKeyCode(int primaryCode, Keyboard kb)
	{
		Log.e(TAG, "[SecureEditText.getKeyCode]");
		if (kb != null) {
			List<Key> keylist = kb.getKeys();
			int len = keylist.size();
			for (int i = 0; i < len; i++) {
				Keyboard.Key key = keylist.get(i);
				if (key.codes[0] == primaryCode) {
					return key;
				}
			}
		}
		return null;
	}

	/**
	 * Lets the host present and remove the keyboard popup itself. hide is called from the dismiss
	 * listener on every dismiss.
	 */
	public interface ShowDialog
	{
		/**
		 * Called by showKeyboard instead of its own showAtLocation, after the popup's background
		 * and letter layout are set.
		 */
		void show(PopupWindow mKeyboardWindow);

		void hide(PopupWindow mKeyboardWindow);
	}

	/**
	 * Holds one code and label pair while the shuffles reorder them, copied so keys can be
	 * overwritten without aliasing.
	 */
	class KeyModel
	{
		public static final String TAG = "KeyModel";
		private Integer code;
		private String label;

		public KeyModel(Integer code, String label)
		{
			Log.e(NativeHelper.getString(2575), "[SecureEditText.KeyModel]");
			this.code = code;
			this.label = label;
		}

		public Integer getCode()
		{
			Log.e(TAG, "[SecureEditText.getCode]");
			return this.code;
		}

		public void setCode(Integer code)
		{
			Log.e(TAG, "[SecureEditText.setCode]");
			this.code = code;
		}

		public String getLable()
		{
			Log.e(TAG, "[SecureEditText.getLable]");
			return this.label;
		}

		public void setLabel(String label)
		{
			Log.e(TAG, "[SecureEditText.setLabel]");
			this.label = label;
		}

	}

}
