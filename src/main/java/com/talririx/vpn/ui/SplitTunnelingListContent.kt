/*
 * Builds a lazy list of apps for split tunneling, where each entry becomes a toggle row followed
 * by a hairline and is keyed by its package name. A row is checked when the shared
 * enabled-packages set holds its package. Every row's toggle comes from splitTunnelingToggle with
 * the same state, save callback, settings and mode. A blank query splits the list into two headed
 * sections, and any other query shows the given entries flat.
 */
package com.talririx.vpn.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.MutableState
import com.talririx.vpn.data.SettingsState

internal class SplitTunnelingListContent(
    private val filtered: List<AppEntry>,
    private val searchQueryDelegate: MutableState<String>,
    private val enabledPackages: MutableState<Set<String>>,
    private val onSave: (SettingsState) -> Unit,
    private val settings: SettingsState,
    private val modeDelegate: MutableState<String>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Without a search query the default exclusions get their own section above the rest.
        if (searchQueryDelegate.value.isBlank()) {
            lazyColumn.item { SectionHeader("Рекомендуемые") }
            // Entries keep the order they have in filtered.
            val items = filtered.filter { (it.isDefaultExclusion) }
            // Keys are package names, and filter and filterNot split the entries on one flag, so
            // no entry is placed in both sections.
            lazyColumn.items(
                count = items.size,
                key = { index -> items[index].packageName },
                contentType = { null },
                itemContent = { index ->
                    val entry = items[index]
                    AppToggleRow(
                        entry = entry,
                        checked = (enabledPackages.value.contains(entry.packageName)),
                        onCheckedChange = splitTunnelingToggle(
                            enabledPackages,
                            entry,
                            onSave,
                            settings,
                            modeDelegate,
                        ),
                    )
                    Hairline()
                },
            )
            lazyColumn.item { SectionHeader("Другие приложения") }
        }
        // For example, with five entries of which two are flagged, a blank query gives two
        // recommended rows and three others, while a non-blank query shows all five with no
        // headers.
        val items = if (searchQueryDelegate.value.isBlank()) filtered.filterNot {
            (it.isDefaultExclusion)
        } else filtered
        lazyColumn.items(
            count = items.size,
            key = { index -> items[index].packageName },
            contentType = { null },
            itemContent = { index ->
                val entry = items[index]
                AppToggleRow(
                    entry = entry,
                    checked = (enabledPackages.value.contains(entry.packageName)),
                    onCheckedChange = splitTunnelingToggle(
                        enabledPackages,
                        entry,
                        onSave,
                        settings,
                        modeDelegate,
                    ),
                )
                Hairline()
            },
        )
        // A 24 dp spacer closes the list in both cases.
        lazyColumn.item { Spacer(Modifier.height(24.dp)) }
    }
}
