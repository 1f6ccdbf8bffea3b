/*
 * Describes one view entry from vcjson: position, size, colours, font and content.
 * parseViewEntryToViewProp fills this instance from another entry. It converts the four geometry
 * values through AndroidUtility.dip2px using the given context and version, and copies every other
 * field unchanged.
 */
package com.galtenex.plus.model.bean;

import android.content.Context;

import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

/**
 * vcjson的viewEntry中的各项参数。
 *
 */
public class ViewEntry {

    public static final String TAG = "ViewEntry";

    public int r;

    public String fontSize;

    public int type;

    public int align;

    public int b;

    public int bgB;

    public int bgColorEnable;

    public int bgG;

    public int bgR;

    public int enable;

    public int fontStyle;

    public int g;

    public String img;

    public String key;

    public int x;

    public int y;

    public int w;

    public int h;

    /**
     * Delegates to AndroidUtility.dip2px and passes the number as text. How version affects the
     * scaling is decided there.
     */
    public int dip2px(String receiveStr, Context con, double version) {
        LogUtils.loge(NativeHelper.decode(524), "[ViewEntry.dip2px]");
        return AndroidUtility.dip2px(con, receiveStr, version);
    }

    public String value;

    public ViewEntry parseViewEntryToViewProp(Context con, double version, ViewEntry view) {
        LogUtils.loge(TAG, version + "");
        // Only x, y, w and h go through dip2px. Each int is first turned into its decimal string,
        // so 12 becomes "12", because the helper takes text.
        x = dip2px(view.x + "", con, version);
        y = dip2px(view.y + "", con, version);
        w = dip2px(view.w + "", con, version);
        h = dip2px(view.h + "", con, version);
        type = view.type;
        // All remaining fields are copied as they are, strings by reference. A null view throws
        // NullPointerException at the first read.
        value = view.value;
        fontSize = view.fontSize;
        align = view.align;
        b = view.b;
        bgB = view.bgB;
        bgColorEnable = view.bgColorEnable;
        bgG = view.bgG;
        bgR = view.bgR;
        enable = view.enable;
        fontStyle = view.fontStyle;
        g = view.g;
        img = view.img;
        key = view.key;
        r = view.r;
        // Returns this, not view, so the call changes and yields the receiving entry. view is only
        // read.
        return this;
    }

}
