package com.galtenex.plus.zxing.client.android.camera.open;

/**
 * Represents the physical camera facing back or front.
 */
public enum CameraFacing {
  /**
   * The order fixes ordinal(): BACK is 0 and FRONT is 1.
   */
  BACK,
  FRONT
}
