/*
 * Asks the repository to stop the given trial session and returns its Boolean result.
 */
package com.talririx.vpn

class TrialSessionStopper(private val viewModel: MainViewModel, private val sessionId: Int) {
            suspend fun run(): Boolean {
                return viewModel.repository.stopTrialSession(sessionId)
            }
        }
