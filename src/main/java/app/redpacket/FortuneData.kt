package app.redpacket

/**
 * The wallet summary of the fortune page, in yuan: money received, money spent, the balance, and
 * the points and coupons held, and whether the pay password is set (1). Also cached as JSON for when the server can't be reached.
 */
data class FortuneData(
        val income: Double,
        val expend: Double,
        val balance: Double,
        val integral: Double,
        val coupon: Double,
        val pwdSet: Int = 0
)
