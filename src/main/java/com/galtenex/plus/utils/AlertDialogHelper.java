/*
 * Shows modal one-button alert dialogs built from plain strings, string resource ids, or an
 * AppException that supplies its own title and message. Most overloads funnel into the
 * four-argument showAlertDialog with a String message. That method builds a non-cancelable dialog
 * with a single OK button and keeps it in a static field so cancelCurrentAlertDialog can close it
 * later. When no click listener is given, OK simply dismisses the dialog. The item-list dialog is
 * built separately and is not kept.
 */
package com.galtenex.plus.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogHelper {

    /**
     * Lets an error object supply its own title and message text, both resolved with the Context
     * that the helper methods pass in.
     */
    public static interface AppException {
        String getLocalizedTitle(Context context);

        String getLocalizedMessage(Context context);
    }

    /**
     * Holds the last dialog shown by either four-argument showAlertDialog and is shared by all
     * callers, so each new dialog replaces the reference and only that newest one can be cancelled
     * through cancelCurrentAlertDialog.
     */
    private static AlertDialog alertDialog;

    public static void showAlertDialogForException(Context context,
                                                   AlertDialogHelper.AppException exception) {
        showAlertDialog(context,
                exception.getLocalizedTitle(context),
                exception.getLocalizedMessage(context), null);
    }

    public static void showAlertDialogForExceptionWithDelegate(Context context,
                                                               AlertDialogHelper.AppException exception,
                                                               DialogInterface.OnClickListener clickListener) {
        showAlertDialog(context,
                exception.getLocalizedTitle(context),
                exception.getLocalizedMessage(context), clickListener);
    }

    /**
     * Uses the caller's title instead of the exception's own title; only the message comes from
     * the exception.
     */
    public static void showAlertDialogForException(Context context, String title,
                                                   AlertDialogHelper.AppException exception) {
        showAlertDialog(context, title,
                exception.getLocalizedMessage(context), null);
    }

    public static void showAlertDialogForExceptionWithDelegate(Context context, String title,
                                                               AlertDialogHelper.AppException exception, DialogInterface.OnClickListener clickListener) {
        showAlertDialog(context, title,
                exception.getLocalizedMessage(context), clickListener);
    }

    /**
     * Passes a null title, so the dialog shows just the message and the OK button.
     */
    public static void showAlertDialogForInfomation(Context context, String msg) {
        showAlertDialog(context, null, msg, null);
    }

    public static void showAlertDialog(Context context, String title,
                                       String msg) {
        showAlertDialog(context, title, msg, null);
    }

    /**
     * Both ids are turned into text here, so they must be valid string resources;
     * Context.getString throws Resources.NotFoundException otherwise.
     */
    public static void showAlertDialog(Context context, int title,
                                       int msg) {
        showAlertDialog(context, context.getString(title),
                context.getString(msg), null);
    }

    public static void showAlertDialog(Context context, String title,
                                       String msg, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null title or message is left out of the builder instead of being shown as empty text.
        if (title != null) {
            builder.setTitle(title);
        }
        if (msg != null) {
            builder.setMessage(msg);
        }
        // The back key and taps outside don't close the dialog, so the neutral OK button is the
        // only way out apart from cancelCurrentAlertDialog.
        builder.setCancelable(false);
        builder.setNeutralButton(
                android.R.string.ok,
                clickListener == null ? new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                } : clickListener);
        alertDialog = builder.show();

    }

    public static void showAlertDialog(Context context, String title, int msg,
                                       DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        // Resource ids are positive, so zero or a negative value means no message is set.
        if (msg > 0) {
            builder.setMessage(msg);
        }
        builder.setCancelable(false);
        builder.setNeutralButton(
                android.R.string.ok,
                clickListener == null ? new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                } : clickListener);
        alertDialog = builder.show();
    }

    public static void showAlertDialogWithItems(Context context, String title,
                                                String[] items, DialogInterface.OnClickListener listener) {
        // A tap reports the chosen item's index as the listener's which argument; this dialog
        // stays cancelable and is not stored, so cancelCurrentAlertDialog cannot close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setItems(items, listener);
        builder.show();
    }

    /**
     * 取消当前显示的alertDialog
     */
    public static void cancelCurrentAlertDialog() {
        // Cancels only while the stored dialog is still showing; cancel(), unlike dismiss(), also
        // fires any cancel listener.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }
    }

}
