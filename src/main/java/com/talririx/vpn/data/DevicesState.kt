package com.talririx.vpn.data

/**
 * Outcome of loading this client's devices; hiddenCount is how many are not listed.
 */
sealed class DevicesState {
    data class Success(val devices: List<DeviceInfo>, val hiddenCount: Int) : DevicesState()
    data class Error(val message: String) : DevicesState()
}
