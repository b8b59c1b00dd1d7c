/*
 * Checks the pure helpers of DiscoverExtKt with fixed inputs and no setup: bit flags kept in a
 * policy int, the mapping of domain names to server IDs, and the sorting of numeric result codes
 * into those that stop a parse and those handled after login. Each test calls the static functions
 * directly, so the tests share no state and can run in any order.
 */
package ak.im.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The discovery rules of DiscoverExt.kt: policy flags, server IDs and the codes that stop a parse. */
public class DiscoverExtTest {

    @Test
    public void flagsNeedEveryBitAndRemoveOnlyTheirOwn() {
        int policy = DiscoverExtKt.addFlag(1, 4);            // init + refresh
        assertTrue(DiscoverExtKt.hasFlag(policy, 4));
        assertFalse(DiscoverExtKt.hasFlag(policy, 2));
        assertFalse(DiscoverExtKt.hasFlag(policy, 4 | 2));   // one bit of two is not enough
        // An empty mask has no bit missing, so hasFlag holds for 0 whatever the policy is.
        assertTrue(DiscoverExtKt.hasFlag(policy, 0));
        // Bit 2 is added and then removed, so the result equals the original policy, which shows
        // that removeFlag clears only the bits it is given.
        int noCache = DiscoverExtKt.removeFlag(policy | 2, 2);
        assertEquals(policy, noCache);
        // Removing a bit that is not set leaves the policy unchanged.
        assertEquals(policy, DiscoverExtKt.removeFlag(policy, 2));
    }

    @Test
    public void serverIdOfKnownDomainsIsTheirFirstLabel() {
        assertEquals("acme", DiscoverExtKt.toServerID("acme.app.charlie.example"));
        // Matching the domain ignores case, but the first label keeps its own case.
        assertEquals("Acme", DiscoverExtKt.toServerID("Acme.ENTERPRISE.Alpha.example"));
        // This domain maps to a fixed ID that is not one of its labels.
        assertEquals("echo", DiscoverExtKt.toServerID("Service.Alpha.Example"));
        // An unknown domain comes back whole, and a bare label comes back as it is.
        assertEquals("acme.other.example", DiscoverExtKt.toServerID("acme.other.example"));
        assertEquals("acme", DiscoverExtKt.toServerID("acme"));
        // isID holds for the dot-free result and fails for a full domain.
        assertTrue(DiscoverExtKt.isID("acme"));
        assertFalse(DiscoverExtKt.isID("acme.other.example"));
    }

    @Test
    public void invalidErrorAndOfflineCodesStopTheParse() {
        for (int code : new int[]{65539, 65543, 65400, 100004, 1, 600000, 600001, 600003}) {
            assertTrue("code " + code, DiscoverExtKt.needStopParse(code));
        }
        // 0 is the success code; the other three are codes that must not stop the parse.
        for (int code : new int[]{0, 600002, 200005, 65549}) {
            assertFalse("code " + code, DiscoverExtKt.needStopParse(code));
        }
        assertTrue(DiscoverExtKt.TLSErrors(400006));
    }

    @Test
    public void afterLoginTheErrorsOf65546And65547AreNotHandled() {
        assertTrue(DiscoverExtKt.ServerErr(65546));
        // 65546 counts as a server error but is left alone after login, and so is 65547.
        assertFalse(DiscoverExtKt.ServerErrNeedHandleAfterLogin(65546));
        assertFalse(DiscoverExtKt.ServerErrNeedHandleAfterLogin(65547));
        assertTrue(DiscoverExtKt.ServerErrNeedHandleAfterLogin(65400));
        assertFalse(DiscoverExtKt.ServerErrNeedHandleAfterLogin(65539));
    }
}
