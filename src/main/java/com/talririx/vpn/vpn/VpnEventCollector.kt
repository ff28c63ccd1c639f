package com.talririx.vpn.vpn

import android.util.Log
import com.talririx.vpn.data.formatBytes
import kotlinx.coroutines.flow.FlowCollector

class VpnEventCollector(private val controller: VpnController) :
    FlowCollector<VpnEvent> {
    override suspend fun emit(value: VpnEvent) {
        // A raw "Connected" never reaches the status flow here; the controller's probe decides
        // what the UI shows, so any failover job still running is cancelled first and the probe
        // takes its place.
        if (value.status == "Connected") {
            Log.i("VpnController", "raw_connected_intercepted \u2014 holding UI until dataplane validated")
            controller.failoverJob?.cancel()
            controller.failoverJob = controller.launchProbeAfterConnect()
            return
        }
        // A failover stops the service before it launches the next server: that stop's "Disconnected"
        // arrives while the controller is already "Connecting", and is not the end of the session.
        // Any other stop while connecting (the notification's "Отмена") ends the attempt.
        if (value.status == "Disconnected" && controller._status.value == "Connecting") {
            if (controller.failoverStopPending) { controller.failoverStopPending = false; return }
            controller.failoverJob?.cancel()
        }
        if (value.status.isNotBlank()) {
            controller._status.value = value.status
            // Terminal states reset the counters so the last session's totals are not shown after
            // disconnect.
            if (value.status == "Disconnected" || value.status == "Failed") {
                controller._traffic.value = TrafficSnapshot()
            }
        }
        // A blank status carries a traffic update.
        if (value.status.isBlank()) {
            // Total is upload plus download, e.g. 300 + 700 bytes gives 1000 before formatting.
            controller._traffic.value = TrafficSnapshot(
                formatBytes(value.uploadTotalBytes),
                formatBytes(value.downloadTotalBytes),
                formatBytes(value.uploadTotalBytes + value.downloadTotalBytes),
                value.uploadBps,
                value.downloadBps
            )
        }
    }
}
