package com.beltabex.QRMasterBTSDK.view;

import android.support.annotation.StringRes;

/**
 * View that supports showing error messages.
 */
public interface ErrorMsgView {

  /**
   * Show error message in view.
   *
   * @param errorMsg Error message that will be presented.
   */
  void showError(final String errorMsg);


  /**
   * Show error message in view.
   *
   * @param errorStrRes Error message string resource id that will be presented.
   */
  void showError(@StringRes int errorStrRes);
}
