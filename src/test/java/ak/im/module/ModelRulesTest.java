package ak.im.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The rules the message, contact and server models carry: names, sorting, identity, parses and parcels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelRulesTest {

    private static User user(String name, String nick, String remark) {
        User u = new User(name);
        u.setNickName(nick);
        u.setRemarkNickName(remark);
        return u;
    }

    @Test
    public void displayNamePrefersRemarkThenNicknameThenAccount() {
        assertEquals("Boss", user("u1", "Bob", "Boss").getDisplayName());
        assertEquals("Bob", user("u1", "Bob", "").getDisplayName());
        assertEquals("u1", user("u1", null, null).getDisplayName());
        assertEquals("Bob", user("u1", "Bob", "Boss").getDisplayName2());
    }

    @Test
    public void sortLetterIsThePinyinInitialOrHash() {
        assertEquals("Z", user("u1", "张三", null).getSortLetters());
        assertEquals("A", user("u1", "alice", null).getSortLetters());
        assertEquals("#", user("u1", "123", null).getSortLetters());
        AKBot bot = JSON.parseObject("{\"name\":\"b1\",\"nick\":\"小助手\"}", AKBot.class);
        assertEquals("X", bot.getSortLetters());
    }

    @Test
    public void usersAreTheSameByJidAndKeepTheirNamesThroughAParcel() {
        User a = user("u1", "Bob", "Boss");
        a.setJID("u1@example");
        a.setUser_role_id(3);
        User b = user("other", "Ann", null);
        b.setJID("u1@example");
        assertEquals(a, b);
        assertNotEquals(new User("u1"), new User("u1"));

        Parcel p = Parcel.obtain();
        a.writeToParcel(p, 0);
        p.setDataPosition(0);
        User back = User.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals("Boss", back.getDisplayName());
        assertEquals("u1@example", back.getJID());
        assertEquals(3, back.getUser_role_id());
    }

    @Test
    public void attachmentLeavesLocalPathsOutOfWhatItSends() {
        Attachment a = new Attachment();
        a.setSrcUri("/sdcard/a.jpg");
        a.setFileStatus("download");
        a.setKey("k1");
        a.setWidth("640");
        Attachment sent = Attachment.loads(a.dumps(false));
        assertNull(sent.getSrcUri());
        assertNull(sent.getFileStatus());
        assertEquals("k1", sent.getKey());
        assertEquals(640, sent.getWidth());
        assertEquals("/sdcard/a.jpg", Attachment.loads(a.dumps(true)).getSrcUri());
        assertNull(Attachment.loads("").getKey());
    }

    @Test
    public void messageCrossesAParcelWithItsAttachment() {
        ChatMessage m = new ChatMessage();
        m.setUniqueId("uid1");
        m.setType("image");
        m.setChatType("group");
        m.setmSeqNO(42);
        Attachment a = new Attachment();
        a.setKey("k1");
        a.setFilename("x.GIF");
        m.setAttachment(a);
        Parcel p = Parcel.obtain();
        m.writeToParcel(p, 0);
        p.setDataPosition(0);
        ChatMessage back = ChatMessage.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals("uid1", back.getUniqueId());
        assertEquals(42, back.getmSeqNO());
        assertEquals("k1", back.getAttachment().getKey());
        assertTrue(back.isGif());
    }

    @Test
    public void messageKindsAndStates() {
        assertTrue(ChatMessage.isGeneralizedSingleMessage("unstable"));
        assertFalse(ChatMessage.isGeneralizedSingleMessage("group"));
        assertTrue(ChatMessage.isRefMessage("uid1", null, "hello"));
        assertFalse(ChatMessage.isRefMessage(null, "src", "hello"));
        assertFalse(ChatMessage.isRefMessage("uid1", "", ""));
        assertTrue(IMMessage.isNormalStatus("success"));
        assertFalse(IMMessage.isNormalStatus("inprogress"));
        ChatMessage card = new ChatMessage();
        card.loadsCardInfo("{\"name\":\"u2\",\"akeyid\":\"A2\",\"card_type\":\"group\"}");
        assertEquals("A2", card.getCardInfo().akeyId);
        assertEquals("group", card.getCardInfo().cardType);
    }

    @Test
    public void botMenuSkipsEntriesThatAreNotObjects() {
        List<AKBot.BotMenu> menu = AKBot.getBotMenuList(
                JSON.parseArray("[{\"name\":\"Help\",\"type\":1,\"content\":\"?\"},\"junk\"]"));
        assertEquals(1, menu.size());
        assertEquals(1, menu.get(0).type);
        assertTrue(AKBot.getBotMenuList(null).isEmpty());
    }

    @Test
    public void serverIsReadFromDiscoveryJsonAndKeepsIt() {
        String json = "{\"enterpriseId\":\"acme\",\"appSrvHost\":\"app.acme.example\",\"appSrvPort\":443,"
                + "\"xmppPort\":5222}";
        Server s = Server.loads(json);
        assertEquals("acme", s.getEnterpriseId());
        assertEquals(443, s.getAppSrvPort());
        assertEquals(json, s.getSeverData());
        assertEquals("https://", s.getSvrUrltype());
        assertNull(Server.loads(""));
        assertNull(Server.loads("[]"));
    }

    @Test
    public void serverAnswersParseByTheirWireNames() {
        Gson gson = new Gson();
        ImageTokenResult token = gson.fromJson(
                "{\"return_code\":0,\"Host\":\"check.example\",\"description\":\"ok\",\"sign\":\"s\"}",
                ImageTokenResult.class);
        assertEquals("check.example", token.getHost());
        assertEquals("ok", token.getReturn_msg());
        RequestSignUpResult signUp = gson.fromJson(
                "{\"return_code\":3,\"description\":\"taken\",\"reqid\":\"r1\",\"username\":\"u1\"}",
                RequestSignUpResult.class);
        assertEquals(3, signUp.getReturnCode());
        assertEquals("r1", signUp.getReqId());
        assertEquals("u1", signUp.getUserName());
    }
}
