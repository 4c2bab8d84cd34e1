/*
 * Draws a countdown bar: a translucent gray rounded track, a rounded fill whose width follows
 * elapsed seconds, and an optional text line below it. start() clears hasStop, notifies the
 * listener's onProgressStart, then runs a CountDownTimer lasting max seconds that adds 0.05 to
 * progress every 50 ms tick and redraws. When the timer finishes, progress is pinned to max and
 * the listener gets onProgressStop. The text is either a fixed string or prefix + remaining whole
 * seconds + suffix.
 */
package com.brivotro.uniapp.plugin.ocr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.brivotro.uniapp.plugin.R;
import com.brivotro.uniapp.plugin.test.Utils;

public class CountDownProgressBar extends View {
    private final Paint paint = new Paint();
    private RectF maxFrame;
    private RectF progressFrame;
    private Rect textRect;
    private int max = 4;
    private float progress = 0;
    private int radios = 10;
    private int progressHeight = 10;

    private int progressColor = Color.RED; //进度颜色
    private final int maxColor = 0xaa888888; //总览颜色

    private String fixedText; //固定显示的字符串
    private TextType textType = TextType.PROGRESS;
    private String prefixText = "剩余 "; //前缀字符串
    private String suffixText = " 秒录制结束"; //后缀字符串
    private int fontSize = Utils.dip2px(getContext(), 12); //字体大小
    /**
     * Tick period in milliseconds; onTick adds 0.05 per tick, which is 50 ms in seconds, so the
     * two values must change together.
     */
    private final int counterInterval = 50; //步伐大小，1表示1ms

    private CountDownTimer counter;
    private OnProgressListener listener;
    /**
     * True while no countdown runs; start() proceeds only when it is set, and setMaxCounterTime is
     * ignored otherwise.
     */
    private boolean hasStop = true;

    private enum TextType {
        NONE,
        FIXED,
        PROGRESS
    }

    public CountDownProgressBar(Context context) {
        this(context, null);
    }

    public CountDownProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // 画笔抗锯齿
        paint.setAntiAlias(true);
        // 画笔水平居中对齐
        paint.setTextAlign(Paint.Align.CENTER);

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CountDownProgressBar);
        progressColor = array.getColor(R.styleable.CountDownProgressBar_cdpProgressColor, Color.RED);
        // The styled size replaces the field's dp-based initial value; without the attribute the
        // fallback is 12 raw pixels, not 12 dp.
        fontSize = (int) array.getDimension(R.styleable.CountDownProgressBar_cdpTextSize, 12);
        progressHeight = (int) array.getDimension(R.styleable.CountDownProgressBar_cdpProgressHeight, 10);
        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The frames are sized once, from the first drawn size, and are not recomputed; for
        // example, width 1000, height 200 and progressHeight 10 give a track from (20, 90) to
        // (980, 100).
        if (null == maxFrame) {
            maxFrame = new RectF(20, getHeight() / 2 - progressHeight, getWidth() - 20, getHeight() / 2);
            progressFrame = new RectF(maxFrame);
        }

        //绘制总览background
        paint.setColor(maxColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRoundRect(maxFrame, radios, radios, paint);

        //计算显示剩余提示
        if (textType != TextType.NONE) {
            String info;
            if (textType == TextType.FIXED) {
                info = fixedText;
            } else {
                // Remaining seconds use truncated elapsed time: with max 6 and progress 2.95 the
                // text shows 6 - 2 = 4.
                info = prefixText + (max - (int) progress) + suffixText;
            }

            if (null == textRect) {
                // With center alignment, left = width/2 centers the text horizontally, and bottom
                // is the baseline; for example, height 200, progressHeight 10 and fontSize 36 give
                // 150 + 2 + 18 = 170.
                textRect = new Rect(getWidth() / 2, getHeight() * 3 / 4 + progressHeight / 4 - fontSize / 2,
                        getWidth(), getHeight() * 3 / 4 + progressHeight / 4 + fontSize / 2);
            }

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(fontSize);
            canvas.drawText(info, textRect.left, textRect.bottom, paint);
        }

        //绘制进度
        if (progress != 0) {
            paint.setColor(progressColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            //计算显示进度
            progressFrame.right = (getWidth() - 40) * (progress / max) + 20;
            canvas.drawRoundRect(progressFrame, radios, radios, paint);
        }


    }

    private void startCounter() {
        if (null != listener) {
            listener.onProgressStart();
        }

        counter = new CountDownTimer(max * 1000L, counterInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                progress = progress + 0.05f;
                invalidate();
            }

            @Override
            public void onFinish() {
                // The ticks need not add up exactly to max, so the final value is set explicitly.
                progress = max;
                invalidate();
                // stopCounter must run before hasStop becomes true; it returns at once when
                // hasStop is set, which would skip the cancel and the onProgressStop call.
                stopCounter(true);
                hasStop = true;
            }
        };
        counter.start();
    }

    /**
     * Cancels and drops the timer; force decides whether the listener gets onProgressStop with the
     * truncated progress. Does nothing when already stopped or while progress is still 0.
     */
    private synchronized void stopCounter(boolean force) {
        if (hasStop)
            return;

        //之前没有开启过，啥都不用执行了
        if (progress == 0)
            return;

        //计时器未释放，释放掉
        if (null != counter) {
            counter.cancel();
            counter = null;
        }

        //释放通知
        if (force && null != listener) {
            listener.onProgressStop((int) progress);
        }
    }

    public void destroy() {
        // Passes false so teardown cancels the timer without sending onProgressStop.
        stopCounter(false);
    }

    //重置
    public void reset() {
        // Cancels the timer without changing hasStop or notifying the listener, then clears the
        // fill.
        if (null != counter) {
            counter.cancel();
            counter = null;
        }

        progress = 0;
        invalidate();
    }

    public void setMaxCounterTime(int max) {
        if (hasStop) this.max = max;
    }

    //开始计时
    public void start() {
        if (!hasStop) return;
        else hasStop = false;

        startCounter();
    }

    //开始计时
    public void start(int maxCounterTime) {
        if (!hasStop) return;
        else hasStop = false;

        this.max = maxCounterTime;
        startCounter();
    }

    //是否显示文字信息
    public void setTextVisible(boolean isVisible) {
        if (isVisible) {
            textType = TextType.PROGRESS;
        } else {
            textType = TextType.NONE;
        }

        invalidate();
    }

    //设置固定显示文字
    public void setText(String text) {
        textType = TextType.FIXED;
        fixedText = text;
        invalidate();
    }

    //设置进度文字
    public void setTextWithProgress(String prefixText, String suffixText) {
        textType = TextType.PROGRESS;
        this.prefixText = prefixText;
        this.suffixText = suffixText;

        invalidate();
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }


    /*
    需要导出的接口
     */
    public interface OnProgressListener {
        void onProgressStart();

        void onProgressStop(int progress);
    }
}
