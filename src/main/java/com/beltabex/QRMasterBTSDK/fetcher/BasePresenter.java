/*
 * Base presenter that holds the view from onAttach until onDetach, which also unsubscribes any
 * held subscriptions; getView returns null before attach and after detach.
 */
package com.beltabex.QRMasterBTSDK.fetcher;

import android.support.annotation.NonNull;

import com.beltabex.QRMasterBTSDK.view.MvpView;

import rx.subscriptions.CompositeSubscription;

public class BasePresenter<T extends MvpView> implements Presenter<T> {

	private T view;

	private CompositeSubscription subscriptions;

	@Override
	public BasePresenter onAttach(@NonNull T mvpView) {
		view = mvpView;
		return this;
	}

	@Override
	public void onDetach() {
		if (subscriptions != null) {
			subscriptions.unsubscribe();
			subscriptions = null;
		}
		view = null;
	}

	T getView() {
		return view;
	}
}
