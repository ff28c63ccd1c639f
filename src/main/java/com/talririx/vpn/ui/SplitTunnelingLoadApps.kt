/*
 * Scans installed applications into AppEntry rows, picks the enabled package set, then sorts and
 * publishes the list. In block mode with blank bypassApps, the set is seeded from entries flagged
 * isDefaultExclusion; otherwise the current set is kept.
 */
package com.talririx.vpn.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import com.talririx.vpn.data.SettingsState
import kotlinx.coroutines.CoroutineScope

// Класс для загрузки списка приложений
internal class SplitTunnelingLoadApps(
    private val ctx: Context,
    private val enabledPackages: MutableState<Set<String>>,
    private val settings: SettingsState,
    private val mode: MutableState<String>,
    private val appList: MutableState<List<AppEntry>>,
    private val isLoading: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val pm = ctx.packageManager
        // One snapshot gives every entry the same view of the enabled set.
        val enabledSnapshot = enabledPackages.value.toSet()
        val loaded = pm.getInstalledApplications(PackageManager.GET_META_DATA).mapNotNull { app ->
            runCatching {
                AppEntry(
                    app.packageName,
                    app.loadLabel(pm).toString(),
                    null,
                    (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                    app.packageName in enabledSnapshot
                )
            }.getOrNull()
        }

        val isFirstRun = settings.bypassApps.isBlank() && mode.value == "block"
        val effectivePkgs = if (isFirstRun) loaded.filter { it.isDefaultExclusion }.map { it.packageName }.toSet()
        else enabledPackages.value.toSet()

        // Sort keys: enabled first (false sorts before true), then non-system apps, then lowercase
        // label; e.g. an enabled system app comes before a disabled user app.
        val sorted = loaded.sortedWith(
            compareBy({ it.packageName !in effectivePkgs }, { it.isSystem }, { it.label.lowercase() })
        )

        if (isFirstRun) enabledPackages.value = effectivePkgs.toMutableSet()
        appList.value = sorted
        isLoading.value = false
    }
}
