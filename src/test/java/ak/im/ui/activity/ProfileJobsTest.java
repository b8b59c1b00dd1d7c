/*
 * alice edits her nickname, region and organisation duty in the app, and each change is checked on
 * ProfileActivity. bob's separate Smack connection then reads her new nickname from her vCard.
 * carol's own client sets her profile through a raw IQ, and alice finds her by the new ID and sees
 * those fields on carol's profile. The closing walk through the address book shows alice's changed
 * duty in the organisation tree.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** My profile against the server stand-in: a new nickname, a region picked province by city, and a new duty in the
 * department that the organisation lists me in; what another account set in its profile, seen on its profile and found by its ID. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileJobsTest {
    static {
        System.setProperty("standin.users", "alice:pw1:13800000001,bob:pw2:13800000002,carol:pw3");
        // alice is staff in Sales under HQ, so her organisation line reads HQ/Sales with her duty.
        // carol's entry gives her the line HQ/Sales Clerk.
        System.setProperty("standin.more", "--departments 1:HQ,2:Sales:1 --staff alice:2:Manager,carol:2:Clerk");
    }

    /** carol's client sets her nickname (57), region (25) and ID (17), as the app sends them (user-public-set). */
    private static void carolSetsHerProfile() throws Exception {
        XMPPTCPConnection c = StandIn.client("carol", "pw3", "peer");
        c.connect().login();
        // The Param list is built as a protobuf ParamRequest, then Base64-encoded so it can sit as
        // text inside the IQ's child element.
        String body = java.util.Base64.getEncoder().encodeToString(com.asim.protobuf.Akeychat.ParamRequest.newBuilder()
                .addParams(com.asim.protobuf.Akeychat.Param.newBuilder().setKey("57").setValue("Carol C"))
                .addParams(com.asim.protobuf.Akeychat.Param.newBuilder().setKey("25").setValue("Beijing Haidian"))
                .addParams(com.asim.protobuf.Akeychat.Param.newBuilder().setKey("17").setValue("carol2026")).build().toByteArray());
        // An anonymous IQ writes the element query in the namespace ak:iq:user-public-set and puts
        // the Base64 text in its body.
        IQ iq = new IQ("query", "ak:iq:user-public-set") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                // The opening tag must be closed before the body is appended; otherwise the text
                // would land inside the tag.
                xml.rightAngleBracket();
                xml.append(body);
                return xml;
            }
        };
        iq.setType(IQ.Type.set);
        // nextResultOrThrow blocks until the server answers and throws on an error reply or a
        // timeout, so the profile is set before the app searches for it.
        c.createStanzaCollectorAndSend(iq).nextResultOrThrow();
    }

    @Test
    public void myProfileAndAnothersAsOthersSeeThem() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click ll_head").act("until ProfileActivity")
                .act("click ll_nickname").act("until ModifyUserInfoActivity").act("type edit_btn Alice W")
                .act("click confirm_btn").act("until ProfileActivity").act("until user_nickname_txt: Alice W");
        app.act("click ll_address").act("until LocationProvinceActivity").act("click \"Beijing\"").act("click \"Haidian\"")
                .act("until ProfileActivity").act("until user_location_txt: Beijing Haidian");
        XMPPTCPConnection bob = StandIn.client("bob", "pw2", "peer");
        bob.connect().login();
        // The nickname is read from alice's vCard over bob's connection, which shows the edit
        // reached the server and not only the screen.
        assertEquals("Alice W", VCardManager.getInstanceFor(bob).loadVCard(JidCreate.entityBareFrom("alice@localhost")).getNickName()); // what others see
        app.act("until user_org_txt: HQ/Sales Manager").act("click ll_user_org").act("until OrganizationEditPreActivity")
                .act("click \"Manager\"").act("until OrganizationEditActivity").act("type duty_txt Director")
                .act("click input_cfm_btn").act("until OrganizationEditPreActivity").act("back")
                .act("until ProfileActivity").act("until user_org_txt: HQ/Sales Director");
        carolSetsHerProfile(); // seen on her profile, found by her ID
        // Searching carol2026 finds carol only because her IQ set that ID. Each field checked on
        // UserInfoActivity matches a Param she sent.
        app.act("back").act("until MainActivity").act("click tab_contacts_layout").act("click add_friend_or_group")
                .act("until AddUserActivity").act("click search_view").act("until SearchActivity")
                .act("type global_search_input carol2026").act("wait 1500").act("click view").act("until ID:carol2026")
                .act("click view").act("until UserInfoActivity").act("until user_nickname_txt: Carol C")
                .act("until user_location_txt: Beijing Haidian").act("until tv_asimid: carol2026").act("until user_org_txt: HQ/Sales Clerk");
        // Back in the address book, the tree under HQ and Sales now lists Director, the duty alice
        // set above.
        app.act("back").act("back").act("until AddUserActivity").act("click ll_address").act("until AddressBookActivity").act("until HQ") // the server's tree
                .act("click \"HQ\"").act("until Sales").act("wait 600").act("click \"Sales\"").act("until Director");
    }
}
