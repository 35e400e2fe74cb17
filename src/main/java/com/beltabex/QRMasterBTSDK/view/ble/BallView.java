/*
 * Draws a ball icon orbiting the center of a square view while a center icon shows the current
 * state, and animates the change between states. Three ValueAnimators share the drawing fields.
 * The rotation loop spins the ball at full size around the default state's icon. On a state
 * change, the radius animator pulls the ball inward while enlarging and fading it. Past the
 * halfway point it hands off to the bounce animator, which swaps in the pending state's drawable
 * and springs the center icon up to full size. A listener is told of each switch.
 */
package com.beltabex.QRMasterBTSDK.view.ble;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.beltabex.QRMasterBTSDK.utils.ViewUtils;

public class BallView extends ViewGroup {
    /**
     * Child image view holding the state drawable; its size is set through layout params so that
     * onLayout can center it.
     */
    private class CenterIconView extends AppCompatImageView {

        public CenterIconView(Context context) {
            super(context);
        }

        public void setSize(int w, int h) {
            ViewGroup.LayoutParams params = this.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(w, h);
            } else {

                params.width = w;
                params.height = h;
            }
            this.setLayoutParams(params);
        }
    }

    private ValueAnimator rotateAnimator;

    private ValueAnimator radiusAnimator;
    /**
     * Orbit radius and angle in degrees, read by drawBall; the rotation loop holds radius at
     * maxRadius and the radius animator shrinks it.
     */
    private double radius;
    private int angle;

    private int alpha = 0;


    private Point center = new Point();
    private double maxRadius = ViewUtils.dpToPx(48);
    private int iconSize = ViewUtils.dpToPx(45);

    /**
     * Multiplier for both the ball's size and its orbit radius: 1 while rotating, rising toward 3
     * during the radius animation.
     */
    private double scale = 1;

    private int maxCenterSize = ViewUtils.dpToPx(94);
    /**
     * Fraction of maxCenterSize used for the center icon; 0 or less collapses the icon to zero
     * size.
     */
    private double centerScale = 0;


    private CenterIconView centerIcon;

    private ValueAnimator bounceAnimator;

    private SparseArray<Drawable> centerIcons = new SparseArray<>();
    /**
     * States are keys into centerIcons, and Integer.MIN_VALUE means no default has been set.
     * currentState is the state on display, shownState is the state whose drawable already sits in
     * centerIcon, and pendingState is the target of a transition.
     */
    private int defaultState = Integer.MIN_VALUE;
    private int currentState = defaultState;
    private int shownState;
    private int pendingState = defaultState;
    private OnStateChangeListener stateListener;

    private Drawable ballIcon;

    /**
     * Centers every child at its measured size within this view's current width and height.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = this.getChildCount();

        int curWidth, curHeight;

        int childLeft = 0;
        int childTop = 0;

        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);

            curWidth = child.getMeasuredWidth();
            curHeight = child.getMeasuredHeight();

            //center each child in this view
            child.layout(this.getWidth() / 2 - curWidth / 2, this.getHeight() / 2 - curHeight / 2, this.getWidth() / 2 + curWidth / 2, this.getHeight() / 2 + curHeight / 2);
        }
    }

    private ValueAnimator initRotation() {
        ValueAnimator animator = ValueAnimator.ofInt(0, 360);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames apply only while this animator is started, because the fields written
                // here are shared with the other two animators.
                if (!rotateAnimator.isStarted()) {
                    return;
                }
                angle = (int) animation.getAnimatedValue();
                // Each frame forces the default state and the resting values: full orbit radius,
                // an opaque ball, scale 1 and a full-size center icon.
                currentState = defaultState;
                radius = maxRadius;
                alpha = 255;
                scale = 1;
                centerScale = 1;
                updateCenterIcon();
                invalidate();
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(2000);
        return animator;
    }

    /**
     * Resizes the center icon from centerScale on every call, but swaps the drawable only when
     * currentState differs from shownState, so repeated frames do not reset the image. An
     * AnimationDrawable is started if it is not already running. Example: centerScale 0.5 with
     * maxCenterSize 200 px gives a 100 px icon.
     */
    private void updateCenterIcon() {
        if (centerScale <= 0) {
            centerIcon.setSize(0, 0);
        } else {
            int size = (int) (maxCenterSize * centerScale);
            centerIcon.setSize(size, size);
        }
        if (shownState == currentState) {
            return;
        }

        Drawable drawable = centerIcons.get(currentState);
        centerIcon.setImageDrawable(drawable);
        shownState = currentState;

        if (drawable != null && drawable instanceof AnimationDrawable) {
            if (!((AnimationDrawable) drawable).isRunning()) {
                ((AnimationDrawable) drawable).start();
            }
        }
    }

    private ValueAnimator initRadiusAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat((float) maxRadius, 0);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!radiusAnimator.isStarted()) {
                    return;
                }
                radius = (float) animation.getAnimatedValue();
                // alphaRatio falls from 1 to 0 over 1000 ms. Once it drops below 0.5, about 500 ms
                // in, the pending state is applied, and the bounce-started guard keeps that from
                // repeating.
                double alphaRatio = radius / maxRadius;

                if (Double.compare(alphaRatio, 0.5) < 0 && !bounceAnimator.isStarted()) {
                    applyPendingState();
                }


                // The ball fades as it shrinks, and the modulo keeps the value within 0..255.
                // Example: a ratio of 0.6 gives 229 and a ratio of 0.4 gives 153.
                alpha = (int) (alphaRatio * 255 * 1.5) % 256;


                // The ball grows as it moves inward: a ratio of 1 gives scale 1, 0.5 gives 2, and
                // 0 gives 3.
                scale = -2.0 * alphaRatio + 3;
                invalidate();
            }
        });
        return animator;
    }

    /**
     * Does nothing if the pending state is already current. Otherwise it stops the outgoing
     * state's AnimationDrawable, notifies the listener and starts the bounce, whose frames make
     * pendingState current.
     */
    private void applyPendingState() {
        if (currentState == pendingState) {
            return;
        }
        Drawable drawable = centerIcons.get(currentState);
        if (drawable != null && (drawable instanceof AnimationDrawable)) {
            if (((AnimationDrawable) drawable).isRunning()) {
                ((AnimationDrawable) drawable).stop();
            }
        }

        if (stateListener != null)
            stateListener.onStateChange(pendingState);
        bounceAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children and this view are both measured with the width spec in both dimensions, so the
        // view is square and center sits at half the width on both axes.
        this.measureChildren(widthMeasureSpec, widthMeasureSpec);

        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        center.set(getMeasuredWidth() / 2, getMeasuredWidth() / 2);

    }

    private ValueAnimator initBounceAnimator() {
        // Animates from 0 to maxCenterSize over 1164 ms; dividing each frame by maxCenterSize
        // gives a centerScale that runs from 0 to 1 with overshoot.
        ValueAnimator animator = ValueAnimator.ofFloat(0, maxCenterSize);
        // Damped elastic curve that overshoots before settling at 1
        Interpolator interpolator = new Interpolator() {
            private float period = 0.4f;

            @Override
            public float getInterpolation(float input) {
                // Halving the input uses the first half of the curve. With period 0.4, input 0
                // gives 2^0·sin(-π/2)+1 = 0 and input 1 gives 2^-5·sin(2π)+1 = 1, with overshoot
                // in between.
                input = input / 2;

                return (float) (Math.pow(2, -10 * input) *
                        Math.sin((input - period / 4) *
                                (2 * Math.PI) / period) + 1);
            }
        };
        animator.setInterpolator(interpolator);
        animator.setDuration(1164);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!bounceAnimator.isStarted()) {
                    return;
                }
                centerScale = (float) (animation.getAnimatedValue()) / maxCenterSize;
                // Each frame commits the pending state, so updateCenterIcon swaps the drawable on
                // the first frame only.
                currentState = pendingState;
                updateCenterIcon();
                invalidate();
            }
        });
        return animator;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        if (radiusAnimator != null) {
            radiusAnimator.cancel();
        }
        if (bounceAnimator != null) {
            bounceAnimator.cancel();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            if (rotateAnimator != null) {
                rotateAnimator.cancel();
            }
            if (radiusAnimator != null) {
                radiusAnimator.cancel();
            }
            if (bounceAnimator != null) {
                bounceAnimator.cancel();
            }
        }
    }

    private void init() {
        setWillNotDraw(false);

        centerIcon = new CenterIconView(getContext());
        addView(centerIcon);
        rotateAnimator = initRotation();
        radiusAnimator = initRadiusAnimator();
        bounceAnimator = initBounceAnimator();

        // rotateAnimator must be assigned before it starts, since its listener checks
        // rotateAnimator.isStarted().
        rotateAnimator.start();
    }


    public BallView(Context context) {
        super(context);
        init();
    }

    public BallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public BallView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the ball is painted over the center icon.
        super.dispatchDraw(canvas);
        drawBall(canvas);
    }

    private void drawBall(Canvas canvas) {
        if (alpha == 0) {
            return;
        }
        if (ballIcon == null) {

            return;
        }
        canvas.save();
        canvas.translate(center.x, center.y);

        // The ball sits on a circle of radius*scale around center and is sized iconSize*scale.
        // Example: angle 0, radius 100 px, scale 1 and iconSize 90 px give bounds of 55, -45, 145,
        // 45 relative to center.
        double radian = Math.PI / 180 * angle;
        int s = (int) (iconSize * scale);
        double currentRadius = radius * scale;
        int left = (int) (Math.cos(radian) * currentRadius - s / 2);

        int top = (int) (Math.sin(radian) * currentRadius - s / 2);

        ballIcon.setBounds(left, top, left + s, top + s);

        ballIcon.setAlpha(alpha);
        ballIcon.draw(canvas);
        canvas.restore();
    }

    /**
     * A request for the current state is ignored. The default state notifies the listener and
     * restarts the rotation loop. Any other state stops the rotation and becomes pending.
     */
    public void changeCenterIconState(int state) {
        if (currentState == state) {
            return;
        }
        if (state == defaultState) {
            //restart the animator
            currentState = defaultState;
            if (stateListener != null)
                stateListener.onStateChange(defaultState);
            restartAnimations();
            return;
        }
        rotateAnimator.cancel();
        pendingState = state;
        // Setting alpha to 0 hides the ball until the radius animator writes alpha again on its
        // first frame.
        alpha = 0;

        // With no state ever displayed there is nothing to animate away, so the bounce starts at
        // once.
        if (currentState == Integer.MIN_VALUE) {
            applyPendingState();
        } else {
            radiusAnimator.start();
        }

    }

    public BallView setBallIconRes(@DrawableRes int centerIconRes) {
        ballIcon = ContextCompat.getDrawable(getContext(), centerIconRes);

        return this;
    }

    public BallView addCenterIconState(int state, @DrawableRes int centerIconRes) {
        // The first state added from a resource becomes the default unless a default was already
        // set; the Drawable overload below never sets it.
        if (defaultState == Integer.MIN_VALUE) {
            setDefaultCenterIconState(state);
        }
        centerIcons.put(state, ContextCompat.getDrawable(getContext(), centerIconRes));
        return this;
    }

    public BallView addCenterIconState(int state, Drawable centerDrawable) {
        centerIcons.put(state, centerDrawable);
        return this;
    }

    public BallView setDefaultCenterIconState(int state) {
        defaultState = state;
        return this;
    }

    private void restartAnimations() {
        radiusAnimator.cancel();
        bounceAnimator.cancel();
        rotateAnimator.start();
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        stateListener = onStateChangeListener;
    }

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }
}
