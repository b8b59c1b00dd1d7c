/*
 * Checks that a public group accepts a join request sent by another account, driving alice's app
 * by action strings and using carol's separate Smack connection. Alice turns on security mode,
 * makes a group with bob, renames it and makes it public. The request names the group that
 * GroupManager holds, so askToJoin can only run after the app has made it. The test then looks for
 * the notice and accepts it there.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.GroupManager;

/**
 * alice's new group: she renames it and lists it among the public groups in its settings; carol's client (a
 * second app can't run in one JVM) asks to join it, and alice lets her in from the notice in security mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupJoinRequestTest {
    static {
        // The static initializer runs when the class loads, before the test, so the property is
        // already set when StandIn is first called; carol:pw3 is the account askToJoin logs in
        // with.
        System.setProperty("standin.users", "alice:pw1,bob:pw2,carol:pw3");
    }

    /** carol's client asks to join the group, as the app does (ak:iq:mucroom-join-request). */
    private static void askToJoin(String group) throws Exception {
        XMPPTCPConnection c = StandIn.client("carol", "pw3", "peer");
        // The connection is connected and logged in before the stanza goes out, because the server
        // takes the request as coming from carol.
        c.connect().login();
        // The body is a Base64 protobuf ParamRequest with two key-value params; the "reason" text
        // is what the test later waits for on alice's notice.
        String body = java.util.Base64.getEncoder().encodeToString(com.asim.protobuf.Akeychat.ParamRequest.newBuilder()
                .addParams(com.asim.protobuf.Akeychat.Param.newBuilder().setKey("group").setValue(group))
                .addParams(com.asim.protobuf.Akeychat.Param.newBuilder().setKey("reason").setValue("let me in")).build().toByteArray());
        IQ iq = new IQ("query", "ak:iq:mucroom-join-request") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                // Closing the opening query tag here puts the Base64 text in the element's body
                // instead of its attributes.
                xml.rightAngleBracket();
                xml.append(body);
                return xml;
            }
        };
        // Smack IQs default to type get, so the type is set here explicitly.
        iq.setType(IQ.Type.set);
        // sendStanza does not wait for a reply; the test sees that the request arrived only
        // through alice's notice list.
        c.sendStanza(iq);
    }

    @Test
    public void renamedPublicGroupLetsInTheOneWhoAsks() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click tab_mine").act("click ll_start_settings").act("until SettingsActivity")
                .act("click security_setting_txt").act("until SecuritySettingActivity").act("click \"ASKey\"").act("click \"OK\"")
                .act("back").act("back").act("click aukey_online_img").act("until Security mode is on.");
        app.act("click tab_contacts_layout").act("click group_btn").act("click add_friend_or_group").act("until UserListActivity")
                .act("click \"bob\"").act("click confirm_btn").act("until GroupChatActivity").act("click iv_other_op").act("until GroupInfoActivity")
                .act("click group_nick_text").act("until UserInfoModActivity").act("type group_nickname_input Team")
                .act("click group_nickname_cfm_btn").act("until GroupInfoActivity").act("until Changed.");
        // The nickname screen returns to GroupInfoActivity, which must show the new name before
        // the public toggle is touched.
        assertTrue(app.screen(), app.screen().contains("group_nick_text: Team"));
        // The fixed wait gives the toggle's request time to finish, since the test then checks the
        // toast text instead of waiting for a view.
        app.act("click groupchat_public_group_toggle_btn").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("[toast] Changed."));

        // This takes the first entry of all groups, so it relies on alice having only the group
        // made above.
        askToJoin(GroupManager.getInstance().getAllGroup().get(0).getSimpleName());
        // The three backs go from the group info screen to MainActivity; btnAgree is clicked only
        // after the reason text shows.
        app.act("back").act("back").act("back").act("until MainActivity").act("click tab_message").act("until Notifications").act("click \"Notifications\"")
                .act("until NotificationListActivity").act("until let me in").act("click btnAgree").act("until Accepted");
    }
}
