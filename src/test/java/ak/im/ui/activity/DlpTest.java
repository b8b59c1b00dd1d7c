/*
 * Logs alice in with security mode, starts a broadcast to bob, and hands NewBroadcastActivity a
 * file as though the system picker had returned it. It then walks DLPSettingActivity through the
 * level, device, area and person pickers before sending. The person picker drills through the
 * organisation tree that the static block defines. After the send, the last message stored with
 * bob is read back from MessageManager, and its attachment's DLPInfo is compared field by field
 * with the expected limits.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.module.ChatMessage;
import ak.im.modules.dlp.DLPInfo;
import ak.im.sdk.manager.MessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * A file broadcast to bob with its DLP limits: the level, the devices and the areas that may open it, and the one
 * person who may (bob, picked from the organisation tree: Sales under HQ).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h900dp")
public class DlpTest {
    static {
        // This is set in a static initialiser so the departments and staff exist before StandIn
        // starts. Sales (2) names HQ (1) as its parent, and bob is staff of Sales with the title
        // Manager, the text the tree walk waits for.
        System.setProperty("standin.more", "--departments 1:HQ,2:Sales:1 --staff bob:2:Manager");
    }

    @Test
    public void aFileGoesOutWithItsLimits() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        app.act("click tab_mine").act("click tv_broadcast_message").act("until BroadcastMessageActivity")
                .act("click btn_new_broadcast").act("until UserListActivity").act("click \"bob\"").act("click confirm_btn")
                .act("until NewBroadcastActivity");
        // the file the system's picker hands back
        File f = new File(app.activity().getFilesDir(), "plan.txt");
        // The file is written into the activity's own files directory so the FileProvider can give
        // a content URI for it.
        Files.write(f.toPath(), "the plan".getBytes());
        ((NewBroadcastActivity) app.activity()).onActivityResult(13, Activity.RESULT_OK,
                new Intent().setData(androidx.core.content.FileProvider.getUriForFile(app.activity(), "ak.im.FileProvider", f)));
        // Each CustomSelectableActivity choice is confirmed with confirm_btn. After bob is listed
        // in DLPLimitSettingActivity, back returns to DLPSettingActivity, and btnConfirmSend sends
        // the broadcast.
        app.act("until plan.txt").act("click tvDLPSetting").act("until DLPSettingActivity")
                .act("click tvSecurityLevel").act("until CustomSelectableActivity").act("click \"机密\"").act("click confirm_btn")
                .act("click tvSecurityClient").act("until CustomSelectableActivity").act("click \"iOS\"").act("click confirm_btn")
                .act("click tvSecurityArea").act("until CustomSelectableActivity").act("click \"South\"").act("click confirm_btn")
                .act("until DLPSettingActivity").act("click tvSecurityPeople").act("until DLPLimitSettingActivity")
                .act("click mLayoutLimit").act("until AddressBookActivity").act("until HQ").act("click \"HQ\"").act("until Sales").act("wait 600").act("click \"Sales\"")
                .act("until Manager").act("click \"bob(Friend)\"").act("click confirm_btn").act("until DLPLimitSettingActivity")
                .act("until bob").act("back").act("until DLPSettingActivity").act("click btnConfirmSend").act("until BroadcastMessageActivity").act("until plan.txt");
        // Messages are looked up by bob's bare JID, and the last element is taken as the file just
        // sent; an empty list would throw on index -1.
        List<ChatMessage> sent = MessageManager.getInstance().getMessagesWith("bob@localhost");
        DLPInfo limits = sent.get(sent.size() - 1).getAttachment().getDLPInfo();
        assertEquals("SECRET", limits.getLevelName());
        // The device names are compared as an ordered list, so the same names in another order
        // fail.
        assertEquals(Arrays.asList("Android", "Windows", "macOS", "Linux"), limits.getDevicesNameList());
        assertEquals(Collections.singletonList("North"), limits.getAreaNameList());
        assertEquals(Collections.singletonList("bob"), limits.getAccessUserNameList());
    }
}
