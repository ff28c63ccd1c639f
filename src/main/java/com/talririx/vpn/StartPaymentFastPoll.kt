/*
 * Polls subscription status every five seconds, up to ten times, and stops early once the UI state
 * reports premium.
 */
package com.talririx.vpn

import android.util.Log
import kotlinx.coroutines.delay

class StartPaymentFastPoll(private val viewModel: MainViewModel) {
                suspend fun run() {
                    repeat(10) { i ->
                        delay(5000)
                        viewModel.refreshStatus()
                        if (viewModel.uiState.value.isPremium) {
                            // The log turns the zero-based index into elapsed seconds, so i of 2
                            // gives 15s.
                            Log.i("MainViewModel", "Payment confirmed after ${(i + 1) * 5}s, stopping fast poll")
                            return
                        }
                    }
                }
            }
