/*
 * Drives one Bluetooth LE door-lock open attempt: setKeyData loads the key, and tryOpenDoor,
 * restartOpen, resume or a tap on the bound status view starts a connection to the lock's MAC. The
 * connection sends the card bytes as packages and reads back a result. There are two parallel
 * paths. openWithCard updates the bound BleOpenDoorView and shows toasts, while
 * openWithCardInContext reports only to the IOpenDoorListener; displayFlag picks between them in
 * tryOpenDoor. Both paths share connectSubscription, connector and retryCount, so starting a new
 * attempt cancels the running one. setKeyData should run before any open call, and the view must
 * be attached before methods that call getView.
 */
package com.beltabex.QRMasterBTSDK.fetcher;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.beltabex.QRMasterBTSDK.Config;
import com.beltabex.QRMasterBTSDK.R;
import com.beltabex.QRMasterBTSDK.ble.BleClient;
import com.beltabex.QRMasterBTSDK.ble.config.BleCharacteristicUuidIdentify;
import com.beltabex.QRMasterBTSDK.ble.config.BleConnectConfig;
import com.beltabex.QRMasterBTSDK.ble.config.BleMacScanHandle;
import com.beltabex.QRMasterBTSDK.ble.connector.BleConnector;
import com.beltabex.QRMasterBTSDK.ble.exception.BleIdentifyFailException;
import com.beltabex.QRMasterBTSDK.ble.exception.BleNoOpenException;
import com.beltabex.QRMasterBTSDK.ble.exception.BleNotConnectException;
import com.beltabex.QRMasterBTSDK.ble.exception.BlePermissionDeniedException;
import com.beltabex.QRMasterBTSDK.ble.exception.BleSdkNoSupportException;
import com.beltabex.QRMasterBTSDK.ble.manage.BleDataTransformer;
import com.beltabex.QRMasterBTSDK.bluetooth.HexUtils;
import com.beltabex.QRMasterBTSDK.bluetooth.lock.BeltabexBleLockErrorCode;
import com.beltabex.QRMasterBTSDK.bluetooth.lock.BeltabexBleLockHostDataUtils;
import com.beltabex.QRMasterBTSDK.bluetooth.transform.OpenBleLockTransformer;
import com.beltabex.QRMasterBTSDK.fetcher.listener.IOpenDoorListener;
import com.beltabex.QRMasterBTSDK.utils.MacAddrUtils;
import com.beltabex.QRMasterBTSDK.utils.ToastUtils;
import com.beltabex.QRMasterBTSDK.view.AppContextView;
import com.beltabex.QRMasterBTSDK.view.ErrorMsgView;
import com.beltabex.QRMasterBTSDK.view.MvpView;
import com.beltabex.QRMasterBTSDK.view.ble.BleOpenDoorView;
import com.beltabex.QRMasterBTSDK.view.ble.StatusViewManager;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

class BleKeyPresenter extends BasePresenter {

	private BleOpenDoorView openDoorView;
	/**
	 * Passed into every BleConnectConfig built here; setConnectTimeout clamps negative values to
	 * 0.
	 */
	private long connectTimeout = 30 * 1000;
	/**
	 * Given to each BleDataTransformer as its timeout; setDataTimeout clamps negative values to 0.
	 */
	private long dataTimeout = 10 * 1000;
	private BleConnector connector;
	/**
	 * Gates tryOpenDoor so each arming fires one open. It starts true so the first call opens;
	 * restartOpen and resume set it again.
	 */
	private boolean pendingOpen = true;
	private byte[] cardBytes;
	private String accountSid;
	private String token;
	private String cardNo;
	private String communityNo;
	private String buildNo;
	private String floorNo;
	private String roomNo;
	private String mac;
	private int method;
	private boolean displayFlag;
	private String recordToken;
	private IOpenDoorListener openDoorListener;
	/**
	 * The running connect-and-write chain; each new attempt, abortOpen and onDetach unsubscribe it
	 * first so two chains never write at once.
	 */
	private Subscription connectSubscription;
	/**
	 * Reset to 1 at the start of each attempt and raised once per reconnect in retryWhen.
	 */
	private int retryCount;
	private Context context;

