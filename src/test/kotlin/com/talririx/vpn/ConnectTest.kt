package com.talririx.vpn

import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 6: connect and disconnect. */
class ConnectTest : AppTest() {
    @Test
    fun paidClientConnectsThroughTheTunnelAndDisconnects() {
        signInPaid()
        connect()
        assertEquals("nl1.vpn-service.example", state.server)
        tap("Подключено")
        until(what = "Disconnected") { state.status == "Disconnected" }
    }
}
