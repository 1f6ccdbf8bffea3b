package com.talbevel.mtoken.k5.calllback;

/**
 * A CallBack that is also told when the link to the key drops.
 */
public interface ConnectedCallBack extends CallBack {
    void disconnect();
}
