/*
 * Registers the device on the IO dispatcher, then feeds each emitted session to a collector that
 * updates the view model.
 */
package com.talririx.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RetryDeviceRegistration(private val viewModel: MainViewModel) {
            suspend fun run() {
                // Any failure during registration or collection is caught and discarded.
                runCatching {
                    val session = withContext(Dispatchers.IO) { viewModel.repository.registerDevice() }
                    session.collect(RetryDeviceRegistrationCollector(viewModel))
                }
            }
        }
