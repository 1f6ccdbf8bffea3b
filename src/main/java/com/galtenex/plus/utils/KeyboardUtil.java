/*
 * Drives an on-screen SecureKeyboardView in place of the system input method for one EditText. The
 * constructor picks key layouts from the field's input type and wires a key listener, and
 * showKeyboard and hideKeyboard slide the view in and out. Each key press edits the field's
 * Editable at the selection start, moves the cursor, switches layout or letter case, or, on Done,
 * sends a broadcast and hides the keyboard. The view sits in a static field, so all instances
 * share it, and a lifecycle callback clears that field when the owning activity is destroyed.
 */
package com.galtenex.plus.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.galtenex.plus.R;
import com.galtenex.widget.securekeyboard.SecureEditText;
import com.galtenex.widget.securekeyboard.SecureKeyboardView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import app.strings.NativeHelper;

public class KeyboardUtil {
    private Context myContext;

    /**
     * key_english is built only for non-numeric fields; in the two numeric modes it stays null and
     * symbols holds the number pad.
     */
    private Keyboard key_english;
    private Keyboard symbols;
    /**
     * symbols_shift is built whatever the input type; the -7 key toggles between it and symbols.
     */
    private Keyboard symbols_shift;
    /**
     * The layout that showKeyboard restores; it starts as the first layout chosen in the
     * constructor and only the -7 key changes it.
     */
    private Keyboard mKeyboard;
    /**
     * Static, so every instance shares one view; each construction sets it, and it is nulled when
     * the owning activity is destroyed.
     */
    public static SecureKeyboardView keyboardView;
    private EditText editText;
    private Activity myActivity;
    public static final String TAG = "KeyboardUtil";
    /**
     * isnun true means the next -8 press shows letters, issym true means the next -7 press shows
     * symbols, and isupper tracks the letter case; showKeyboard resets the first two to false.
     */
    public boolean isnun = true;
    public boolean issym = true;
    public boolean isupper = false;

