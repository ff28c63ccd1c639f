package com.talririx.vpn.data

/**
 * Local view of the VPN session when the back end gives no status.
 */
enum class SessionStatus { ACTIVE, DISCONNECTED, FAILED, CHECKING, REQUESTING_CONFIG }
