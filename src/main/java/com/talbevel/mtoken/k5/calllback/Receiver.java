package com.talbevel.mtoken.k5.calllback;

import java.io.IOException;

/**
 * Takes each notification the key sends, tagged with an id for the log.
 */
public interface Receiver {
    void onReceive(byte[] data, String id) throws IOException;
}
