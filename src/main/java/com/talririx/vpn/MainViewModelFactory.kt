/*
 * Builds MainViewModel for any requested class, passing the application context instead of the
 * given one, plus a fresh repository and VPN controller built from that context.
 */
package com.talririx.vpn

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.talririx.vpn.data.AppRepository
import com.talririx.vpn.vpn.VpnController

class MainViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val appContext = context.applicationContext
        return MainViewModel(appContext, AppRepository(appContext), VpnController(appContext)) as T
    }
}
