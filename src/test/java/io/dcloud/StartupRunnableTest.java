/*
 * Checks that the host activity tags and logs the appid from its intent, and that both WeChat
 * answer screens finish at once.
 */
package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zaldevex.pfmoto.wxapi.WXEntryActivity;
import com.zaldevex.pfmoto.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupRunnableTest {
    @Test
    public void hostStartTagsAndLogsTheAppIdOfTheIntent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("appid", "__UNI__A1")).setup().get();

        // The tag is "Main_Path_" followed by the appid: "Main_Path_" plus "__UNI__A1" gives
        // "Main_Path___UNI__A1".
        assertEquals("Main_Path___UNI__A1", activity.tag);
        assertEquals("onCreate appid=__UNI__A1", ShadowLog.getLogsForTag("Main_Path___UNI__A1").get(0).msg);
    }

    @Test
    public void weChatAnswerScreensFinish() {
        for (Class<? extends Activity> screen : java.util.List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // isFinishing is true right after setup, so each screen has called finish by then.
            assertTrue(Robolectric.buildActivity(screen).setup().get().isFinishing());
        }
    }
}
