package com.galtenex.plus.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The from/to account and amount fields of the transaction input screen: a TokenClearEditText
 * whose clear button comes from the layout (drawableRight).
 */
public class TransactionInputTokenClearEditText extends TokenClearEditText {

    public TransactionInputTokenClearEditText(Context context) {
        super(context);
    }

    public TransactionInputTokenClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransactionInputTokenClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
