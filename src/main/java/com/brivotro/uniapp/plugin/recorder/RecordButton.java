/*
 * A capture button that tells a tap apart from a hold. A press released within 200 ms counts as a
 * tap and fires onCaptured. A press still down after 200 ms runs performLongTouch, which animates
 * the white inner disk smaller and the gray outer ring larger over 300 ms. It also starts a timer
 * of up to max seconds that adds 0.1 to progress every 100 ms, drawn as an arc in progressColor on
 * the outer ring. On release, the button disables itself for one second, the circles animate back
 * over 100 ms, and stopCounter reports whole seconds through onProgressStop.
 */
package com.brivotro.uniapp.plugin.recorder;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivotro.uniapp.plugin.R;

public class RecordButton extends View {

    /**
     * Shared by all draw steps; each step sets its own color and style first.
     */
    private Paint paint = new Paint();
    //进度条最多走多少秒
    private int max = 30;
    //当前进度
    private float progress = 0;
    private boolean enable = true;

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        progressFrame = new RectF();
        // Reads rbProgressColor from the layout attributes, falling back to red; null attrs from
        // the one-argument constructor yield the default. The TypedArray is recycled once it has
        // been read.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RecordButton);
        progressColor = typedArray.getColor(R.styleable.RecordButton_rbProgressColor, Color.RED);
        typedArray.recycle();
    }


    private final int counterInterval = 100;
    private boolean hasStop = false;

    /**
     * The Origin radii are the resting sizes and the Pressed radii are the ones drawn;
     * radiusOutsidePressed staying 0 marks all four as not yet computed.
     */
    private int radiusInsideOrigin = 0;
    private int radiusInsidePressed = 0;
    private int radiusOutsideOrigin = 0;
    private int radiusOutsidePressed = 0;

    private int progressColor = Color.RED;
    private int progressWidth = 14;
    private final int insideColor = Color.WHITE;
    private final int outsideColor = 0xAA888888;
    private int center = 0;
    private RectF progressFrame;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Computed once, on the first draw; example: width 240 gives inner 240 / 3 = 80 and outer
        // 120 - 14 - 10 = 96.
        if (radiusOutsidePressed == 0) {
            radiusInsideOrigin = getWidth() / 3;
            radiusOutsideOrigin = getWidth() / 2 - progressWidth - 10;
            radiusInsidePressed = radiusInsideOrigin;
            radiusOutsidePressed = radiusOutsideOrigin;
        }
        if (center == 0) center = getWidth() / 2;//获取到圆中心,宽度的一半

        //画外圆
        paint.setColor(outsideColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawCircle(center, center, radiusOutsidePressed, paint);
        //画内圆
        paint.setColor(insideColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawCircle(center, center, radiusInsidePressed, paint);

        //画圆环进度
        if (progress != 0) {
            paint.setStrokeWidth(progressWidth);
            paint.setColor(progressColor);
            paint.setStyle(Paint.Style.STROKE);
            // The arc follows the current outer radius, so it tracks the pressed ring; at radius
            // 110 the 14 px stroke reaches 117, inside the half-width of 120.
            progressFrame.left = progressFrame.top = center - radiusOutsidePressed;
            progressFrame.right = progressFrame.bottom = center + radiusOutsidePressed;
            // Sweep is progress / max of 360 degrees, a full circle once onFinish sets progress to
            // max.
            canvas.drawArc(progressFrame, -90, progress * 360F / max, false, paint); //根据进度画圆弧
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enable = enabled;
    }

    private boolean click = true;
    /**
     * Posted on touch-down; if it runs before the release, the press becomes a recording.
     */
    private final Runnable runnable = () -> performLongTouch();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enable) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every press starts as a tap; performLongTouch clears click if the finger is
                // still down after 200 ms.
                click = true;
                postDelayed(runnable, 200);
                break;
            // A cancel, when a parent takes over the gesture, drops a pending start without a
            // capture, and ends a running take as a release does.
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(runnable);
                if (click) break;
            case MotionEvent.ACTION_UP:
                // A tap: the pending long press is removed so no recording starts, and a capture
                // is reported instead.
                if (click) {
                    removeCallbacks(runnable);
                    if (listener != null)
                        listener.onCaptured();
                } else {
                    //禁用该事件,防止过快录制
                    setEnabled(false);
                    // Re-enabled after one second; until then onTouchEvent returns false for every
                    // touch.
                    postDelayed(() -> setEnabled(true), 1000);
                    executeTouchUpAnimation();
                    // stopCounter reports the duration and zeroes progress; after a timeout it
                    // returns early because hasStop is set, and the explicit reset below still
                    // clears the arc.
                    stopCounter(true);
                    progress = 0;
                    invalidate();
                }
                break;
        }
        return true;
    }

    private void performLongTouch() {
        click = false;
        progress = 0;
        hasStop = false;
        executeTouchDownAnimation();
        startCounter();
    }

    private ValueAnimator inAnimator;
    private ValueAnimator outAnimator;

    private void executeTouchDownAnimation() {
        if (outAnimator != null && outAnimator.isRunning()) outAnimator.cancel();
        if (inAnimator != null && inAnimator.isRunning()) inAnimator.cancel();

        // The inner disk halves over 300 ms, for example from 80 to 40.
        inAnimator = ObjectAnimator.ofInt(radiusInsideOrigin, radiusInsideOrigin / 2);
        inAnimator.setDuration(300L);
        inAnimator.addUpdateListener(animation -> {
            radiusInsidePressed = (int) animation.getAnimatedValue();
            invalidate();
        });

        // The outer ring grows by one stroke width, from 96 to 110 at width 240.
        outAnimator = ObjectAnimator.ofInt(radiusOutsideOrigin, radiusOutsideOrigin + progressWidth);
        outAnimator.setDuration(300L);
        // This listener does not invalidate; the inner animator runs for the same duration, and
        // its redraws pick up the new outer radius.
        outAnimator.addUpdateListener(animation -> {
            radiusOutsidePressed = (int) animation.getAnimatedValue();
        });
        outAnimator.start();
        inAnimator.start();
    }

    private void executeTouchUpAnimation() {
        if (outAnimator != null && outAnimator.isRunning()) outAnimator.cancel();
        if (inAnimator != null && inAnimator.isRunning()) inAnimator.cancel();
        // Starts from the currently drawn radii, so a release partway through the press animation
        // shrinks back from wherever it stopped.
        inAnimator = ObjectAnimator.ofInt(radiusInsidePressed, radiusInsideOrigin);
        inAnimator.setDuration(100L);
        inAnimator.addUpdateListener(animation -> {
            radiusInsidePressed = (int) animation.getAnimatedValue();
            invalidate();
        });

        outAnimator = ObjectAnimator.ofInt(radiusOutsidePressed, radiusOutsideOrigin);
        outAnimator.setDuration(100L);
        outAnimator.addUpdateListener(animation -> {
            radiusOutsidePressed = (int) animation.getAnimatedValue();
        });
        outAnimator.start();
        inAnimator.start();
    }

    public interface OnProgressListener {
        //开始
        void onProgressStart();

        //停止
        void onProgressStop(int duration);

        //取消
        @Deprecated
        void onProgressCancel();

        /**
         * Called for a press released before the 200 ms long-press delay.
         */
        void onCaptured();
    }

    private OnProgressListener listener;

    private CountDownTimer counter;

    private void startCounter() {
        if (listener != null)
            listener.onProgressStart();
        // 30000 ms with 100 ms ticks; each tick adds 0.1, so progress counts seconds.
        counter = new CountDownTimer(max * 1000, counterInterval) {
            @Override
            public void onTick(long leave) {
                progress += 0.1f;
                invalidate();
            }

            @Override
            public void onFinish() {
                // Snaps to max, so the arc closes fully and the reported duration is exactly 30
                // rather than the sum of the ticks.
                progress = max;
                invalidate();
                stopCounter(true);
                // Set after reporting, so the following release skips a second report.
                hasStop = true;
            }
        };
        counter.start();
    }

    private synchronized void stopCounter(boolean finish) {
        if (hasStop) return;
        if (counter != null) {
            counter.cancel();
            counter = null;
        }
        if (progress == 0)
            return;
        if (finish && listener != null)
            listener.onProgressStop((int) progress);
        // progress is cleared even when finish is false, so the arc disappears on destroy too.
        progress = 0;
        invalidate();
    }


    /**
     * destroy CountDownTimer
     */
    public void destroy() {
        // Cancels the timer and clears progress without notifying the listener.
        stopCounter(false);
    }

    /**
     * reset progress button
     */
    public void reset() {
        // Does not touch the radii, the animators or hasStop.
        if (counter != null) {
            counter.cancel();
            counter = null;
        }
        progress = 0;
        invalidate();
    }

    public int getProgress() {
        return (int) progress;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }

}
