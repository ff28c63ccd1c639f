/*
 * Holds, as one immutable snapshot, everything the main screen shows: connection status and
 * traffic, plan and trial data, payment and device-limit details, OTP and deep-link login
 * progress, modal flags and settings. Every field has a default, so a no-argument instance is a
 * usable starting state: status "Disconnected", screen "main", traffic totals "0 B", no modal
 * shown and empty plan and device lists.
 */
package com.talririx.vpn

import com.talririx.vpn.data.DeviceInfo
import com.talririx.vpn.data.MobilePlan
import com.talririx.vpn.data.SettingsState

/**
 * Being a data class, a change is made with copy() naming only the altered fields, and equality
 * compares every field, so two states differ if any one flag or string differs. Traffic appears
 * twice: the upload, download and total fields are display strings, while trafficUsedBytes and
 * trafficLimitBytes hold raw byte counts, and nothing here keeps the two in step. The nullable
 * errorMessage, plansError and paymentError use null for no error, whereas trialError uses an
 * empty string.
 */
data class MainUiState(
    val isTermsAccepted: Boolean = false,
    val clientId: String = "",
    val showNoIdModal: Boolean = false,
    val status: String = "Disconnected",
    val server: String = "",
    val uploadTotal: String = "0 B",
    val downloadTotal: String = "0 B",
    val totalTraffic: String = "0 B",
    val expiresAt: String = "",
    val planName: String = "",
    val isPremium: Boolean = false,
    val trafficUsedBytes: Long = 0,
    val trafficLimitBytes: Long = 0,
    val graceActive: Boolean = false,
    val graceRemainingMinutes: Int = 0,
    val graceSecondsLeft: Int = 0,
    val showLimitModal: Boolean = false,
    val phoneRequired: Boolean = false,
    val screen: String = "main",
    val menuOpen: Boolean = false,
    val paymentStatus: String = "",
    val paymentLink: String = "",
    val paymentQr: String = "",
    val showSubscriptionModal: Boolean = false,
    val showDeviceLimitModal: Boolean = false,
    val deviceLimitMax: Int = 1,
    val devices: List<DeviceInfo> = emptyList(),
    val showSoftBlockModal: Boolean = false,
    val errorMessage: String? = null,

    val plans: List<MobilePlan> = emptyList(),
    val plansLoading: Boolean = false,
    val plansError: String? = null,
    val trialLoading: Boolean = false,
    val trialError: String = "",
    val trialSecondsLeft: Int = 0,

    val settings: SettingsState = SettingsState(),

    // Connection feedback: busy flag and current connection stage.
    val connectBusy: Boolean = false,
    val connectionStage: ConnectionStage = ConnectionStage.IDLE,
    // Last crash log contents.
    val crashLog: String = "",
    // Deep-link login: a clientId and a one-time OTP awaiting confirmation.
    val pendingDeepLinkClientId: String = "",
    val pendingDeepLinkOtp: String = "",
    val showDeepLinkConfirmDialog: Boolean = false,
    val deviceBound: Boolean = false,
    val newBinding: Boolean = false,
    val deviceSlot: Int = 0,
    val isPrimaryDevice: Boolean = false,
    val accessUntilUnixMs: Long = 0L,
    val isAuthLoading: Boolean = false,
    val statusDetail: String = "",
    val showTrialBanner: Boolean = false,
    val isTrialExpired: Boolean = false,
    val isTierSelected: Boolean = false,
    val hiddenDevicesCount: Int = 0,
    val otpRequested: Boolean = false,
    val otpVerifying: Boolean = false,
    val otpFailed: Boolean = false,
    val otpCooldownSeconds: Int = 0,
    val paymentLoading: Boolean = false,
    val paymentError: String? = null,
    val isAccountBlocked: Boolean = false,
    val hasDeviceLimitExceeded: Boolean = false,
    val subscriptionExpired: Boolean = false,
)
