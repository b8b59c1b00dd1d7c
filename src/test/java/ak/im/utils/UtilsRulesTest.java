package ak.im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Utilities on Android classes: pinyin for sorting and search, and the time windows of clicks and message rings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsRulesTest {

    private static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void pinyinSpellsHanAndKeepsTheRest() {
        assertEquals("zhangsana", PinyinUtils.getPingYin("张三a"));
        assertEquals("zs1", PinyinUtils.getPinYinHeadChar("张三1"));
        assertEquals("", PinyinUtils.getPingYin(null));
    }

    @Test
    public void messagesOfOneChatWithinThreeSecondsAreOneRun() {
        advance(10_000);
        assertFalse(ImUtils.isContinuousIm("g1"));
        advance(2_000);
        assertTrue(ImUtils.isContinuousIm("g1"));
        assertFalse(ImUtils.isContinuousIm("g2"));
        advance(3_000);
        assertFalse(ImUtils.isContinuousIm("g1"));
    }

    @Test
    public void aSecondClickWithinHalfASecondIsFast() {
        advance(10_000);
        assertFalse(ClickUtils.isFastDoubleClick());
        advance(100);
        assertTrue(ClickUtils.isFastDoubleClick());
        advance(600);
        assertFalse(ClickUtils.isFastDoubleClick());
    }
}
