package ak.im.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ID card and phone number checks of sign-up and real-name forms. */
public class IdCardUtilsTest {
    private final IdCardUtils u = IdCardUtils.INSTANCE;

    @Test
    public void idNumberNeedsARealBirthDateAndItsCheckCode() {
        assertTrue(u.checkIDNo("11010519491231002X"));
        assertTrue(u.checkIDNo("11010519491231002x"));
        assertTrue(u.checkIDNo("440304200001011239"));
        assertFalse(u.checkIDNo("440304200001011238"));   // wrong check code
        assertFalse(u.checkIDNo("110105194902300020"));   // 30 February, check code right
        assertFalse(u.checkIDNo("44030420000101123"));    // 17 characters
        assertFalse(u.checkIDNo(null));
    }

    @Test
    public void mobileNumbers() {
        assertTrue(u.isMobileNumber("13812345678"));
        assertFalse(u.isMobileNumber("12812345678"));
        assertFalse(u.isMobileNumber("1381234567"));
        assertFalse(u.isMobileNumber("+8613812345678"));
        assertTrue(u.isCountryMobileNumber("+85291234567"));
        assertFalse(u.isCountryMobileNumber("1234"));
        assertFalse(u.isCountryMobileNumber("+852-9123-4567"));
    }
}
