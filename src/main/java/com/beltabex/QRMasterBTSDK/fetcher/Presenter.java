/*
 * Contract for attaching a presenter to an MvpView and detaching it.
 */
package com.beltabex.QRMasterBTSDK.fetcher;

import com.beltabex.QRMasterBTSDK.view.MvpView;

public interface Presenter<V extends MvpView> {

    Presenter onAttach(V view);

    void onDetach();
}
