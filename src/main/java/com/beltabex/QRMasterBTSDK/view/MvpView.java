/*
 * Declares no methods; it serves only as a common marker type.
 */
package com.beltabex.QRMasterBTSDK.view;

public interface MvpView {

}
