/*
 * Counts down a grace period one second at a time and publishes the remaining seconds. When it
 * finishes, it stops the VPN if still active and resets the counter to zero.
 */
package com.talririx.vpn

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

class StartGraceCountdown(private val totalSeconds: Int, private val viewModel: MainViewModel) {
                suspend fun run() {
                    var remaining = totalSeconds
                    // With totalSeconds 3, the UI sees 2, 1 and 0 over about three seconds; a
                    // value of zero or less skips the loop.
                    while (remaining > 0) {
                        delay(1000)
                        remaining--
                        viewModel._uiState.update { it.copy(graceSecondsLeft = remaining) }
                    }
                    if (viewModel.uiState.value.status == "Connected" || viewModel.uiState.value.status == "Connecting") {
                        viewModel.vpnController.stop()
                    }
                    viewModel._uiState.update {
                        it.copy(
                            graceSecondsLeft = 0,
                        )
                    }
                }
            }
