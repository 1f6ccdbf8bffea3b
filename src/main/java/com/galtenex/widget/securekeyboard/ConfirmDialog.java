/*
 * Shows a centered two-button confirm dialog that fills the screen, with a title and button labels
 * given at construction. Labels come either as string resource ids, which the constructor resolves
 * right away, or as plain strings. The views are inflated and wired in init, which onCreate calls,
 * so getTvConfirm, getTvCancel and getView return null until the dialog is first created. Both
 * buttons share one click handler that forwards to the listener set with setClicklistener, which
 * must be set before any click or the call fails with a null pointer.
 */
package com.galtenex.widget.securekeyboard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtenex.securekeyboard.R;

import app.strings.NativeHelper;

public class ConfirmDialog extends Dialog {
	/**
	 * confirm
	 */
	private TextView tvConfirm;

	/**
	 * cancel
	 */
	private TextView tvCancel;

	private String confirmButtonText;

	private String cacelButtonText;

	private Context context;
	/**
	 * When non-null, sTitle is shown instead of title; both constructors set it from their title
	 * argument.
	 */
	private CharSequence sTitle = null;

	private String title;

	View view = null;

	private ClickListenerInterface clickListenerInterface;

	public interface ClickListenerInterface {

		public void doConfirm();

		public void doCancel();
	}

	public ConfirmDialog(Context context, CharSequence title, int confirmButtonText, int cacelButtonText) {
		super(context, R.style.MyDialog);
		this.title = NativeHelper.decode(1172);
		this.context = context;
		this.sTitle = title;
		this.confirmButtonText = context.getResources().getString(confirmButtonText);
		this.cacelButtonText = context.getResources().getString(cacelButtonText);
	}

	public ConfirmDialog(Context context, CharSequence title, String confirmButtonText, String cacelButtonText) {
		super(context, R.style.MyDialog);
		this.title = "";
		this.context = context;
		this.sTitle = title;
		this.confirmButtonText = confirmButtonText;
		this.cacelButtonText = cacelButtonText;
	}

	public View getView() {
		return view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public TextView getTvConfirm() {
		return tvConfirm;
	}

	public TextView getTvCancel() {
		return tvCancel;
	}

	public void init() {
		view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
		setContentView(view);

		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		tvConfirm = (TextView) view.findViewById(R.id.confirm);
		tvCancel = (TextView) view.findViewById(R.id.cancel);

		if (sTitle != null) {
			tvTitle.setText(sTitle);
		} else {
			tvTitle.setText(title);
		}

		tvConfirm.setText(confirmButtonText);
		tvCancel.setText(cacelButtonText);

		tvConfirm.setOnClickListener(new clickListener());
		tvCancel.setOnClickListener(new clickListener());
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		DisplayMetrics d = context.getResources().getDisplayMetrics();

		layoutParams.gravity = Gravity.CENTER;
		// Sizing the window to the display's full pixel width and height makes the dialog cover
		// the screen, and the transparent background leaves only the inflated layout visible.
		layoutParams.width = d.widthPixels;
		layoutParams.height = d.heightPixels;
		dialogWindow.setAttributes(layoutParams);
		dialogWindow.setBackgroundDrawableResource(R.drawable.TRANSPARENT);
	}

	public void setClicklistener(ClickListenerInterface clickListenerInterface) {
		this.clickListenerInterface = clickListenerInterface;
	}

	private class clickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Dispatches by view id, so a click from any view other than confirm or cancel does
			// nothing.
			int id = v.getId();
			if (id == R.id.confirm) {
				clickListenerInterface.doConfirm();
			} else if (id == R.id.cancel) {
				clickListenerInterface.doCancel();
			}
		}
	}

}
