/*
 * Returns the trial session id fetched from the view model's repository.
 */
package com.talririx.vpn

class TrialSessionIdReader(private val viewModel: MainViewModel) {
        suspend fun run(): Int {
            return viewModel.repository.getTrialSessionId()
        }
    }
