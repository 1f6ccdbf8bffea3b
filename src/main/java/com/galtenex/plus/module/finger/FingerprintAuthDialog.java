/*
 * Shows a fingerprint prompt as a retained DialogFragment and hands scanning to a
 * FingerprintUiHelper built in onCreateView with the current callback and sourceString, so
 * setFingerCallback and setCryptoObject must be called before the dialog is shown. Listening
 * starts in onResume while the stage is FINGERPRINT and stops in onPause, onDestroyView and
 * goToBackup. The cancel button dismisses the dialog and reports onCancel; the second button, or a
 * device without usable fingerprint authentication, moves the stage to PASSWORD.
 */
package com.galtenex.plus.module.finger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.fingerprint.FingerprintManager.CryptoObject;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenex.plus.R;

import app.strings.NativeHelper;

public class FingerprintAuthDialog extends DialogFragment implements
        TextView.OnEditorActionListener {

    private Button mCancelButton;
    private Button mSecondDialogButton;
    private View mFingerprintContent;
    /**
     * Only goToBackup and setStage change it; onResume and the second button read it.
     */
    private Stage mStage = Stage.FINGERPRINT;
    private CryptoObject mCryptoObject;
    private FingerprintUiHelper mFingerprintUiHelper;
    private InputMethodManager mInputMethodManager;
    private SharedPreferences mSharedPreferences;
    private FingerCallback mFingerCallback;
    /**
     * Handed to FingerprintUiHelper along with the callback; its text comes from
     * NativeHelper.getString(16).
     */
    public String sourceString =NativeHelper.getString(16);
    private Context mContext;


    public FingerCallback getFingerCallback() {
        return mFingerCallback;
    }

    public void setFingerCallback(FingerCallback fingerCallback) {
        this.mFingerCallback = fingerCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        // Keeps this instance across configuration changes, so the callback and crypto object,
        // held only in fields, survive a rotation.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Exceptions from the helper are printed so view teardown still completes.
            mFingerprintUiHelper.stopListening();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.axb_fido_fingerprint_dialog_container,
                container, false);

        mCancelButton = (Button) view.findViewById(R.id.axb_fido_cancel_button);
        // Dismisses, then reports onCancel; mFingerCallback must be set by the time the button is
        // pressed.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mFingerCallback.onCancel();
            }
        });
        mSecondDialogButton = (Button) view.findViewById(R.id.second_dialog_button);
        mSecondDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only in the FINGERPRINT stage, so presses after the switch to PASSWORD do
                // nothing.
                if(mStage == Stage.FINGERPRINT) {
                    goToBackup();
                }
            }
        });
        mFingerprintContent = view.findViewById(R.id.axb_fido_fingerprint_container);

        // The helper keeps the callback passed now; a callback set after this point does not reach
        // it.
        mFingerprintUiHelper = new FingerprintUiHelper(
                mContext.getSystemService(FingerprintManager.class),
                (ImageView) view.findViewById(R.id.axb_fido_fingerprint_icon),
                (TextView) view.findViewById(R.id.axb_fido_fingerprint_status),mFingerCallback,sourceString);

        // Sets the FINGERPRINT labels before the availability check may switch the stage.
        updateStage();

        // If fingerprint authentication is not available, switch immediately to the backup
        // (password) screen.
        if (!mFingerprintUiHelper.isFingerprintAuthAvailable()) {
            goToBackup();
        }
        // Touches outside the dialog do not close it, so it ends through its buttons or the
        // callback paths.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mCryptoObject is still null if setCryptoObject was never called; start failures are
        // printed, not thrown.
        if (mStage == Stage.FINGERPRINT) {
            try {
                mFingerprintUiHelper.startListening(mCryptoObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor while the dialog is hidden; onResume starts it again for the
        // FINGERPRINT stage.
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mContext = activity;
        mInputMethodManager = mActivity.getSystemService(InputMethodManager.class);
        mSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    public void setCryptoObject(CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    /**
     * updateStage and onResume act on FINGERPRINT only; goToBackup sets PASSWORD.
     */
    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    private Activity mActivity;

    /**
     * Switches to backup (password) stage. This either can happen when fingerprint is not
     * available or the user chooses to use the password authentication method by pressing the
     * button.
     */
    private void goToBackup() {
        mStage = Stage.PASSWORD;
        mFingerprintUiHelper.stopListening();
    }

    /**
     * Only FINGERPRINT sets texts and visibility; other stages leave the views unchanged.
     */
    private void updateStage() {
        switch (mStage) {
            case FINGERPRINT:
                mCancelButton.setText(getResources().getString(R.string.isprint_finger_cancel));
                mSecondDialogButton.setText("use password");
                mFingerprintContent.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Returning false leaves editor actions to their default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
