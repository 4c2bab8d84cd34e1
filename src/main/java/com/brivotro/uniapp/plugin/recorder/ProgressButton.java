/*
 * A circular press-and-hold record control. A touch-down starts a CountDownTimer that runs for up
 * to max seconds and adds 0.1 to progress on each 100 ms tick, so progress counts elapsed seconds.
 * onDraw turns that count into a green arc over a red ring and a gray disk. A release, a cancelled
 * gesture or the timer running out all go through stopCounter, which reports whole seconds to the
 * OnProgressListener. hasStop marks a timeout so that the release after it does not report again.
 * reset and setText clear the cached font size and text rectangle, so the next onDraw rebuilds
 * them.
 */
package com.brivotro.uniapp.plugin.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A common record button
 *
 */
public class ProgressButton extends View {
    /**
     * One Paint is shared by every draw step, so each step sets its color, style and stroke width
     * before drawing, because these values carry over between steps.
     */
    private Paint paint = new Paint();
    //进度条宽度
    private int circleWidth = 16;
    //进度条最多走多少秒
    private int max = 30;
    //当前进度
    private float progress = 0;
    /**
     * Holds the raw packed MeasureSpec ints from onMeasure, not pixel sizes.
     */
    private int height = 0;
    private int width;
    private String text = "长按录制";
    /**
     * The label actually drawn: it starts as text, is replaced during and after a take, and
     * returns to text only when reset runs.
     */
    private String displayText = text;
    /**
     * Zero means not yet computed; onDraw derives it from the width, and setText and reset set it
     * back to zero.
     */
    private int fontSize = 0;
    //中心文字区域
    private Rect textRect;
    //是否启用
    private boolean enable = true;

    public ProgressButton(Context context) {
        super(context);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width is used for both axes, so the vertical center is also width / 2; for example,
        // width 200 gives center 100 and radius 90.
        int center = getWidth() / 2; //获取到圆中心,宽度的一半
        int radius = (getWidth() / 2) - 10; //减去10,防止边框出不现
        //画边框圆环
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circleWidth);
        canvas.drawCircle(center, center, radius, paint);
        //画圆环
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The gray disk sits one stroke width inside the red ring; with width 200 its radius is
        // 74.
        canvas.drawCircle(center, center, radius - circleWidth, paint);
        //画圆环进度
        if (progress != 0) {
            paint.setStrokeWidth(circleWidth);
            paint.setColor(Color.GREEN);
            RectF oval = new RectF(center - radius, center - radius, center
                    + radius, center + radius); //用于定义的圆弧的形状和大小的界限
            paint.setStyle(Paint.Style.STROKE);
            // Sweeps clockwise from the top: progress 15 of max 30 gives 180 degrees.
            canvas.drawArc(oval, -90, progress * 360F / max, false, paint); //根据进度画圆弧
        }
        //画字体
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        if (fontSize == 0) {
            // Sized from the idle text, not from displayText: width 200 and four characters give
            // 200 / 6 = 33, and any result of 16 or less falls back to 20.
            int fontWidth = getWidth() / (text.length() + 2);//字体大小
            if (fontWidth > 16)
                fontSize = fontWidth;
            else
                fontSize = 20;//默认20
        }
        if (textRect == null) {
            // Cached on first draw. With CENTER alignment, left is the horizontal center, and
            // bottom, used as the baseline, is radius + fontSize / 2 + 6, so width 200 and size 33
            // give 90 + 16 + 6 = 112.
            textRect = new Rect(getWidth() / 2, radius - fontSize / 2 + 6, getWidth(), radius + fontSize / 2 + 6);
        }

        paint.setTextSize(fontSize);
        canvas.drawText(displayText, textRect.left, textRect.bottom, paint); //画出提示文字
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        height = heightMeasureSpec;
        width = widthMeasureSpec;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enable = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves the gesture unconsumed; returning true otherwise
        // is what lets the view receive the later UP or CANCEL.
        if (!enable) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // progress and hasStop are cleared before a new timer starts, so an earlier
                // timed-out take neither blocks reporting nor adds to the count.
                progress = 0;
                hasStop = false;
                displayText = "正在录制";
                startCounter();
                break;
            // A cancel, when a parent takes over the gesture, ends the take as a release does.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopCounter(true);
                break;
        }
        return true;
    }

    public interface OnProgressListener {
        //开始
        void onProgressStart();

        //停止
        void onProgressStop(int duration);

        //取消
        @Deprecated
        void onProgressCancel();
    }

    private OnProgressListener listener;

    private CountDownTimer counter;

    private final int counterInterval = 100;

    private void startCounter() {
        if (listener != null)
            listener.onProgressStart();
        // Runs max * 1000 = 30000 ms with 100 ms ticks; each tick adds 0.1, so progress ends near
        // 30.
        counter = new CountDownTimer(max * 1000, counterInterval) {
            @Override
            public void onTick(long leave) {
                progress += 0.1f;
                invalidate();
            }

            @Override
            public void onFinish() {
                progress += 0.1f;
                invalidate();
                stopCounter(true);
                // Set after stopCounter has reported, so the release that follows a timeout
                // returns early instead of reporting twice.
                hasStop = true;
            }
        };
        counter.start();
    }

    private boolean hasStop = false;

    /**
     * finish false cancels the timer without notifying the listener; synchronized serializes the
     * callers.
     */
    private synchronized void stopCounter(boolean finish) {
        if(hasStop)return;
        if (counter != null) {
            counter.cancel();
            counter = null;
        }
        // Nothing is reported when no tick has run yet, for example on a release within the first
        // 100 ms; the timer is cancelled all the same.
        if (progress == 0)
            return;
        displayText = "录制完成";
        // The cast truncates, so a count of 2.9 is reported as 2.
        if (finish && listener != null)
            listener.onProgressStop((int) progress);
        invalidate();
    }


    /**
     * set text
     */
    public void setText(String text) {
        // Only the idle text changes; displayText keeps the old label until reset copies text into
        // it. The cleared size and rectangle are rebuilt on the next draw.
        this.text = text;
        fontSize = 0;
        textRect = null;
        invalidate();
    }

    /**
     * destroy CountDownTimer
     */
    public void destroy() {
        // Cancels without notifying the listener, but the done label is still set if any progress
        // was counted.
        stopCounter(false);
    }

    /**
     * reset progress button
     */
    public void reset() {
        // Cancels the timer without reporting and leaves hasStop unchanged; the next ACTION_DOWN
        // clears it.
        displayText = text;
        fontSize = 0;
        textRect = null;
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
