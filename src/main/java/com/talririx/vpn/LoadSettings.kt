/*
 * Reads settings from the repository on the IO dispatcher, then stores them in the UI state.
 */
package com.talririx.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loadSettings() {
    val settings = withContext(Dispatchers.IO) { repository.loadSettings() }
    _uiState.update { it.copy(settings = settings) }
}
