/*
 * Runs fingerprint login commands against the APPLoginFunction from
 * FingerprintFunctionImpl.getInstance. Each result goes to an IFunctionView through a main-looper
 * Handler, so onFunctionResult runs on the main thread whatever thread a callback arrives on.
 * doFunction first checks the hardware keystore and fingerprint enrollment, and stops with a
 * posted error if either fails. It then switches on the command: enable and reset-password both
 * call enableCallBack, login calls loginCallBack, and disable and the registration check get their
 * answer synchronously. The caller's PresenterBean is stored in a field and returned with the
 * result, carrying an error message or the APPLoginResponBean.
 */
package com.galtenex.plus.module.finger.presenter.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galtenex.plus.config.FunctionConstants;
import com.galtenex.plus.R;
import com.galtenex.plus.module.finger.CallBackResult;
import com.galtenex.plus.module.finger.FingerprintFunctionImpl;
import com.galtenex.plus.module.finger.apploginmodule.APPLoginErrorCode;
import com.galtenex.plus.module.finger.apploginmodule.APPLoginFunction;
import com.galtenex.plus.module.finger.apploginmodule.APPLoginResponBean;
import com.galtenex.plus.module.finger.presenter.IFunctionPresenter;
import com.galtenex.plus.module.finger.presenter.IFunctionView;
import com.galtenex.plus.module.finger.presenter.PresenterBean;
import com.galtenex.plus.module.finger.presenter.PresenterErrorCode;
import com.galtenex.plus.utils.TokenPlusLogUtils;
import com.galtenex.plus.utils.ToolUtils;

import java.util.concurrent.CountDownLatch;

import app.strings.NativeHelper;

public class IFingerPrintPresenterCompl implements IFunctionPresenter {
    public static final String TAG = IFingerPrintPresenterCompl.class.getSimpleName();
    IFunctionView iFunctionView;
    Handler handler;
    Context mContext;

    APPLoginFunction fingerPrintFunction;
    /**
     * Replaced by each doFunction call; runnables that read it through
     * IFingerPrintPresenterCompl.this see whichever bean is current when they run.
     */
    PresenterBean presenterBean;
    /**
     * Shared by all commands. Callbacks copy it before posting; other runnables read it when they
     * run, not when posted, so a later command can change the code that such a post delivers.
     */
    int doFunctionResultCode;
    CountDownLatch latch;
    String user_app;

    Activity mActivity;

    boolean noCustom = false;

    /**
     * The handler and the function instance are fixed here; only presenterBean and
     * doFunctionResultCode change from call to call.
     */
    public IFingerPrintPresenterCompl(IFunctionView iFunctionView, Context context,
                                      Activity mActivity) throws Exception {
        this.iFunctionView = iFunctionView;
        mContext = context;
        this.mActivity = mActivity;
        handler = new Handler(Looper.getMainLooper());
        fingerPrintFunction = FingerprintFunctionImpl.getInstance(mContext);
        // Placeholder until the first doFunction replaces it.
        presenterBean = new PresenterBean();
    }

