/*
 * Clears the stored trial state through the view model's repository.
 */
package com.talririx.vpn

class TrialStateClearer(private val viewModel: MainViewModel) {
            suspend fun run() {
                viewModel.repository.clearTrialState()
            }
        }
