/*
 * Calls refreshStatus once a minute until the calling coroutine is cancelled.
 */
package com.talririx.vpn

import kotlinx.coroutines.delay

private suspend fun MainViewModel.refreshStatusPeriodically() {
    while (true) {
        delay(60_000)
        refreshStatus()
    }
}
