package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * Who read a group message: alice sends a message to her new group with bob; bob (his client: a second app can't run
 * in one JVM) reads it, his client telling the group so as the app does (MessageManager.setReadToServer); alice's
 * message then shows it read by all, and its receipt opens the details, where bob is among those who read it. A group
 * bob makes with alice while she is online shows in her chats at once, with its text unread, and the first group's texts
 * still reach her. Her open groups list takes both groups: the one she makes, and the one she is brought into.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupReceiptJobsTest {
    /** bob's client: joins a group he is invited to and reads each message sent to it. */
    private static XMPPTCPConnection bobReadsWhatHeGets() throws Exception {
        StandIn.start();
        XMPPTCPConnection c = StandIn.client("bob", "pw2", "peer");
        c.connect().login();
        MultiUserChatManager.getInstanceFor(c).addInvitationListener((conn, room, inviter, reason, password, message, invite) -> {
            room.addMessageListener(m -> {
                Object id = JivePropertiesManager.getProperty(m, "message.prop.id");
                if (id == null) return;
                Message read = room.createMessage();
                JivePropertiesManager.addProperty(read, "message.prop.type", "message.prop.type.ctrl");
                JivePropertiesManager.addProperty(read, "message.prop.ctrl.msgtype", "read_receipt");
                JivePropertiesManager.addProperty(read, "message.prop.chattype", "group");
                JivePropertiesManager.addProperty(read, "message.prop.read.ids", id.toString());
                try {
                    room.sendMessage(read);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            try {
                room.join(Resourcepart.from("bob"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return c;
    }

    @Test
    public void senderSeesWhoReadHisGroupMessage() throws Exception {
        XMPPTCPConnection bob = bobReadsWhatHeGets();
        AppDriver app = StandIn.secureLogin("alice", "pw1")
                .act("click tab_contacts_layout").act("click group_btn").act("click add_friend_or_group").act("until UserListActivity")
                .act("click \"bob\"").act("click confirm_btn").act("until GroupChatActivity")
                .act("type chat_content hello").act("click chat_normal_sendbtn").act("until receipts_txt: All read")
                .act("click receipts_txt").act("until GroupReceiptDetailsActivity").act("until group_element_nickname: bob");
        assertTrue(app.screen(), app.screen().contains("read_msg_count_tv: Read (1)") && app.screen().contains("unread_msg_count_tv: Unread (0)"));
        // bob's client makes a group with alice while she is online: her open groups list takes it, her chats show it at once, its text unread
        app.act("back").act("back").act("back").act("until MainActivity").act("until Groups I manage(1)");
        MultiUserChat m = StandIn.group(bob, "lunch", "alice", "Team lunch plan");
        app.act("until Groups I joined(1)").act("click \"Groups I joined(1)\"").act("until group_user_number: 2");
        app.act("click tab_message").act("until session_last_msg_txt: Team lunch plan");
        assertTrue(app.screen(), app.screen().contains("contact_name_txt: lunch") && app.screen().contains("session_unread_txt: 1"));
        // she is still in the first group: bob's next text there reaches her
        for (org.jxmpp.jid.EntityBareJid r : MultiUserChatManager.getInstanceFor(bob).getJoinedRooms())
            if (!r.equals(m.getRoom())) MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(r).sendMessage("Still on for Friday");
        app.act("until session_last_msg_txt: Still on for Friday");
    }
}
