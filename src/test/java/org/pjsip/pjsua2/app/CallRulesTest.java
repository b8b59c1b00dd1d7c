/*
 * Checks two rules for calls. A ChatMessage of type voip_call reads its AKCallInfo back from the
 * JSON in its content, and a text message yields none. A call length in seconds is formatted the
 * same way under a zone with a half-hour offset.
 */
package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import ak.im.module.ChatMessage;
import ak.im.utils.DateUtils;

/** The rules the calls rest on: the record of a call and its length as shown. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    @Test
    public void aReceivedCallRecordIsReadFromItsJson() {
        AKCallInfo info = new AKCallInfo();
        info.setCaller("ubob");
        info.setCallee("ualice");
        info.setCallType(AKCallInfo.VIDEO_P2P);
        info.setCallStatus(AKCallInfo.ACCEPTED);
        info.setLength(75);
        ChatMessage msg = new ChatMessage();
        msg.setType("voip_call");
        // The content is the call info as JSON, and getCallInfo parses it back because the type is
        // voip_call.
        msg.setContent(AKCallInfo.convertCallInfoToJson(info));
        assertEquals(AKCallInfo.VIDEO_P2P, msg.getCallInfo().getCallType());
        assertEquals(AKCallInfo.ACCEPTED, msg.getCallInfo().getCallStatus());
        assertEquals(75, msg.getCallInfo().getLength());
        msg = new ChatMessage();
        msg.setType("text");
        // The content is JSON too, but the text type makes getCallInfo return null.
        msg.setContent("{}");
        assertNull(msg.getCallInfo());
    }

    @Test
    public void aCallsLengthIsShownTheSameInEveryTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Kolkata's offset has a half hour, so a length that is read as a clock time would
            // show a shifted value.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // 65 s gives 01:05 with no hours part, and 3725 s = 1 h 2 min 5 s gives 01:02:05.
            assertEquals("01:05", DateUtils.getCallDurHms(65));
            assertEquals("01:02:05", DateUtils.getCallDurHms(3725));
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
