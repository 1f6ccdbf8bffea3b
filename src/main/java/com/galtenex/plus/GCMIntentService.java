/*
 * Declares only a log tag string; the class has no methods.
 */
package com.galtenex.plus;

public class GCMIntentService {

    public static final String TAG = "GCMIntentService";
}
