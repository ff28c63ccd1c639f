/*
 * Declares four states whose ordinals run disconnected, connecting, connected, then disconnecting.
 */
package com.talririx.vpn.ui

enum class ConnectHeroState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }
