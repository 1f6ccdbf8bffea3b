/*
 * Runs a three-step state machine held in step. STEP_CURRENT connects once and logs in on a worker
 * thread. STEP_NEW stores the first entry. STEP_CONFIRM compares the second entry and changes the
 * PIN on a worker thread. Workers report through handler, which first dismisses the spinner and
 * then shows a prompt or a dialog that finishes the screen. step, oldPin and connected are written
 * by worker threads and read on the UI thread.
 */
package com.galtenex.plus.module.activity.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.widget.TokenClearEditText;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;

/**
 * PIN pad that changes the PIN of the K5 device named by the "name" extra (a device found by
 * PkiModifyPinActivity). The current PIN is checked with SOF_Login, then the new PIN is asked
 * twice and set with SOF_ChanegPassWd. A wrong current PIN shows the tries the device has left.
 */
public class PkiKeyBoardActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "PkiKeyBoardActivity";
    public static final String APP_NAME = "K5RSA";

    /**
     * Values of step: checking the current PIN, entering the new PIN, and confirming it.
     */
    private static final int STEP_CURRENT = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;

    /**
     * MSG_PROMPT updates the prompt line. MSG_ERROR and MSG_SUCCESS show a dialog that ends the
     * screen.
     */
    private static final int MSG_PROMPT = 1;
    private static final int MSG_ERROR = 2;
    private static final int MSG_SUCCESS = 3;

    Context mContext;
    private NavigationBar mNavigationBar;
    private TokenClearEditText edtext;
    private TextView yessafe_tv;
    private ProgressDialog pd;

    String name;
    /**
     * Moves to STEP_NEW only after a successful login. It returns there on a mismatch or a failed
     * change.
     */
    private int step = STEP_CURRENT;
    private String oldPin;
    private String newPin;
    /**
     * True from a successful SOF_Connect until the PIN is changed. A wrong current PIN keeps it,
     * so the next try only logs in.
     */
    private boolean connected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[PkiKeyBoardActivity.onCreate]");
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pki_keyboard);
        mContext = this;
        name = getIntent().getStringExtra("name");
        yessafe_tv = findViewById(R.id.yessafe_tv);
        edtext = findViewById(R.id.edtext);
        edtext.setImage(R.drawable.pin_del);
        // Digit keys 0 to 9; each is handled by onClick.
        int[] keys = {R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4,
                R.id.num_5, R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9};
        for (int key : keys) {
            findViewById(key).setOnClickListener(this);
        }
        setHead();
        // Done is enabled only while the PIN has at least 4 digits, as in the other PIN dialogs.
        edtext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setDoneEnabled(s.length() >= 4);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        setDoneEnabled(false);
    }

    void setHead() {
        mNavigationBar = findViewById(R.id.navigation_layout);
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNavigationBar.setBarTitle(getResources().getString(R.string.setting_pki));
        mNavigationBar.setTitleRightLayout(getResources().getString(R.string.done));
        mNavigationBar.setNavigationBarListener(new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(TAG, "[PkiKeyBoardActivity.OnNavigationButtonClick]");
                // Button 0, the left arrow, only finishes; onDestroy closes any open connection.
                if (which == 0) {
                    finish();
                } else if (which == 1 && mNavigationBar.getRightTextView().isEnabled()) {
                    onDone(edtext.getText().toString());
                }
            }
        });
    }

    private void setDoneEnabled(boolean enabled) {
        mNavigationBar.getRightTextView().setEnabled(enabled);
        mNavigationBar.getRightTextView().setTextColor(enabled ? Color.rgb(88, 13, 45) : Color.GRAY);
    }

    @Override
    public void onClick(View v) {
        // Each digit key appends its own label.
        edtext.setText(edtext.getText() + ((Button) v).getText().toString());
    }

    private void onDone(final String pin) {
        LogUtils.loge(TAG, "[PkiKeyBoardActivity.onDone]");
        // Cleared on every Done, so each step starts with an empty field and Done disabled.
        edtext.setText("");
        if (step == STEP_CURRENT) {
            // The first try says connecting; later tries, with the connection kept, say logging
            // in.
            showLoading(getResources().getString(connected ? R.string.login_pki_device : R.string.connect_pki_device));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.loge(TAG, "[PkiKeyBoardActivity.run]");
                    if (!connected) {
                        // A failed connect is also disconnected, and the error dialog closes the
                        // screen.
                        if (SOF_K5DeviceLib.SOF_Connect(name, "12345678") != 0) {
                            SOF_K5DeviceLib.SOF_Disconnect();
                            sendMsg(MSG_ERROR, getResources().getString(R.string.connection_device_failed));
                            return;
                        }
                        connected = true;
                    }
                    SOF_K5AppLib appLib = SOF_K5DeviceLib.SOF_GetInstance(APP_NAME);
                    int[] retryCount = new int[1];
                    // A null app instance is treated as a wrong PIN; retryCount then stays 0, so
                    // the prompt shows 0 tries.
                    if (appLib != null && appLib.SOF_Login(pin, retryCount) == 0) {
                        // Kept for SOF_ChanegPassWd, which needs the old PIN with the new one.
                        oldPin = pin;
                        step = STEP_NEW;
                        sendMsg(MSG_PROMPT, getResources().getString(R.string.input_new_pin));
                    } else {
                        sendMsg(MSG_PROMPT, String.format(getResources().getString(R.string.error_pin), retryCount[0]));
                    }
                }
            }).start();
        } else if (step == STEP_NEW) {
            // No device call; the entry is held until the confirmation matches.
            newPin = pin;
            step = STEP_CONFIRM;
            showPrompt(getResources().getString(R.string.confirm_pin));
        } else if (!pin.equals(newPin)) {
            step = STEP_NEW;
            showPrompt(getResources().getString(R.string.not_same_twopin));
        } else {
            showLoading(getResources().getString(R.string.loadingonlymsg));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.loge(TAG, "[PkiKeyBoardActivity.run]");
                    SOF_K5AppLib appLib = SOF_K5DeviceLib.SOF_GetInstance(APP_NAME);
                    int[] retryCount = new int[1];
                    // pin equals newPin here, since the mismatch branch above did not run.
                    if (appLib != null && appLib.SOF_ChanegPassWd(oldPin, pin, retryCount) == 0) {
                        // Disconnects on success and clears connected, so onDestroy does not
                        // disconnect again.
                        SOF_K5DeviceLib.SOF_Disconnect();
                        connected = false;
                        sendMsg(MSG_SUCCESS, getResources().getString(R.string.modify_pin_success));
                    } else {
                        // A failed change goes back to STEP_NEW and keeps oldPin, so the user
                        // re-enters the new PIN without logging in again.
                        step = STEP_NEW;
                        sendMsg(MSG_PROMPT, getResources().getString(R.string.modify_pin_fail));
                    }
                }
            }).start();
        }
    }

    private void sendMsg(int what, String text) {
        handler.sendMessage(handler.obtainMessage(what, text));
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.loge(TAG, "[PkiKeyBoardActivity.handleMessage]");
            // Every message first hides the spinner that the worker's step showed.
            dismissLoading();
            switch (msg.what) {
                case MSG_PROMPT:
                    showPrompt((String) msg.obj);
                    break;
                case MSG_ERROR:
                case MSG_SUCCESS:
                    // Both end the screen when closed: a failed connect or a changed PIN.
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.Message)
                            .setMessage((String) msg.obj)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .create();
                    // Not cancellable, so only OK closes it, and OK finishes the screen.
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
            }
        }
    };

    /**
     * Shows the next prompt; error texts (anything but the step prompts) are red.
     */
    private void showPrompt(String text) {
        // Matched by text: only the two step prompts are black, so wrong-PIN, mismatch and failure
        // texts are red.
        boolean isStepPrompt = text.equals(getResources().getString(R.string.input_new_pin))
                || text.equals(getResources().getString(R.string.confirm_pin));
        yessafe_tv.setTextColor(isStepPrompt ? Color.BLACK : Color.RED);
        yessafe_tv.setText(text);
    }

    private void showLoading(String message) {
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setTitle(null);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
        }
        pd.setMessage(message);
        pd.show();
    }

    private void dismissLoading() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.loge(TAG, "[PkiKeyBoardActivity.onDestroy]");
        super.onDestroy();
        // Leaves no device connected when the screen is closed half way.
        if (connected) {
            SOF_K5DeviceLib.SOF_Disconnect();
        }
    }
}
