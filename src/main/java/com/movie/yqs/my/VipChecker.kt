package com.movie.yqs.my

/**
 * Membership comes from the user's account, a sign-in service not built here: every user is not
 * VIP, unless a test sets [vip].
 */
object VipChecker {
    internal var vip = false

    fun isVip() = vip
}
