package com.talririx.vpn

/** Stages of the VPN connection flow. */
enum class ConnectionStage { IDLE, CHECKING_ACCESS, REQUESTING_CONFIG, STARTING_TUNNEL, SWITCHING_SERVER, CONNECTED }
