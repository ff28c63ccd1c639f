/*
 * Adapts a ComponentActivity to a no-argument function, so the default ViewModel factory is only
 * read from the activity when invoke runs.
 */
package com.talririx.vpn

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/** Supplies the activity's default ViewModel factory. */
class MainActivityDefaultViewModelFactoryClosure(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
