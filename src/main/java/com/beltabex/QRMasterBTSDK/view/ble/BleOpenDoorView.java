/*
 * Shows one of several registered statuses in an icon container, either as a caller-supplied view
 * or as a center-icon state of a BallView. putStatus registers a status under an integer key and
 * passes icon-resource statuses on to the ball. switchTo looks a key up, and showStatus picks
 * which view to make visible, with showView hiding the container's other children. currentStatus
 * holds the last key switched to, and Integer.MIN_VALUE means none yet.
 */
package com.beltabex.QRMasterBTSDK.view.ble;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.beltabex.QRMasterBTSDK.R;
import com.zhy.autolayout.AutoLinearLayout;

public class BleOpenDoorView extends AutoLinearLayout implements BallView.OnStateChangeListener {

    /**
     * A status carries either a view to show or a drawable resource for the ball's center icon;
     * the view constructor leaves iconRes at 0.
     */
    public static class Status {
        public View iconView;
        public int iconRes;
        public int strRes;

        public Status(View iconView, int strRes) {
            this.iconView = iconView;
            this.strRes = strRes;
        }

        public Status(@DrawableRes int iconRes, @StringRes int strRes) {
            this.iconRes = iconRes;
            this.strRes = strRes;
        }
    }

    private BallView ballView;
    private FrameLayout iconContainer;
    private SparseArray<Status> statuses = new SparseArray<>();
    private int currentStatus = Integer.MIN_VALUE;
    private int shownStatus = Integer.MIN_VALUE;

    public BleOpenDoorView(@NonNull Context context) {
        super(context);
        init();
    }

    public BleOpenDoorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BleOpenDoorView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BleOpenDoorView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        this.setOrientation(LinearLayout.VERTICAL);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_ble_open_door, this, true);
        iconContainer = (FrameLayout) view.findViewById(R.id.fl_ble_open_door_icon_contain);
        ballView = (BallView) view.findViewById(R.id.iv_ble_open_door_icon);
        // init must run before putStatus, which uses ballView taken from the inflated layout.
        ballView.setBallIconRes(R.drawable.ic_connect_ball);
        ballView.setOnStateChangeListener(this);
    }

    public BleOpenDoorView putStatus(int index, Status status) {
        statuses.put(index, status);
        // Only statuses with a drawable resource become ball states; the first one added also
        // becomes the ball's default unless a default was already set.
        if (status.iconRes != 0) {
            ballView.addCenterIconState(index, status.iconRes);
        }
        return this;
    }

    public BleOpenDoorView setDefaultState(int index) {
        ballView.setDefaultCenterIconState(index);
        return this;
    }

    public boolean isNoStatusShown() {
        return currentStatus == Integer.MIN_VALUE;
    }

    public int getStatus() {
        return currentStatus;
    }

    public void switchTo(int index) {
        // Unregistered keys are ignored and leave currentStatus unchanged; switching to the key
        // already shown does nothing.
        if (statuses.get(index) == null) {
            return;
        }
        if (shownStatus == index) {
            return;
        }
        currentStatus = index;
        showStatus(index, statuses.get(index));
        shownStatus = index;
    }

    public void setTipsText(@StringRes int tipsTextRes) {
    }

    public void setTipsText(String text) {
    }

    /**
     * Picks the view by priority: a status view first, then an icon resource shown through the
     * ball. A status with neither hides every icon and returns null.
     */
    private View showStatus(int state, Status status) {
        if (status.iconView != null) {
            //icon view should be showed
            showView(status.iconView);
            return status.iconView;
        }

        if (status.iconRes != 0) {

            //showCurrentView
            showView(ballView);

            //update icon
            ballView.changeCenterIconState(state);

            return ballView;
        }

        //hide all icons
        showView(null);

        return null;
    }

    private void showView(View target) {

        int count = iconContainer.getChildCount();
        if (target == null) {
            for (int i = 0; i < count; i++) {
                iconContainer.getChildAt(i).setVisibility(GONE);
            }
            return;
        }
        boolean found = false;
        View view;
        for (int i = 0; i < count; i++) {
            view = iconContainer.getChildAt(i);
            if (view == target) {
                found = true;
                if (view.isShown()) {
                    continue;
                }
                view.setVisibility(VISIBLE);
                continue;
            }
            if (view.getVisibility() != GONE) {
                view.setVisibility(GONE);
            }
        }
        if (!found) {
            iconContainer.addView(target, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            target.requestLayout();
            target.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onStateChange(int state) {
    }
}
