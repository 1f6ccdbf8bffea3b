/*
 * Implemented by an activity to receive FaceErrorMessage's user-confirmed dialog callback.
 */
package com.galtenex.plus.module.activity.face;

public interface ResetFace {
	void onConfirm();
}
