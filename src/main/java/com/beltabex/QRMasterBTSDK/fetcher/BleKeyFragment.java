/*
 * Shows one Bluetooth door key's details (room, validity window, logo, advertising) and hands the
 * open-door view to a BleKeyPresenter. onCreateView wires the presenter and fills the views once
 * from bleInfo, onResume asks the presenter to retry opening, and onDestroyView detaches it.
 * setBleInfo and setPresenter must therefore be called before the view is created.
 */
package com.beltabex.QRMasterBTSDK.fetcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.beltabex.QRMasterBTSDK.R;
import com.beltabex.QRMasterBTSDK.domain.pojo.BleInfo;
import com.beltabex.QRMasterBTSDK.utils.ToastUtils;
import com.beltabex.QRMasterBTSDK.view.GlideRoundTransform;
import com.beltabex.QRMasterBTSDK.view.ble.BleOpenDoorView;

public class BleKeyFragment extends Fragment
		implements View.OnClickListener, BleKeyPresenter.BleView {
	private BleOpenDoorView openDoorView;
	private ImageView logoView, commercialView;
	private TextView roomView, companyView;
	private TextView startDateView, startTimeView, endDateView, endTimeView;

	private String adLink;

	/**
	 * Created eagerly; setPresenter can replace it, but only before onCreateView, where it is
	 * attached and bound.
	 */
	private BleKeyPresenter presenter = new BleKeyPresenter();
	/**
	 * Read only by updateViews, which runs once from onCreateView, so setting it afterwards does
	 * not refresh the screen.
	 */
	private BleInfo bleInfo;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ble_key, container, false);

		openDoorView = view.findViewById(R.id.ble_open_door_view);
		logoView = view.findViewById(R.id.iv_logo);
		roomView = view.findViewById(R.id.tv_ble_key_room);
		commercialView = view.findViewById(R.id.iv_ble_key_commercial);
		companyView = view.findViewById(R.id.tv_ble_key_company);
		startDateView = view.findViewById(R.id.tv_ble_key_startDate);
		startTimeView = view.findViewById(R.id.tv_ble_key_startTime);
		endDateView = view.findViewById(R.id.tv_ble_key_endDate);
		endTimeView = view.findViewById(R.id.tv_ble_key_endTime);

		roomView.setOnClickListener(this);
		commercialView.setOnClickListener(this);

		// The view is attached and the open-door view bound before restartOpen is called with the
		// context; the details are filled in after that.
		presenter.attachView(this);
		presenter.bindView(openDoorView);
		presenter.restartOpen(getContext());
		updateViews();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the foreground gives the presenter a chance to retry opening.
		presenter.retryOpenIfReady();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the attach in onCreateView; a re-created view attaches again there.
		presenter.onDetach();
	}

	/**
	 * With no bleInfo, every view keeps its layout defaults.
	 */
	private void updateViews() {
		if (bleInfo == null) {
			return;
		}

		// Without a logo URL the layout image stays; with one, both the placeholder and the load
		// error fall back to ic_logo.
		if (!TextUtils.isEmpty(bleInfo.logoUrl)) {
			RequestOptions options = new RequestOptions()
					.placeholder(R.drawable.ic_logo)
					.error(R.drawable.ic_logo)
					.centerCrop()
					.transform(new GlideRoundTransform(8));
			Glide.with(this).load(bleInfo.logoUrl).apply(options).into(logoView);
		}
		// Each present part except the room gets a trailing space: build "A", floor null, room
		// "101" gives "A 101".
		roomView.setText((bleInfo.buildName == null ? "" : bleInfo.buildName + " ") + (bleInfo.floorName == null ? "" : bleInfo.floorName + " ") + (bleInfo.roomName == null ? "" : bleInfo.roomName));
		// The time is expected as "date time". The part before the first space goes to the date
		// view and the next part, if any, to the time view.
		if (bleInfo.startTime != null && bleInfo.startTime.length() > 0) {
			// The split is on single spaces, so "X  Y" yields ["X", "", "Y"] and leaves the time
			// view empty; a null or empty value leaves both views untouched.
			String[] ss = bleInfo.startTime.split(" ");
			startDateView.setText(ss[0]);
			startTimeView.setText(ss.length > 1 ? ss[1] : "");
		}
		if (bleInfo.endTime != null && bleInfo.endTime.length() > 0) {
			String[] ss = bleInfo.endTime.split(" ");
			endDateView.setText(ss[0]);
			endTimeView.setText(ss.length > 1 ? ss[1] : "");
		}
		// The ad image is shown only for a non-empty adPath, and adLink is assigned only here, so
		// it stays null without commercialData. The company falls back to the default text both
		// when the name is empty and when there is no commercialData.
		if (bleInfo.commercialData != null) {
			if (!TextUtils.isEmpty(bleInfo.commercialData.adPath)) {
				commercialView.setVisibility(View.VISIBLE);
				Glide.with(this).load(bleInfo.commercialData.adPath).into(commercialView);
			}
			if (!TextUtils.isEmpty(bleInfo.commercialData.companyName)) {
				companyView.setText(bleInfo.commercialData.companyName);
			} else {
				companyView.setText(getString(R.string.text_default_company));
			}
			adLink = bleInfo.commercialData.adLink;
		} else {
			companyView.setText(getString(R.string.text_default_company));
		}
	}

	@Override
	public void onClick(View v) {
		// Only the commercial image reacts to clicks.
		if (v.getId() == R.id.iv_ble_key_commercial) {
			openAdLink();
		}
	}

	/**
	 * Does nothing for a null or empty link; otherwise the link goes out as an ACTION_VIEW intent.
	 */
	private void openAdLink() {
		if (TextUtils.isEmpty(adLink)) {
			return;
		}
		Uri uri = Uri.parse(adLink);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public Activity provideActivity() {
		return getActivity();
	}

	@Override
	public Context appContext() {
		return getContext();
	}

	@Override
	public void showError(String message) {
		// Errors appear as toasts, given either as text or as a string resource id.
		ToastUtils.show(getContext(), message);
	}

	@Override
	public void showError(int msgId) {
		ToastUtils.show(getContext(), msgId);
	}

	public void refreshStatus() {
		// The presenter is null only after setPresenter(null).
		if (presenter != null) {
			presenter.setIdle();
		}
	}

	/**
	 * Package-private injection point; it takes effect only if called before onCreateView.
	 */
	void setPresenter(BleKeyPresenter presenter) {
		this.presenter = presenter;
	}

	void setBleInfo(BleInfo bleInfo) {
		this.bleInfo = bleInfo;
	}
}
