package com.brivotro.uniapp.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.brivotro.uniapp.plugin.ocr.CountDownProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The countdown bar and the two record buttons, driven as the user and the clock drive them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final EventLog events = new EventLog();

    /** Writes down what the bar or a button reports, in the order it comes. */
    private static class EventLog extends ArrayList<String> implements CountDownProgressBar.OnProgressListener,
            ProgressButton.OnProgressListener, RecordButton.OnProgressListener {
        @Override
        public void onProgressStart() {
            add("start");
        }

        @Override
        public void onProgressStop(int duration) {
            add("stop " + duration);
        }

        @Override
        public void onProgressCancel() {
        }

        @Override
        public void onCaptured() {
            add("captured");
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    /** The texts the view draws. */
    private static List<String> drawnTexts(View view) {
        List<String> texts = new ArrayList<>();
        view.layout(0, 0, 300, 80);
        view.draw(new Canvas(Bitmap.createBitmap(300, 80, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void countDownProgressBarCountsDownAndReportsItsEnd() {
        CountDownProgressBar bar = new CountDownProgressBar(RuntimeEnvironment.getApplication());
        bar.setOnProgressListener(events);

        bar.start(3);
        idle(1100);
        assertEquals(List.of("剩余 2 秒录制结束"), drawnTexts(bar));
        bar.start(5);
        idle(2000);

        assertEquals(List.of("start", "stop 3"), events);
    }

    @Test
    public void progressButtonReportsTheWholeSecondsHeld() {
        ProgressButton button = new ProgressButton(RuntimeEnvironment.getApplication());
        button.setOnProgressListener(events);

        touch(button, MotionEvent.ACTION_DOWN);
        idle(2550);
        assertEquals(List.of("正在录制"), drawnTexts(button));
        touch(button, MotionEvent.ACTION_UP);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        // A release before the first tick ends the take without a report.
        idle(31_000);
        // A gesture that the parent takes over ends the take as a release does.
        touch(button, MotionEvent.ACTION_DOWN);
        idle(1050);
        touch(button, MotionEvent.ACTION_CANCEL);
        idle(31_000);

        assertEquals(List.of("start", "stop 2", "start", "start", "stop 1"), events);
    }

    @Test
    public void recordButtonTellsATapFromAHold() {
        RecordButton button = new RecordButton(RuntimeEnvironment.getApplication());
        // A press is timed with View.postDelayed, which runs only once the view is in a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(button);
        button.setOnProgressListener(events);

        touch(button, MotionEvent.ACTION_DOWN);
        idle(150);
        touch(button, MotionEvent.ACTION_UP);
        touch(button, MotionEvent.ACTION_DOWN);
        idle(1800);
        touch(button, MotionEvent.ACTION_UP);
        // A hold let go before the first tick ends the take without a report.
        idle(1000);
        touch(button, MotionEvent.ACTION_DOWN);
        idle(199);
        // The hold starts the take at 200 ms, and the release comes before its first tick runs.
        shadowOf(Looper.getMainLooper()).runOneTask();
        touch(button, MotionEvent.ACTION_UP);
        idle(31_000);

        assertEquals(List.of("captured", "start", "stop 1", "start"), events);
    }
}