    public KeyboardUtil(Activity act, Context ctx, EditText edit) {
        myActivity = act;
        myContext = ctx;
        editText = edit;
        // Only exact matches pick a numeric pad, so TYPE_CLASS_NUMBER combined with any other
        // flag, such as TYPE_NUMBER_FLAG_SIGNED, falls through to the qwerty layouts.
        int inputType = editText.getInputType();
        if (inputType == InputType.TYPE_CLASS_NUMBER) {
            symbols = new Keyboard(myContext, R.xml.number);
            mKeyboard = symbols;
        } else if ( inputType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
            symbols = new Keyboard(myContext, R.xml.number_decimal);
            mKeyboard = symbols;
        } else {
            key_english = new Keyboard(myContext, R.xml.qwerty_letter);
            symbols = new Keyboard(myContext, R.xml.qwerty_number);
            mKeyboard = key_english;
        }
        symbols_shift = new Keyboard(myContext, R.xml.qwerty_symbol);

        // The activity's layout must hold a SecureKeyboardView with id keyboard_view; it is
        // disabled with key previews off, and its key events go to listener.
        keyboardView = (SecureKeyboardView) myActivity.findViewById(R.id.keyboard_view);
        keyboardView.setContext(myContext);
        keyboardView.setKeyboard(mKeyboard);
        keyboardView.setEnabled(false);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(listener);
        // Lifecycle callbacks exist only from API 14, so on older devices the static view is never
        // cleared here.
        if (Build.VERSION.SDK_INT >= 14) {
            // boundView records the view this instance set, so destroying this activity does not
            // clear a view that a later instance has put in the static field.
            final SecureKeyboardView boundView = keyboardView;
            myActivity.getApplication().registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }
                @Override
                public void onActivityStarted(Activity activity) {
                }
                @Override
                public void onActivityResumed(Activity activity) {
                }
                @Override
                public void onActivityPaused(Activity activity) {
                }
                @Override
                public void onActivityStopped(Activity activity) {
                }
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
                @Override
                public void onActivityDestroyed(Activity activity) {
                    // The callback fires for every activity in the app; only this instance's own
                    // activity unregisters it and clears the view.
                    if (activity == myActivity) {
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        if (keyboardView == boundView) {
                            keyboardView = null;
                        }
                    }
                }
            });
        }

    }


    /**
     * Only onKey does any work; the other callbacks just log.
     */
    private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onText(CharSequence text) {
            LogUtils.loge(TAG, "[KeyboardUtil.onText]");
        }
        @Override
        public void onRelease(int primaryCode) {
            LogUtils.loge(TAG, "[KeyboardUtil.onRelease]");
        }
        @Override
        public void onPress(int primaryCode) {
            LogUtils.loge(TAG, "[KeyboardUtil.onPress]");
        }
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            LogUtils.loge(NativeHelper.getString(1986),"[KeyboardUtil.onKey]");
            // Every edit uses only the selection start, read once per key press; the selection end
            // is ignored.
            Editable editable = editText.getText();
            int start = editText.getSelectionStart();
            // Done sends a broadcast with action DefaultStyleScan from the activity, then hides
            // the keyboard.
            if (primaryCode == Keyboard.KEYCODE_DONE) {
                Intent intent=new Intent();
                intent.setAction("DefaultStyleScan");
                myActivity.sendBroadcast(intent);
                hideKeyboard();
            } else if (primaryCode == Keyboard.KEYCODE_DELETE) {// 回退
                // Deletes the one character before the cursor, and does nothing at position 0 or
                // in an empty field; with text "ab" and the cursor at 2, "b" is removed.
                if (editable != null && editable.length() > 0) {
                    if (start > 0) {
                        editable.delete(start - 1, start);
                    }
                }
            } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                // Shift flips the letter case, then always shows the letter layout, whichever
                // layout was on screen.
                changeKey();
                keyboardView.setKeyboard(key_english);
            } else if (primaryCode == -8) {
                if(isnun) {
                    isnun = false;
                    keyboardView.setKeyboard(key_english);
                } else {
                    isnun = true;
                    keyboardView.setKeyboard(symbols);
                }
            } else if (primaryCode == -7) {
                if(issym) {
                    issym = false;
                    mKeyboard = symbols;
                } else {
                    issym = true;
                    mKeyboard = symbols_shift;
                }
                keyboardView.setKeyboard(mKeyboard);
            }  else if(primaryCode == SecureEditText.KEYCODE_LEFTMOVE) {
                if (start > 0) {
                    editText.setSelection(start - 1);
                }
            } else if (primaryCode == SecureEditText.KEYCODE_RIGHTMOVE) {
                if (start < editText.length()) {
                    editText.setSelection(start + 1);
                }
            }  else {
                // Any other code is inserted as one char: code 97 inserts "a", or "A" once
                // changeKey has turned it into 65.
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }
        @Override
        public void swipeUp() {
            LogUtils.loge(TAG, "[KeyboardUtil.swipeUp]");
        }

        @Override
        public void swipeRight() {
            LogUtils.loge(TAG, "[KeyboardUtil.swipeRight]");
        }

        @Override
        public void swipeLeft() {
            LogUtils.loge(TAG, "[KeyboardUtil.swipeLeft]");
        }

        @Override
        public void swipeDown() {
            LogUtils.loge(TAG, "[KeyboardUtil.swipeDown]");
        }
    };

    /**
     * Edits key_english in place instead of loading another layout. Each key whose label is a
     * letter has its label case changed and its first code shifted by 32, the ASCII gap between
     * cases (a is 97, A is 65). onKey calls setKeyboard right after, which redraws the keys.
     */
    private void changeKey() {
        LogUtils.loge(NativeHelper.getString(1099), "[KeyboardUtil.changeKey]");
        List<Keyboard.Key> keylist = key_english.getKeys();
        if (isupper) {// 大写切换小写
            isupper = false;
            for (Keyboard.Key key : keylist) {
                if (key.label != null && isword(key.label.toString())) {
                    key.label = key.label.toString().toLowerCase();
                    key.codes[0] = key.codes[0] + 32;
                }
            }
        } else {// 小写切换大写
            isupper = true;
            for (Keyboard.Key key : keylist) {
                if (key.label != null && isword(key.label.toString())) {
                    key.label = key.label.toString().toUpperCase();
                    key.codes[0] = key.codes[0] - 32;
                }
            }
        }
    }
    /**
     *
     * 描述：显示自定义软键盘

     */
    public void showKeyboard(EditText editText) {

        LogUtils.loge(TAG, "[KeyboardUtil.showKeyboard]");
        // Stops the system input method on the field passed in; the keys still edit the
        // constructor's field, which may be a different one.
        hideSoftInputMethod(editText);

        // hideKeyboard first turns a visible view INVISIBLE, so the check below always passes and
        // every call replays the slide-in.
        hideKeyboard();
        int visibility = keyboardView.getVisibility();

        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            AnimationSet set = new AnimationSet(true);
            // Slides up from three of its own heights below its resting place to that place over
            // 300 ms, because RELATIVE_TO_SELF scales by the view's own size.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 3.0f, Animation.RELATIVE_TO_SELF,
                    0.0f);
            translateAnimation.setDuration(300);
            set.addAnimation(translateAnimation);
            keyboardView.startAnimation(set);
            keyboardView.setVisibility(View.VISIBLE);

        }
        // Restores the saved layout and drops any -8 switch from the last session; after the
        // reset, the next -8 shows symbols and the next -7 shows symbols_shift.
        keyboardView.setKeyboard(mKeyboard);
        isnun = false;
        issym = false;
    }

    /**
     * 描述：隐藏自定义软键盘
     */
    public boolean hideKeyboard() {
        // Returns false when it hid a visible view and true when the view was already invisible or
        // gone, so true means nothing changed.
        LogUtils.loge(TAG, "[KeyboardUtil.hideKeyboard]");
        int visibility = keyboardView.getVisibility();
        if (visibility == View.VISIBLE) {
            AnimationSet set = new AnimationSet(true);
            // Slides down from its place to two heights below over 200 ms, while visibility
            // becomes INVISIBLE at once, which keeps the view's layout space.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    2.0f);
            translateAnimation.setDuration(200);
            set.addAnimation(translateAnimation);
            keyboardView.startAnimation(set);
            keyboardView.setVisibility(View.INVISIBLE);
            return false;
        }
        return true;
    }

    /**
     *
     * 描述：判断是否是字母
     */
    private boolean isword(String str) {
        // A label passes when its lowercase form occurs in the alphabet string, so any single
        // letter a–z in either case passes, while labels with digits or symbols fail.
        LogUtils.loge(TAG, "[KeyboardUtil.isword]");
        String wordstr = "abcdefghijklmnopqrstuvwxyz";
        if (wordstr.indexOf(str.toLowerCase()) > -1) {
            return true;
        }
        return false;
    }

    /**
     * 隐藏系统软键盘
     */
    public void hideSoftInputMethod(EditText ed) {
        // Hides the system keyboard in two ways: the window mode keeps it hidden, and the field is
        // told not to show it on focus, through whichever EditText method its API level has (the
        // name differs on 16+ and on 14–15).
        LogUtils.loge(TAG, "[KeyboardUtil.hideSoftInputMethod]");
        myActivity
                .getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        String methodName = null;
        if(Build.VERSION.SDK_INT >= 16){
            methodName = "setShowSoftInputOnFocus";
        } else if (Build.VERSION.SDK_INT >= 14) {
            methodName = "setSoftInputShownOnFocus";
        }
        // Below API 14, or when the method lookup fails, the field gets input type TYPE_NULL
        // instead, which also replaces its original input type.
        if (methodName == null) {
            ed.setInputType(InputType.TYPE_NULL);
        } else {
            Method setShowSoftInputOnFocus;
            try {
                setShowSoftInputOnFocus = EditText.class.getMethod(methodName,
                        boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(ed, false);
            } catch (NoSuchMethodException e) {
                ed.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                // Other reflection failures are only printed, and the field is left as it was.
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }
    }

}
