package com.talririx.vpn

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.talririx.vpn.ui.TalririxApp
import kotlin.text.Regex

class MainActivity : ComponentActivity() {

    /**
     * The factory receives the application context, so the ViewModel does not hold on to this
     * activity.
     */
    private val viewModel: MainViewModel by viewModels {
        MainViewModel.factory(applicationContext)
    }

    /** Receives the result of the VPN consent dialog. */
    private val vpnPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) viewModel.onVpnPermissionGranted()
        else viewModel.onVpnPermissionDenied()
    }

    /** Notification-permission prompt (API 33+); the result is ignored. */
    private val notifPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The VPN controller launches the consent dialog through this activity's launcher.
        viewModel.vpnController.requestPermission = { intent ->
            vpnPermissionLauncher.launch(intent)
        }

        // Android 13+ (API 33): POST_NOTIFICATIONS is a runtime permission; ask for it
        // if it has not been granted yet.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            notifPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
        }

        // Handle navigation requested through the nav_to extra. The value is matched
        // against a strict allowlist; unknown values are dropped and logged.
        intent?.getStringExtra("nav_to")?.let { route ->
            if (route in ALLOWED_NAV_SCREENS) viewModel.openScreen(route)
            else Log.w("MainActivity", "Ignored invalid nav_to screen")
        }

        // Deep link: only parse on first creation (savedInstanceState == null).
        if (savedInstanceState == null) {
            // Skipped on recreation, such as rotation, so the same link is not applied twice.
            parseDeepLink(intent)
        }

        setContent {
            TalririxApp(viewModel = viewModel)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so status changed while away is picked up.
        viewModel.refreshStatus()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see this one rather than the
        // launch intent.
        setIntent(intent)
        // Same allowlist guard as in onCreate.
        intent.getStringExtra("nav_to")?.let { route ->
            if (route in ALLOWED_NAV_SCREENS) viewModel.openScreen(route)
            else Log.w("MainActivity", "Ignored invalid nav_to screen")
        }
        // Runs on every new intent, because a new intent always carries a fresh link.
        parseDeepLink(intent)
    }

    private fun parseDeepLink(intent: Intent?) {
        // A missing data URI, scheme or host ends parsing without changing any state.
        val uri = intent?.data ?: return
        val scheme = uri.scheme ?: return
        val host = uri.host ?: return
        val path = uri.path ?: ""

        var cid: String? = null
        var otp: String? = null

        // The https form also requires a path starting with /login; the custom scheme only checks
        // its host.
        if (scheme == "https" && host == "link.vpnapp.example" && path.startsWith("/login")) {
            cid = uri.getQueryParameter("client_id")
            otp = uri.getQueryParameter("otp")
        } else if (scheme == "talririx" && host == "login") {
            cid = uri.getQueryParameter("client_id")
            otp = uri.getQueryParameter("otp")
        }

        // Both values must be present and all digits: client_id exactly 7, otp exactly 6. Anything
        // else is dropped without notice, as is a link from any other scheme, host or path.
        if (cid != null && otp != null && cid.matches(Regex("\\d{7}")) && otp.matches(Regex("\\d{6}"))) {
            viewModel.setPendingDeepLink(cid, otp)
        }
    }

    companion object {
        // Screens the nav_to extra may navigate to.
        private val ALLOWED_NAV_SCREENS = setOf(
            "main", "payment", "settings", "devices",
            "login", "troubleshoot", "split_tunneling",
        )
    }
}
