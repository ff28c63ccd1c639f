/*
 * Stores a backend access-until value that was captured when the adapter was built, not read when
 * invoke runs.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelSaveTrialAccessUntilClosure(
    private val viewModel: MainViewModel,
    private val backendAccessUntilMs: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.repository.saveTrialAccessUntil(backendAccessUntilMs)
    }
}
