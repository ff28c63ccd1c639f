/*
 * Loads mobile plans on the IO dispatcher and mirrors progress in MainViewModel's UI state: the
 * loading flag is raised and any old error cleared first, then either the plans or the error
 * message are stored.
 */
package com.talririx.vpn

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class MainViewModelLoadPlansClosure(
    private val viewModel: MainViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel._uiState.update { it.copy(plansLoading = true, plansError = null) }
        runCatching {
            withContext(Dispatchers.IO) { viewModel.repository.getMobilePlans() }
        }.onSuccess { plans ->
            viewModel.plansLoaded = true
            // On failure plansLoaded is not touched and the existing plans stay in state.
            viewModel._uiState.update { it.copy(plans = plans, plansLoading = false) }
        }.onFailure { error ->
            Log.w("MainViewModel", "loadPlans failed — fallback active: ${error.message}")
            // plansError can end up null when the exception has no message.
            viewModel._uiState.update {
                it.copy(
                    plansLoading = false,
                    plansError = error.message
                )
            }
        }
    }
}
