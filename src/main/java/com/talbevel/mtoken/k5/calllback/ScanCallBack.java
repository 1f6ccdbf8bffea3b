package com.talbevel.mtoken.k5.calllback;

/**
 * Told of each device an event scan sees: its name (may be null) and an event code.
 */
public interface ScanCallBack {
    void onReceive(String name, int event);
}
