/*
 * Waits until an absolute wall-clock deadline, then stops the VPN if it is still connected or
 * connecting.
 */
package com.talririx.vpn

import android.util.Log
import kotlinx.coroutines.delay

class StartAccessUntilTimer(private val accessUntilMs: Long, private val viewModel: MainViewModel) {
            suspend fun run() {
                val remaining = accessUntilMs - System.currentTimeMillis()
                // A deadline already in the past skips the wait: an accessUntilMs 5000 ms behind
                // now gives remaining -5000, so the status check runs at once.
                if (remaining > 0) {
                    delay(remaining)
                }
                if (viewModel.uiState.value.status == "Connected" || viewModel.uiState.value.status == "Connecting") {
                    Log.i("MainViewModel", "access_until reached, disconnecting")
                    viewModel.vpnController.stop()
                }
            }
        }