	public void setKeyData(KeyData data) {
		this.accountSid = data.accountSid;
		this.token = data.token;
		this.cardNo = data.cardNo;
		this.communityNo = data.communityNo;
		this.buildNo = data.buildNo;
		this.floorNo = data.floorNo;
		this.roomNo = data.roomNo;
		// Normalised once here; later code only checks it for emptiness before connecting.
		this.mac = MacAddrUtils.wrap2Mac(data.mac);
		// Card hex string turned into the raw bytes that are split into packages; the click
		// handler treats null or empty as no key.
		this.cardBytes = HexUtils.hexStringToHexBytes(data.cardString);
		this.method = data.method;
		this.displayFlag = data.isDisplayFlag;
		this.recordToken = data.recordToken;
	}

	public BasePresenter attachView(@NonNull BleView view) {
		super.onAttach(view);
		return this;
	}

	@Override
	public void onDetach() {
		if (connectSubscription != null && !connectSubscription.isUnsubscribed()) {
			connectSubscription.unsubscribe();
		}
		// Disconnect is gated on API 18 (JELLY_BEAN_MR2), the same level the connect chains
		// require before they assign connector.
		if (connector != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			connector.disconnect();
		}
		super.onDetach();
	}

	/**
	 * Does not start a connection. When Bluetooth is now on and the view still shows the not-open
	 * or connect-fail error, it resets to STATUS_NORMAL so the next tap can retry.
	 */
	public void retryOpenIfReady() {
		boolean isOpen = BleClient.isBluetoothOpen(((BleView) getView()).appContext());
		if (isOpen && openDoorView != null &&
				(openDoorView.getStatus() == StatusViewManager.ERROR_TYPE_BLE_NOT_OPEN ||
						openDoorView.getStatus() == StatusViewManager.ERROR_TYPE_BLE_CONNECT_FAIL)) {
			switchStatus(StatusViewManager.STATUS_NORMAL);
		}
	}

	void restartOpen(Context context) {
		pendingOpen = true;
		tryOpenDoor(context);
	}

	/**
	 * context is cast to Activity to request Bluetooth. If Bluetooth is off, pendingOpen stays
	 * true, so a later call after it is enabled opens the door. Neither branch checks cardBytes
	 * for emptiness, unlike the click handler.
	 */
	void tryOpenDoor(Context context) {
		if (displayFlag) {
			if (BleClient.isBluetoothOpen(context)) {
				if (!TextUtils.isEmpty(mac) && pendingOpen) {
					openWithCard(cardBytes);
					pendingOpen = false;
				}
			} else {
				BleClient.openBluetooth((Activity) context);
			}
		} else {
			if (BleClient.isBluetoothOpen(context)) {
				if (!TextUtils.isEmpty(mac) && pendingOpen) {
					openWithCardInContext(context, cardBytes);
					pendingOpen = false;
				}
			} else {
				BleClient.openBluetooth((Activity) context);
			}
		}
	}

	/**
	 * Cancels and disconnects, then always reports BLE_NOT_OPEN_ERROR and the matching status
	 * (with its toast) whatever the cause.
	 */
	void abortOpen(Context context) {
		if (connectSubscription != null && !connectSubscription.isUnsubscribed()) {
			connectSubscription.unsubscribe();
		}
		if (connector != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			connector.disconnect();
		}
		switchStatus(StatusViewManager.ERROR_TYPE_BLE_NOT_OPEN);
		if (openDoorListener != null) {
			openDoorListener.onOpenDoorFailure(BeltabexBleLockErrorCode.BLE_NOT_OPEN_ERROR);
		}
	}

	private void disconnectConnector() {
		if (connector != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			connector.disconnect();
		}
	}

