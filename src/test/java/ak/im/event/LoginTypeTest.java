package ak.im.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which login actions count as a login, and which of them as an automatic one. */
public class LoginTypeTest {

    @Test
    public void onlyAfterSignUpAndNormalStartAreAutoLogins() {
        assertTrue(LoginType.isAutoLogin("auto_login_after_sign_up"));
        assertTrue(LoginType.isAutoLogin("normal_auto_login"));
        assertFalse(LoginType.isAutoLogin("manual_login"));
        assertTrue(LoginType.isBelongLoginType("manual_login"));
        assertTrue(LoginType.isBelongLoginType("AnyOffice"));
        assertFalse(LoginType.isBelongLoginType("anyoffice"));
        assertFalse(LoginType.isBelongLoginType("logout"));
    }
}
