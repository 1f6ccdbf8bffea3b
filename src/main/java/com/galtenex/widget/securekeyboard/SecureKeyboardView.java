/*
 * Draws a KeyboardView, then paints custom images over the shift, delete and done keys, choosing
 * the pressed or normal image from static flags on SecureEditText. setContext must be called
 * before the first draw, because onDraw and its helpers load drawables through the stored context,
 * which the constructor leaves null. On done keys, drawText then redraws the label or icon over
 * the image, reading KeyboardView's private label text size by reflection.
 */
package com.galtenex.widget.securekeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.Log;

import com.galtenex.securekeyboard.R;

import java.lang.reflect.Field;
import java.util.List;

import app.strings.NativeHelper;

public class SecureKeyboardView extends KeyboardView {
	public static final String TAG = "SecureKeyboardView";

	private Context context;

	public SecureKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public void setContext(Context context) {
		Log.e(TAG, "[SecureKeyboardView.setContext]");
		this.context = context;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Log.e(TAG, "[SecureKeyboardView.onDraw]");
		super.onDraw(canvas);
		// Each key is matched on its first code only; all other keys keep the look the base class
		// drew.
		final List<Key> keys = getKeyboard().getKeys();
		for (Key key : keys) {
			// The shift key; SecureEditText.isupper selects the upper-case image.
			if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
				Drawable normalImage = context.getResources().getDrawable(R.drawable.keyboard_word_shift_layerlist);
				Drawable activeImage = context.getResources().getDrawable(R.drawable.keyboard_word_shift_layerlist_da);
				// The image starts 5 px in at the top-left and reaches 12 px right and 10 px down
				// past the key; a key at x=0 with width 100 gets horizontal bounds 5 to 112.
				normalImage.setBounds(key.x + 5, key.y + 5, (key.x + key.width + 12), (key.y + key.height + 10));
				activeImage.setBounds(key.x + 5, key.y + 5, (key.x + key.width + 12), (key.y + key.height + 10));
				if (SecureEditText.isupper)
				{
					activeImage.draw(canvas);
				} else {
					normalImage.draw(canvas);
				}
				continue;
			}
			// The delete key; SecureEditText.isClickDel selects the pressed image.
			if (key.codes[0] == Keyboard.KEYCODE_DELETE) {
				Drawable normalImage = context.getResources().getDrawable(R.drawable.kb_del_defualt);
				Drawable activeImage = context.getResources().getDrawable(R.drawable.kb_del_press);
				// Delete and done images reach 15 px past the key's right edge instead of the
				// shift key's 12.
				activeImage.setBounds(key.x + 5, key.y + 5, key.x + key.width + 15, key.y + key.height + 10);
				normalImage.setBounds(key.x + 5, key.y + 5, key.x + key.width + 15, key.y + key.height + 10);
				if (SecureEditText.isClickDel) {
					activeImage.draw(canvas);
				} else {
					normalImage.draw(canvas);
				}

				continue;
			}
			// The done key. Unlike shift and delete, its label is drawn over the image.
			if (key.codes[0] == Keyboard.KEYCODE_DONE) {
				Drawable normalImage = context.getResources().getDrawable(R.drawable.kb_done_defualt);
				Drawable activeImage = context.getResources().getDrawable(R.drawable.kb_done_press);
				activeImage.setBounds(key.x + 5, key.y + 5, (key.x + key.width + 15), (key.y + key.height + 10));
				normalImage.setBounds(key.x + 5, key.y + 5, (key.x + key.width + 15), (key.y + key.height + 10));
				if (SecureEditText.isClickDone)
				{
					activeImage.draw(canvas);
				} else {
					normalImage.draw(canvas);
				}
				drawText(canvas, key);
			}
		}

	}

	private void resetOKBtn(Key key, Canvas canvas) {
		Log.e(TAG, "[SecureKeyboardView.resetOKBtn]");
		NinePatchDrawable drawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.kb_button_p);
		drawable.setBounds(key.x, key.y, (key.x + key.width + 10), (key.y + key.height + 10));
		drawable.draw(canvas);
	}

	private void drawText(Canvas canvas, Key key) {
		Log.e(NativeHelper.decode(1450), "[SecureKeyboardView.drawText]");
		try {
			Rect bounds = new Rect();
			Paint paint = new Paint();
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);

			int labelTextSize = 0;
			// A label longer than one character on a key with a single code is drawn bold; other
			// labels use the default typeface, and both use the same size.
			if (key.label != null) {
				// Multi-character labels are drawn bold at KeyboardView's label text size
				if (key.label.toString().length() > 1 && key.codes.length < 2) {
					Field field;
					try {
						// mLabelTextSize is a private KeyboardView field; if the lookup fails,
						// labelTextSize stays 0 and the paint is given size 0.
						field = KeyboardView.class.getDeclaredField("mLabelTextSize");
						field.setAccessible(true);
						labelTextSize = (int) field.get(this);
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					paint.setTextSize(labelTextSize);
					paint.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					Field field;
					try {
						field = KeyboardView.class.getDeclaredField("mLabelTextSize");
						field.setAccessible(true);
						labelTextSize = (int) field.get(this);
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					paint.setTextSize(labelTextSize);
					paint.setTypeface(Typeface.DEFAULT);
				}
				paint.getTextBounds(key.label.toString(), 0, key.label.toString().length(), bounds);
				// The text is centered 10 px right of the key's middle, with its baseline half the
				// text height below the middle plus 10 px; a key at (0, 0) sized 100 by 60 with
				// text 20 px high draws at (60, 50).
				canvas.drawText(key.label.toString(), key.x + key.width / 2 + 10, key.y + (key.height / 2) + bounds.height() / 2 + 10, paint);
			} else if (key.icon != null) {
				// Icons are centered in the key by their intrinsic size, without the 10 px offset
				// used for labels.
				key.icon.setBounds(key.x + (key.width - key.icon.getIntrinsicWidth()) / 2, key.y + (key.height - key.icon.getIntrinsicHeight()) / 2, key.x + (key.width - key.icon.getIntrinsicWidth()) / 2 + key.icon.getIntrinsicWidth(), key.y
						+ (key.height - key.icon.getIntrinsicHeight()) / 2 + key.icon.getIntrinsicHeight());
				key.icon.draw(canvas);
			}

		} catch (Exception e) {
			// Any failure is only printed, so that key is left without its text or icon and the
			// rest of onDraw still runs.
			e.printStackTrace();
		}

	}
}
