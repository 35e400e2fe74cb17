package com.beltabex.QRMasterBTSDK.view;

import android.content.Context;

/**
 * View interface that provides access to the Android application context.
 */
public interface AppContextView {

  /**
   * Returns the context the caller uses for Android resource and service lookups.
   */
  Context appContext();

}
