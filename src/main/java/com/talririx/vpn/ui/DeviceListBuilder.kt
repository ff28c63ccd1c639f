/*
 * Fills a LazyColumn with a labels header, then one row per device with a hairline divider after
 * each, then a footer. Rows are keyed by deviceId, so the ids must be unique in the list.
 */
package com.talririx.vpn.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.talririx.vpn.data.DeviceInfo

/** Builds the LazyColumn device list. */
internal class DeviceListBuilder(
    private val devices: List<DeviceInfo>,
    private val onRemove: (String) -> Unit,
    private val onRename: (String, String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { DeviceManagerLabels() }
        lazyColumn.items(
            devices.size,
            key = { idx -> devices[idx].deviceId },
        ) { idx ->
            val device = devices[idx]
            // The callbacks close over this device's deviceId, so the parent learns which device
            // was acted on.
            DeviceRow(
                device = device,
                onRemove = { onRemove(device.deviceId) },
                onRename = { newName -> onRename(device.deviceId, newName) },
            )
            Hairline()
        }
        lazyColumn.item { DeviceManagerFooter() }
    }
}
