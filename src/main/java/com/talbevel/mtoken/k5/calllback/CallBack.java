package com.talbevel.mtoken.k5.calllback;

/**
 * Told by the GATT drive when the link to the key is up.
 */
public interface CallBack {
    void success();
}
