/*
 * Holds shared string constants for the push messaging code: a sender id, a log tag, two
 * unsupported-state markers and the extra key "message".
 */
package com.galtenex.plus.utils.gcm;

public class GCMCommonUtilities {

	// Google project id
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Tag used on log messages.
	 */
	public static final String TAG = "GCMCommonUtilities";

	public static final String NONSUPPORT_GCM = "NONSUPPORT_GCM";

	public static final String NONSUPPORT_GCM_BROADCAST = "NONSUPPORT_GCM_BROADCAST";

	public static final String EXTRA_MESSAGE = "message";

}
