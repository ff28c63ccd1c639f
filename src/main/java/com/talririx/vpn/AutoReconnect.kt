/*
 * Waits three seconds, then calls connect only if the UI status still reads Failed, so a recovered
 * tunnel is left alone.
 */
package com.talririx.vpn

import android.util.Log
import kotlinx.coroutines.delay

internal class AutoReconnect(private val model: MainViewModel) {
    suspend fun run() {
        delay(3000)
        if (model.uiState.value.status == "Failed") {
            Log.i("MainViewModel", "Auto-reconnect after dead tunnel")
            model.connect()
        }
    }
}
