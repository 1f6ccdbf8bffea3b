/*
 * Turns a layout JSON object into a map from each top-level key to a ViewEntry with that view's
 * position, size, colours, font, text, image and flags. The class keeps no state between calls.
 */
package com.galtenex.plus.utils;

import com.galtenex.plus.model.bean.ViewEntry;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.strings.NativeHelper;

public class InitViewMap
{
    public static final String TAG = "InitViewMap";

    public InitViewMap()
    {

    }

    /**
     * Each top-level value is read as a string and parsed again as its own JSON object. Missing
     * fields take the opt defaults, 0 for numbers and "" for strings, so a missing property never
     * drops the view. A JSONException ends the loop and returns the entries already added, so bad
     * input gives a partial or empty map, never null.
     */
    public HashMap<String, ViewEntry> initViewMap(String layout)
    {
        String affix = NativeHelper.getString(1728);
        LogUtils.loge(TAG, "[InitViewMap.initViewMap]");
        HashMap<String, ViewEntry> viewMap = new HashMap<String, ViewEntry>();
        try
        {
            JSONObject jsonobject = new JSONObject(layout);
            Iterator<String> keys = jsonobject.keys();
            while (keys.hasNext())
            {
                String jkey = keys.next();
                String jstr = jsonobject.getString(jkey);
                LogUtils.loge(TAG, affix + jstr + affix);
                JSONObject jsr = new JSONObject(jstr);
                ViewEntry cl = new ViewEntry();
                cl.align = jsr.optInt("align");
                cl.b = jsr.optInt("b");
                cl.bgB = jsr.optInt("bgB");
                cl.bgColorEnable = jsr.optInt("bgColorEnable");
                cl.bgG = jsr.optInt("bgG");
                cl.bgR = jsr.optInt("bgR");
                cl.enable = jsr.optInt("enable");
                cl.fontSize = jsr.optString("fontSize");
                cl.fontStyle = jsr.optInt("fontStyle");
                cl.g = jsr.optInt("g");
                cl.h = jsr.optInt("h");
                cl.img = jsr.optString("img");
                cl.key = jsr.optString("key");
                cl.r = jsr.optInt("r");
                cl.type = jsr.optInt("type");
                cl.value = jsr.optString("value");
                cl.w = jsr.optInt("w");
                cl.x = jsr.optInt("x");
                cl.y = jsr.optInt("y");
                viewMap.put(jkey, cl);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return viewMap;
    }
}
