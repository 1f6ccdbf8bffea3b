/*
 * Confirm dialog with an OK button, an optional cancel button and a message. setMessage and
 * setButtonNOVisibility only store values, and onCreate inflates the layout and applies them, so
 * both must be called before the dialog is first shown. Both buttons report to one listener.
 */
package com.galtenex.plus.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galtenex.plus.R;

//自定义dialog
public class CustomAlertDialog extends Dialog {
	private OnDialogClickListener onDialogClickListener;
	TextView buttonOK;
	TextView buttonNO;
	TextView tv_message;
	Context mContext;
	int buttonNOVisibility=View.VISIBLE;
	String message;
	View centerline_view;


	public CustomAlertDialog(Context context) {
		super(context);
		mContext=context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.is_alertdialog_custom);
		setTitle(mContext.getResources().getString(R.string.Message));
		buttonOK = (TextView) findViewById(R.id.tv_comfirm);
		buttonNO = (TextView) findViewById(R.id.tv_cancel);
		tv_message = (TextView) findViewById(R.id.tv_message);
		centerline_view=(View)findViewById(R.id.centerline_view);

		tv_message.setText(message);

		initListener();
		buttonNO.setVisibility(buttonNOVisibility);
		// The divider line follows the cancel button's visibility, so no separator is left behind
		// when the button is hidden.
		centerline_view.setVisibility(buttonNOVisibility);
	}

	private void initListener() {
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a tap neither dismisses the dialog nor reports anything.
				if (onDialogClickListener != null) {
					// OK dismisses before it notifies, while cancel notifies first and then
					// dismisses.
					dismiss();
					onDialogClickListener.onSureClickListener();
				}
			}
		});

		buttonNO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDialogClickListener != null) {
					onDialogClickListener.onCancelClickListener();
					dismiss();
				}
			}
		});
	}

	public void setOnDialogClickListener(
			OnDialogClickListener onDialogClickListener) {
		this.onDialogClickListener = onDialogClickListener;
	}

	public void setButtonNOVisibility(int v){
		buttonNOVisibility=v;
	}

	public void setMessage(String message){
		this.message=message;
	}

	public String getMessage(){
		return message;
	}


	public interface OnDialogClickListener {
		void onSureClickListener();

		void onCancelClickListener();
	}
}