    @Override
    public void doFunction(int command, final PresenterBean presenterBean) {
        try {
            // Stored before anything that can throw, so the catch below and the field-reading
            // runnables use the same bean as the parameter.
            this.presenterBean = presenterBean;

            //檢查硬體KeyStore及指紋註冊
            boolean success = ToolUtils.checkHardwarKeyStore(mContext);
            boolean enroll = ToolUtils.checkHasEnrollFingerprint(mContext);
            // A missing hardware keystore or no enrolled fingerprint ends the call with
            // NOT_SUPPORTED_FINGERPRINT and a localized message, and the command is not run.
            if (!success || !enroll) {
                String resultMsg = mContext.getResources().getString(R.string.not_supported_fingerprint);
                this.presenterBean.setResponse(resultMsg);
                doFunctionResultCode = PresenterErrorCode.NOT_SUPPORTED_FINGERPRINT;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        iFunctionView.onFunctionResult(IFingerPrintPresenterCompl.this.presenterBean, doFunctionResultCode);
                    }
                });
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message may be null, and the response is then set to null.
            presenterBean.setResponse(e.getMessage());
            doFunctionResultCode = PresenterErrorCode.OTHER_ERROR;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    iFunctionView.onFunctionResult(IFingerPrintPresenterCompl.this.presenterBean, doFunctionResultCode);
                }
            });
            return;
        }
        // A command that matches no case posts nothing, so the view receives no result for it.
        switch (command) {
            //啟用指紋登入
            case FunctionConstants.FINGERPRINT_LOCAL_INITIALIZE_ACTION:
                try {
                    // The outcome arrives later through CallBackResult; any code other than
                    // YESSAFE_SUCCESS maps to the initialize error code.
                    fingerPrintFunction.enableCallBack(presenterBean.getFingerprintBean(), new CallBackResult() {
                        @Override
                        public void returAPPLoginResponBean(int code, APPLoginResponBean appLoginResponBean) {
                            // Success depends on the code alone; appLoginResponBean is stored
                            // whatever the code, so on failure the view can still read its error
                            // fields.
                            if (code == APPLoginErrorCode.YESSAFE_SUCCESS) {
                                doFunctionResultCode = FunctionConstants.FINGERPRINT_LOCAL_INITIALIZE_SUCCESSFUL;
                            } else {
                                doFunctionResultCode = FunctionConstants.FINGERPRINT_LOCAL_INITIALIZE_ERROR;
                            }
                            final int resultCode = doFunctionResultCode;
                            // Written to the parameter bean captured by the callback, which is the
                            // same object the view receives in the post below.
                            presenterBean.setAppLoginResponBean(appLoginResponBean);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    iFunctionView.onFunctionResult(presenterBean, resultCode);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only a synchronous exception from enableCallBack lands here; it is reported
                    // as OTHER_ERROR with the exception message.
                    presenterBean.setResponse(e.getMessage());
                    doFunctionResultCode = PresenterErrorCode.OTHER_ERROR;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            iFunctionView.onFunctionResult(IFingerPrintPresenterCompl.this.presenterBean, doFunctionResultCode);
                        }
                    });
                }
                break;
            //指紋登入認證
            case FunctionConstants.FINGERPRINT_LOCAL_LOGIN_ACTION:
                try {
                    // Logs a debug line fetched from NativeHelper before login starts.
                    TokenPlusLogUtils.debugLine(NativeHelper.getString(762));
                    // Same flow as enabling, but success and failure map to the login result
                    // codes.
                    fingerPrintFunction.loginCallBack(presenterBean.getFingerprintBean(), new CallBackResult() {
                        @Override
                        public void returAPPLoginResponBean(int code, APPLoginResponBean appLoginResponBean) {
                            if (code == APPLoginErrorCode.YESSAFE_SUCCESS) {
                                doFunctionResultCode = FunctionConstants.FINGERPRINT_LOCAL_LOGIN_SUCCESSFUL;
                            } else {
                                doFunctionResultCode = FunctionConstants.FINGERPRINT_LOCAL_LOGIN_ERROR;
                            }
                            final int resultCode = doFunctionResultCode;
                            presenterBean.setAppLoginResponBean(appLoginResponBean);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    iFunctionView.onFunctionResult(presenterBean, resultCode);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    presenterBean.setResponse(e.getMessage());
                    doFunctionResultCode = PresenterErrorCode.OTHER_ERROR;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            iFunctionView.onFunctionResult(IFingerPrintPresenterCompl.this.presenterBean, doFunctionResultCode);
                        }
                    });
                }
                break;
            //刪除指紋登入註冊
            case FunctionConstants.FINGERPRINT_LOCAL_DISABLE_ACTION:
                try {
                    // disable reports synchronously: 0 (YESSAFE_SUCCESS) posts DISABLE_SUCCESSFUL,
                    // and any other value, such as -1, posts DISABLE_ERROR.
                    int result = fingerPrintFunction.disable();
                    if (result == APPLoginErrorCode.YESSAFE_SUCCESS) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The code is assigned inside the runnable, on the main thread
                                // when it runs; the bean's response is left as the caller set it.
                                doFunctionResultCode = FunctionConstants.FINGERPRINT_LOCAL_DISABLE_SUCCESSFUL;
                                iFunctionView.onFunctionResult(IFingerPrintPresenterCompl.this.presenterBean, doFunctionResultCode);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                doFunctionResultCode = FunctionConstants.FINGERPRINT_LOCAL_DISABLE_ERROR;
                                iFunctionView.onFunctionResult(IFingerPrintPresenterCompl.this.presenterBean, doFunctionResultCode);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Sets the response right away, but assigns the OTHER_ERROR code only when the
                    // post runs.
                    presenterBean.setResponse(e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            doFunctionResultCode = PresenterErrorCode.OTHER_ERROR;
                            iFunctionView.onFunctionResult(IFingerPrintPresenterCompl.this.presenterBean, doFunctionResultCode);
                        }
                    });
                }
                break;
            //檢查指紋登入註冊狀態
            case FunctionConstants.FINGERPRINT_LOCAL_ISEXIST_ACTION:
                // hasLoginMethod is called outside any try, so an exception from it leaves
                // doFunction and nothing is posted.
                if (fingerPrintFunction.hasLoginMethod()) {
                    doFunctionResultCode = FunctionConstants.FINGERPRINT_LOCAL_ISEXIST;

                } else {
                    doFunctionResultCode = FunctionConstants.FINGERPRINT_LOCAL_NON_EXISTENT;
                }
                // The bean is returned unchanged; only the code tells whether a registration
                // exists.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        iFunctionView.onFunctionResult(IFingerPrintPresenterCompl.this.presenterBean, doFunctionResultCode);
                    }
                });
                break;
            case FunctionConstants.FINGERPRINT_LOCAL_RESETPASSWORD_ACTION:
                try {
                    // Resetting the password reuses enableCallBack with the same bean. Only the
                    // result codes differ from enabling, which lets the view tell the two flows
                    // apart.
                    fingerPrintFunction.enableCallBack(presenterBean.getFingerprintBean(), new CallBackResult() {
                        @Override
                        public void returAPPLoginResponBean(int code, APPLoginResponBean appLoginResponBean) {
                            if (code == APPLoginErrorCode.YESSAFE_SUCCESS) {
                                doFunctionResultCode = FunctionConstants.FINGERPRINT_LOCAL_RESETPASSWORD_SUCCESSFUL;
                            } else {
                                doFunctionResultCode = FunctionConstants.FINGERPRINT_LOCAL_RESETPASSWORD_ERROR;
                            }
                            final int resultCode = doFunctionResultCode;
                            // As in the other callbacks, the result bean is set before posting, so
                            // the view sees it when the post runs.
                            presenterBean.setAppLoginResponBean(appLoginResponBean);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    iFunctionView.onFunctionResult(presenterBean, resultCode);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    presenterBean.setResponse(e.getMessage());
                    // A synchronous exception here posts RESETPASSWORD_OTHERERROR rather than the
                    // PresenterErrorCode.OTHER_ERROR used by the other commands.
                    doFunctionResultCode = FunctionConstants.FINGERPRINT_LOCAL_RESETPASSWORD_OTHERERROR;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            iFunctionView.onFunctionResult(IFingerPrintPresenterCompl.this.presenterBean, doFunctionResultCode);
                        }
                    });
                }
                break;
        }
    }
}
