package com.galtenex.scan;

import android.view.View;

/**
 * 基类的一些方法定义
 *
 */
public interface BaseActivityInterFace {

    /**
     * activity的结束方法
     */
    public void onFinish(View v);


    /**
     * activity按钮点击
     */
    public void onClick(View v);




}
