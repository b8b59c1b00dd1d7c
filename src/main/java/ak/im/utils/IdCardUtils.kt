package ak.im.utils

/** Checks of mainland ID card and mobile numbers. */
object IdCardUtils {
    private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val CHECK_CODES = "10X98765432"

    /** An 18-character ID number: birth date valid and the last character its check code. */
    fun checkIDNo(id: String?): Boolean {
        if (id == null || !Regex("^\\d{17}[\\dXx]$").matches(id)) return false
        val birth = id.substring(6, 14)
        val f = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).apply { isLenient = false }
        try {
            f.parse(birth)
        } catch (e: java.text.ParseException) {
            return false
        }
        val sum = (0 until 17).sumOf { (id[it] - '0') * WEIGHTS[it] }
        return CHECK_CODES[sum % 11] == id[17].uppercaseChar()
    }

    /** A mainland mobile number: 11 digits starting with 1 and a second digit from 3 to 9. */
    fun isMobileNumber(mobile: String?): Boolean = mobile != null && Regex("^1[3-9]\\d{9}$").matches(mobile)

    fun isMobileNumberNew(mobile: String?): Boolean = isMobileNumber(mobile)

    /** A mobile number of any country: digits only, 5 to 15 of them, optionally after "+". */
    fun isCountryMobileNumber(mobile: String?): Boolean = mobile != null && Regex("^\\+?\\d{5,15}$").matches(mobile)

    /** A folder named with a mobile number (its digits are then partly hidden when shown). */
    fun isImagePhoneNumber(name: String?): Boolean = isMobileNumber(name)
}