	/**
	 * Taps are ignored while the view is in any status not listed, such as STATUS_SCANNING during
	 * a connect, unless StatusViewManager allows resending. The key is checked before the MAC.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (openDoorView.getStatus() != StatusViewManager.STATUS_NORMAL &&
					openDoorView.getStatus() != StatusViewManager.ERROR_TYPE_NO_MAC &&
					openDoorView.getStatus() != StatusViewManager.ERROR_TYPE_NO_KEY &&
					openDoorView.getStatus() != StatusViewManager.ERROR_TYPE_BLE_NOT_OPEN &&
					openDoorView.getStatus() != StatusViewManager.STATUS_SUCCESS_NORMAL &&
					!StatusViewManager.isCanResendCard(openDoorView)) {
				return;
			}
			boolean isOpen = BleClient.isBluetoothOpen(((BleView) getView()).appContext());
			if (isOpen) {
				if (cardBytes == null || cardBytes.length <= 0) {
					switchStatus(StatusViewManager.ERROR_TYPE_NO_KEY);
					return;
				}
				if (!TextUtils.isEmpty(mac)) {
					openWithCard(cardBytes);
				} else {
					switchStatus(StatusViewManager.ERROR_TYPE_NO_MAC);
				}
			} else {
				switchStatus(StatusViewManager.ERROR_TYPE_BLE_NOT_OPEN);
				BleClient.openBluetooth(((BleView) getView()).provideActivity());
			}
		}
	};

	public void bindView(BleOpenDoorView view) {
		this.openDoorView = view;
		StatusViewManager.initStatusView(this.openDoorView, clickListener);
	}

	/**
	 * Does nothing until bindView has run; the not-open status also raises a toast, so every path
	 * that sets it notifies the user.
	 */
	private void switchStatus(int status) {
		if (openDoorView == null) {
			return;
		}
		openDoorView.switchTo(status);
		if (status == StatusViewManager.ERROR_TYPE_BLE_NOT_OPEN) {
			ToastUtils.show(((BleView) getView()).appContext(), R.string.text_is_no_open_bluetooth);
		}
	}

