/*
 * Wraps a string-keyed map in a Serializable holder so it can go wherever a Serializable value is
 * expected. Each accessor logs its call before handing back or storing the reference.
 */
package com.galtenex.plus.model.bean;

import com.galtenex.plus.utils.LogUtils;

import java.io.Serializable;
import java.util.Map;

import app.strings.NativeHelper;

public class SerializableMap implements Serializable {

    public static final String TAG = "SerializableMap";

    private Map<String, Object> map;

    public Map<String, Object> getMap() {
        LogUtils.loge(NativeHelper.decode(1860), "[SerializableMap.getMap]");
        return map;
    }

    public void setMap(Map<String, Object> map) {
        LogUtils.loge(TAG, "[SerializableMap.setMap]");
        this.map = map;
    }

}
