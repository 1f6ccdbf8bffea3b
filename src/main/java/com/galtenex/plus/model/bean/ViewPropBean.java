/*
 * Builds the display properties of one vcjson vProp element from either a JSONItem or a
 * CompanyBean. Both overloads scale x, y, w and h through AndroidUtility.dip2px. They parse hex
 * colour text into int colours and replace the title only when the item supplies one. Only the
 * JSONItem version lowers the font size by one. Each overload fills this instance and returns it.
 */
package com.galtenex.plus.model.bean;

import android.content.Context;
import android.graphics.Color;

import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.calnoro.bean.CompanyBean;
import com.galtenex.calnoro.bean.JSONItem;
import com.galtenex.calnoro.utils.StringUtils;

import app.strings.NativeHelper;

/**
 * vcjson的vProp中的各项元素。
 *
 */
public class ViewPropBean {

    public static final String TAG = "ViewPropBean";

    public String type;

    public int x;

    public int y;

    public String fontsize;

    public int w;

    public int h;

    public int dip2px(String receiveStr, Context con, double version) {
        LogUtils.loge(NativeHelper.decode(267), "[ViewPropBean.dip2px]");
        return AndroidUtility.dip2px(con, receiveStr, version);
    }


    public int color;

    public String template;

    public int fontColor;

    public String title;

    public String values;

    public ViewPropBean parseJSONItemToViewProp(Context con, double version,
                                                JSONItem item) {
        type = item.getType();
        x = dip2px(item.getX(), con, version);
        y = dip2px(item.getY(), con, version);
        w = dip2px(item.getW(), con, version);
        h = dip2px(item.getH(), con, version);
        values = item.getValue();
        fontsize = item.getFontSize();
        // Only a non-empty size is adjusted. "14" becomes 13.0 and is stored back as the string
        // "13.0". A non-numeric size throws NumberFormatException, while null or "" passes through
        // unchanged.
        if (fontsize != null && !"".equals(fontsize)) {
            double fontFloat = Double.parseDouble(fontsize) - 1;
            fontsize = fontFloat + "";
        }
        template = item.getTemplate();
        // Every # is removed and a single one is added in front, so "#ff8800" and "ff8800" both
        // become "#ff8800". Color.parseColor throws IllegalArgumentException on text it cannot
        // read. When the source is empty, fontColor keeps its previous value, which is 0 on a new
        // bean.
        if (!StringUtils.isEmpty(item.getFontColor())) {
            fontColor = Color.parseColor("#"
                    + item.getFontColor().replaceAll("#", ""));
        }
        if (!StringUtils.isEmpty(item.getColor())) {
            color = Color.parseColor("#"
                    + item.getColor().replaceAll("#", ""));

        }
        // title is replaced only by a non-empty value, so a reused bean keeps its earlier title
        // when the item has none.
        if (!StringUtils.isEmpty(item.getTitle())) {
            title = item.getTitle();
        }

        return this;
    }

    public ViewPropBean parseJSONItemToViewProp(Context con, double version,
                                                CompanyBean item) {
        type = item.getType();
        x = dip2px(item.getX(), con, version);
        y = dip2px(item.getY(), con, version);
        w = dip2px(item.getW(), con, version);
        h = dip2px(item.getH(), con, version);
        values = item.getValue();
        // Unlike the JSONItem overload, the font size is copied as given, with no minus-one
        // adjustment.
        fontsize = item.getFontsize();
        template = item.getTemplate();
        if (!StringUtils.isEmpty(item.getTitle())) {
            title = item.getTitle();
        }
        if (!StringUtils.isEmpty(item.getFontColor())) {
            fontColor = Color.parseColor("#"
                    + item.getFontColor().replaceAll("#", ""));

        }
        // As above, an empty colour leaves color at its previous value, and unreadable text makes
        // Color.parseColor throw.
        if (!StringUtils.isEmpty(item.getColor())) {
            color = Color.parseColor("#"
                    + item.getColor().replaceAll("#", ""));

        }
        return this;
    }
}