	/**
	 * View-driven open: shows scanning, then success or failure status, and notifies the listener.
	 */
	private void openWithCard(final byte[] cardBytes) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			((BleView) getView()).showError(R.string.text_ble_not_supported);
			return;
		}
		if (connectSubscription != null && !connectSubscription.isUnsubscribed()) {
			connectSubscription.unsubscribe();
		}
		switchStatus(StatusViewManager.STATUS_SCANNING);
		retryCount = 1;
		// The chain scans for mac and identifies the lock by Config.UUID_BELTABEX. flatMap then
		// stores the connector, queues the card packages in order and returns prepareWrite, whose
		// emitted Result goes to handleResult.
		connectSubscription = BleClient.connect(((BleView) getView()).provideActivity(),
				new BleConnectConfig(connectTimeout, new BleMacScanHandle(mac),
						new BleCharacteristicUuidIdentify(Config.UUID_BELTABEX)))
				.flatMap(new Func1<BleConnector, Observable<OpenBleLockTransformer.Result>>() {
					@Override
					public Observable<OpenBleLockTransformer.Result> call(BleConnector connector) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
							return Observable.error(new BleSdkNoSupportException());
						} else {
							BleKeyPresenter.this.connector = connector;
							if (!connector.isConnected()) {
								return Observable.error(new BleNotConnectException());
							} else {
								BleDataTransformer<OpenBleLockTransformer.Result> transformer = new BleDataTransformer<>(connector,
										dataTimeout,
										new OpenBleLockTransformer());
								// The card bytes are split into packages and queued with sendData
								// before prepareWrite subscribes the write.
								final byte[][] dataPackages = BeltabexBleLockHostDataUtils
										.coverDataToDataPackages(cardBytes);
								for (byte[] pack : dataPackages) {
									transformer.sendData(pack);
								}
								return transformer.prepareWrite();
							}
						}
					}
				})
				// Reconnect up to three times after a connect or identify failure
				.retryWhen(new Func1<Observable<? extends Throwable>, Observable<BleConnector>>() {
					@Override
					public Observable<BleConnector> call(Observable<? extends Throwable> observable) {
						return observable.flatMap(new Func1<Throwable, Observable<BleConnector>>() {
							@Override
							public Observable<BleConnector> call(Throwable throwable) {
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
									return Observable.error(throwable);
								} else {
									if (throwable instanceof BleNotConnectException ||
											throwable instanceof BleIdentifyFailException) {
										// Trace: the first failure sees 1 and raises it to 2, the
										// second 2→3, the third 3→4, and the fourth finds 4 > 3
										// and ends with the error, so three reconnects follow the
										// first connect.
										if (retryCount > 3) {
											return Observable.error(throwable);
										}
										retryCount = retryCount + 1;
										if (throwable instanceof BleIdentifyFailException) {
											// Pauses 200 before reconnecting after an identify
											// failure only; this blocks the thread delivering the
											// error.
											SystemClock.sleep(200);
										}
										// Any item emitted here makes retryWhen resubscribe to the
										// upstream chain, which scans, connects and writes the
										// card again.
										return BleClient.connect(((BleView) getView()).provideActivity(),
												new BleConnectConfig(connectTimeout,
														new BleMacScanHandle(mac),
														new BleCharacteristicUuidIdentify(Config.UUID_BELTABEX)));
									} else {
										// Other errors, such as BleNoOpenException or timeouts,
										// are not retried and reach onError directly.
										return Observable.error(throwable);
									}
								}
							}
						});
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<OpenBleLockTransformer.Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// Not-open and permission-denied both show the not-open status but send
						// different codes; every other error shows open-door failure with
						// BLE_CONNECT_ERROR.
						if (e instanceof BleNoOpenException) {
							switchStatus(StatusViewManager.ERROR_TYPE_BLE_NOT_OPEN);
							if (openDoorListener != null) {
								openDoorListener.onOpenDoorFailure(BeltabexBleLockErrorCode.BLE_NOT_OPEN_ERROR);
							}
						} else if (e instanceof BlePermissionDeniedException) {
							switchStatus(StatusViewManager.ERROR_TYPE_BLE_NOT_OPEN);
							if (openDoorListener != null) {
								openDoorListener.onOpenDoorFailure(BeltabexBleLockErrorCode.BLE_PERMISSION_DENIED_ERROR);
							}
						} else {
							switchStatus(StatusViewManager.ERROR_TYPE_OPEN_DOOR_FAIL);
							if (openDoorListener != null) {
								openDoorListener.onOpenDoorFailure(BeltabexBleLockErrorCode.BLE_CONNECT_ERROR);
							}
						}
					}

					@Override
					public void onNext(OpenBleLockTransformer.Result result) {
						handleResult(result);
					}
				});
	}

	/**
	 * On success it disconnects and reports the lock's battery. On failure it keeps the
	 * connection, sends the lock's own error state to the listener and reports battery 0.
	 */
	private void handleResult(OpenBleLockTransformer.Result result) {
		if (result.isSuccess) {
			switchStatus(StatusViewManager.STATUS_SUCCESS_NORMAL);
			if (openDoorListener != null) {
				openDoorListener.onOpenDoorSuccess(((BleView) getView()).provideActivity().getString(R.string.hint_success));
			}
			disconnectConnector();
			reportRecord(result.battery, true);
		} else {
			switchStatus(StatusViewManager.ERROR_TYPE_OPEN_DOOR_FAIL);
			if (openDoorListener != null) {
				openDoorListener.onOpenDoorFailure(result.lockErrorState);
			}
			reportRecord(0, false);
		}
	}

	/**
	 * method 1 reports by card number and method 3 by recordToken; any other value reports by
	 * community, building, floor and room. Battery is sent as a decimal string.
	 */
	private void reportRecord(int battery, boolean isOpenSuccess) {
		if (method == 1) {
			RecordReporter.report(accountSid, token, this.cardNo, isOpenSuccess, String.valueOf(battery));
		} else if (method == 3) {
			RecordReporter.report(recordToken, isOpenSuccess, String.valueOf(battery));
		} else {
			RecordReporter.report(accountSid, token, communityNo, buildNo, floorNo, roomNo, isOpenSuccess, String.valueOf(battery));
		}
	}

	public void setIdle() {
		switchStatus(StatusViewManager.STATUS_NORMAL);
	}

	public interface BleView extends AppContextView, ErrorMsgView, MvpView {
		Activity provideActivity();
	}

	/**
	 * Always uses the in-context path, regardless of displayFlag, and checks neither the Bluetooth
	 * state nor pendingOpen before connecting.
	 */
	public void resume(Context context) {
		pendingOpen = true;
		this.context = context;
		if (!TextUtils.isEmpty(mac)) {
			openWithCardInContext(context, cardBytes);
		}
	}

	/**
	 * Listener-only twin of openWithCard: no status view changes, and unsupported API levels get a
	 * toast instead of showError. context must be an Activity, because it is cast for each
	 * connect.
	 */
	private void openWithCardInContext(final Context context, final byte[] cardBytes) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ToastUtils.show(context, R.string.text_ble_not_supported);
			return;
		}
		if (connectSubscription != null && !connectSubscription.isUnsubscribed()) {
			connectSubscription.unsubscribe();
		}
		retryCount = 1;
		connectSubscription = BleClient.connect((Activity) context,
				new BleConnectConfig(connectTimeout, new BleMacScanHandle(mac),
						new BleCharacteristicUuidIdentify(Config.UUID_BELTABEX)))
				.flatMap(new Func1<BleConnector, Observable<OpenBleLockTransformer.Result>>() {
					@Override
					public Observable<OpenBleLockTransformer.Result> call(BleConnector connector) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
							return Observable.error(new BleSdkNoSupportException());
						} else {
							BleKeyPresenter.this.connector = connector;
							if (!connector.isConnected()) {
								return Observable.error(new BleNotConnectException());
							} else {
								BleDataTransformer<OpenBleLockTransformer.Result> transformer = new BleDataTransformer<>(connector,
										dataTimeout,
										new OpenBleLockTransformer());
								final byte[][] dataPackages =
										BeltabexBleLockHostDataUtils.coverDataToDataPackages(cardBytes);
								for (byte[] pack : dataPackages) {
									transformer.sendData(pack);
								}
								return transformer.prepareWrite();
							}
						}
					}
				})
				// Reconnect up to three times after a connect or identify failure
				.retryWhen(new Func1<Observable<? extends Throwable>, Observable<BleConnector>>() {
					@Override
					public Observable<BleConnector> call(Observable<? extends Throwable> observable) {
						return observable.flatMap(new Func1<Throwable, Observable<BleConnector>>() {
							@Override
							public Observable<BleConnector> call(Throwable throwable) {
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
									return Observable.error(throwable);
								} else {
									if (throwable instanceof BleNotConnectException ||
											throwable instanceof BleIdentifyFailException) {
										if (retryCount > 3) {
											return Observable.error(throwable);
										}
										retryCount = retryCount + 1;
										if (throwable instanceof BleIdentifyFailException) {
											SystemClock.sleep(200);
										}
										return BleClient.connect((Activity) context,
												new BleConnectConfig(connectTimeout,
														new BleMacScanHandle(mac),
														new BleCharacteristicUuidIdentify(Config.UUID_BELTABEX)));
									} else {
										return Observable.error(throwable);
									}
								}
							}
						});
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<OpenBleLockTransformer.Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// Same error-to-code mapping as openWithCard, but only the listener is
						// told.
						if (e instanceof BleNoOpenException) {
							if (openDoorListener != null) {
								openDoorListener.onOpenDoorFailure(BeltabexBleLockErrorCode.BLE_NOT_OPEN_ERROR);
							}
						} else if (e instanceof BlePermissionDeniedException) {
							if (openDoorListener != null) {
								openDoorListener.onOpenDoorFailure(BeltabexBleLockErrorCode.BLE_PERMISSION_DENIED_ERROR);
							}
						} else {
							if (openDoorListener != null) {
								openDoorListener.onOpenDoorFailure(BeltabexBleLockErrorCode.BLE_CONNECT_ERROR);
							}
						}
					}

					@Override
					public void onNext(OpenBleLockTransformer.Result result) {
						handleResultInContext(context, result);
					}
				});
	}

	/**
	 * Unlike handleResult, failure reports result.battery rather than 0, and the success text
	 * comes from the supplied context.
	 */
	private void handleResultInContext(Context context, OpenBleLockTransformer.Result result) {
		if (result.isSuccess) {
			if (openDoorListener != null) {
				openDoorListener.onOpenDoorSuccess(context.getString(R.string.hint_success));
			}
			disconnectConnector();
			reportRecord(result.battery, true);
		} else {
			if (openDoorListener != null) {
				openDoorListener.onOpenDoorFailure(result.lockErrorState);
			}
			reportRecord(result.battery, false);
		}
	}

	public void setOpenDoorListener(IOpenDoorListener listener) {
		this.openDoorListener = listener;
	}

	long getConnectTimeout() {
		return connectTimeout;
	}

	void setConnectTimeout(long connectTimeout) {
		// For example, -5 is stored as 0 and 15000 is kept.
		this.connectTimeout = connectTimeout >= 0 ? connectTimeout : 0;
	}

	long getDataTimeout() {
		return dataTimeout;
	}

	void setDataTimeout(long dataTimeout) {
		this.dataTimeout = dataTimeout >= 0 ? dataTimeout : 0;
	}

	@Override
	public BasePresenter onAttach(@NonNull MvpView view) {
		return attachView((BleView) view);
	}

	/**
	 * Plain carrier read by setKeyData. mac and cardString are converted there, and the other
	 * fields are copied as-is.
	 */
	public static class KeyData {
		public String accountSid;
		public String token;
		public String cardNo;
		public String communityNo;
		public String buildNo;
		public String floorNo;
		public String roomNo;
		public String mac;
		public String cardString;
		public int method;
		public boolean isDisplayFlag;
		public String recordToken;
	}
}
