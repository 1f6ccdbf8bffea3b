/*
 * Drives the icon and message text of a fingerprint prompt while FingerprintManager authenticates,
 * and passes outcomes to a FingerCallback. startListening begins a scan with a fresh
 * CancellationSignal, after which the framework calls the four overridden callbacks. Rejections
 * and help messages go through showError, which schedules mResetErrorTextRunnable to restore the
 * hint state. A success cancels that reset and calls onAuthenticated after a delay. stopListening
 * sets mSelfCancelled first, so an error reported after a self-cancel is only logged.
 */
package com.galtenex.plus.module.finger;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.utils.TokenPlusLogUtils;

import app.strings.NativeHelper;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * 錯誤訊息狀態重置
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * 驗證成功後回呼延遲
     */
    private static final long SUCCESS_DELAY_MILLIS = 1300;

    String TAG = NativeHelper.getString(1322);
    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final FingerCallback mCallback;
    /**
     * Null until startListening and again after stopListening; a new signal is made for each scan
     * because a cancelled one stays cancelled.
     */
    private CancellationSignal mCancellationSignal;

    /**
     * Cleared at each start and set only by stopListening; onAuthenticationError checks it to skip
     * both the UI update and the callback.
     */
    private boolean mSelfCancelled;
    String mSource = "";

    /**
     * Constructor for {@link FingerprintUiHelper}.
     */
    public FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView errorTextView, FingerCallback callback, String source) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
        // callback may be null, since every use of it checks for null; source is handed back
        // unchanged in onAuthenticated.
        mSource = source;
    }

    /**
     * 判斷指紋是否可用
     *
     * @return true if fingerprint is available, false otherwise
     */
    public boolean isFingerprintAuthAvailable() {
        // Both a sensor and at least one enrolled finger are required.
        return mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * 開始啟動指紋掃描
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Returns without creating a signal or changing the icon, so no callback follows and a
        // later stopListening does nothing.
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager
                .authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
        mIcon.setImageResource(R.drawable.axb_fido_fingerprint);
    }

    /**
     * 停止指紋監聽
     */
    public void stopListening() {
        if (mCancellationSignal != null) {
            // Set before cancel so that an error delivered because of the cancellation is
            // recognized as self-caused.
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    /**
     * 取得指紋錯誤訊息
     */
    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        TokenPlusLogUtils.d(TAG, "errMsgId=" + errMsgId + "  errString=" + errString);
        if (!mSelfCancelled) {
            showError(errString);
            if (mCallback != null)
                mCallback.onError(-10312, errMsgId, errString);
        }
    }

    /**
     * info : 指紋引導訊息
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {
        TokenPlusLogUtils.d(TAG, "helpMsgId=" + helpMsgId + "  helpString=" + helpString);
        // Shown only when helpMsgId is nonzero and the text has more than three characters, so a
        // hint such as "Dry" is only logged while "Move" is shown; help is never passed to
        // mCallback.
        if (!(helpMsgId == 0 || helpString.equals("") || helpString.length() <= 3))
            showError(helpString);

    }

    /**
     * 指紋驗證失敗
     */
    @Override
    public void onAuthenticationFailed() {
        // A rejected finger only updates the UI; mCallback is not told.
        showError(mIcon.getResources().getString(R.string.isprint_fingerprint_failed));
    }

    /**
     * 指紋驗證成功
     */
    @Override
    public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult tmpResult) {
        // Cancels any pending reset so the hint text does not replace the success message within
        // the next 1600 ms.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.axb_fido_ic_fingerprint_success);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.success_color, null));
        mErrorTextView.setText(
                mErrorTextView.getResources().getString(R.string.axb_fido_fingerprint_success));
        // The callback runs 1300 ms later, giving the success state time to show; stopListening
        // does not cancel this post.
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onAuthenticated(tmpResult, mSource);
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    /**
     * 顯示錯誤訊息
     */
    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.axb_fido_ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.warning_color, null));
        // Removing before reposting restarts the window on each error: errors at 0 and 1000 ms
        // reset the display at 2600 ms, not at 1600 ms.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * 重置指紋狀態
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(R.color.hint_color, null));
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.isprint_finger_hintmsg));
            mIcon.setImageResource(R.drawable.axb_fido_fingerprint);
        }
    };
}
