/*
 * Restyles a framework AlertDialog through reflection on its private fields. modify reaches the
 * dialog's internal controller through mAlert, centers the title and message views, and makes the
 * title black and multi-line. It also keeps that controller and the mButtonPositive field in
 * static state, so getButtonPositive returns the positive button of the dialog most recently
 * passed to modify.
 */
package com.galtenex.plus.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;

import app.strings.NativeHelper;

public class ModifyAlertDialogTypeface {
    private static Object alertController;
    private static Field mButtonPositive;
    public static final String TAG = "ModifyAlertDialog";

    /**
     * modify must have run first, since mButtonPositive is null until then; a failed read returns
     * null.
     */
    public static Button getButtonPositive() {
        LogUtils.loge(NativeHelper.getString(228), "[" + "ModifyAlertDialogTypeface" + "." + "getButtonPositive" + "]");
        Button positiveButton = null;
        try {
            positiveButton = (Button) mButtonPositive.get(alertController);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return positiveButton;
    }

    /**
     * The dialog must be an AlertDialog. Every field lookup runs before any styling, so a missing
     * field or access failure is printed and leaves the dialog unchanged, and null title or
     * message views are skipped.
     */
    public static void modify(Dialog dialog) {
        LogUtils.loge(TAG, "[ModifyAlertDialogTypeface.modify]");
        try {
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            //获得mAlert变量的实例
            alertController = mAlert.get(dialog);

            //修改标题文本居中，颜色改为黑色
            Field mTitleView = alertController.getClass().getDeclaredField("mTitleView");
            mTitleView.setAccessible(true);
            TextView mTitle = (TextView) mTitleView.get(alertController);

            //修改内容文本居中
            Field mMessageView = alertController.getClass().getDeclaredField("mMessageView");
            mMessageView.setAccessible(true);
            TextView mMessage = (TextView) mMessageView.get(alertController);

            mButtonPositive = alertController.getClass().getDeclaredField("mButtonPositive");
            mButtonPositive.setAccessible(true);
            if (mTitle != null) {
                mTitle.setGravity(Gravity.CENTER); //居中
                mTitle.setTextColor(dialog.getContext().getResources().getColor(android.R.color.black)); //黑色
                mTitle.setSingleLine(false); //多行显示
            }
            if (mMessage != null) {
                mMessage.setGravity(Gravity.CENTER); //居中
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
