package com.talririx.vpn.data

/** What GET /status says of the stored client: access end (epoch ms), paid flag, detail text. */
data class SessionRefresh(val accessUntil: Long, val isPremium: Boolean, val detail: String)

/** Subscription as the plans and payment screens read it; status is "active" while paid. */
data class SubscriptionStatus(val status: String, val isActive: Boolean, val subscriptionId: String?)

/** Local session state from the tunnel. */
data class LocalSession(val status: SessionStatus)
