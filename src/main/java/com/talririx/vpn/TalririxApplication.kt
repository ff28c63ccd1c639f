/*
 * Sets up process-wide crash capture when the app starts, and only in the main process;
 * NotificationWorker is scheduled after the handler is installed. The handler turns each uncaught
 * throwable into a plain-text report and overwrites crash.log in internal storage with it. It then
 * makes one short attempt to POST the same text and passes the throwable to the handler that was
 * installed before. The companion lets other code read or delete the saved report.
 */
package com.talririx.vpn

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TalririxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Initialize only in the main process.
        if (!isMainProcess()) return

        installCrashHandler()
        NotificationWorker.schedule(this)
    }

    /**
     * Compares this process's pid and name with the running-process list. Only the process whose
     * name equals the package name counts as main, so named service processes return false.
     */
    private fun isMainProcess(): Boolean {
        val pid = android.os.Process.myPid()
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = am.runningAppProcesses ?: return true  // can't tell → assume main
        return processes.any { it.pid == pid && it.processName == packageName }
    }

    private fun installCrashHandler() {
        // Kept before it is replaced so the new handler can chain to it and normal crash handling
        // still runs.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Uses device-local time; Locale.US keeps the digits and separators the same
                // whatever the user's locale is.
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                val trace = buildString {
                    appendLine("=== CRASH $timestamp ===")
                    appendLine("Thread: ${thread.name}")
                    appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                    appendLine("Exception: ${throwable.javaClass.name}: ${throwable.message}")
                    appendLine("Stacktrace:")
                    throwable.stackTrace.forEach { appendLine("  at $it") }
                    // Also log the cause chain if present
                    var cause = throwable.cause
                    // Walks the whole cause chain, writing one "Caused by" block per nested
                    // throwable until cause is null.
                    while (cause != null) {
                        appendLine("Caused by: ${cause.javaClass.name}: ${cause.message}")
                        cause.stackTrace.forEach { appendLine("  at $it") }
                        cause = cause.cause
                    }
                    appendLine("=== END ===")
                }

                // Write to file
                File(filesDir, "crash.log").writeText(trace)

                // Try to POST to server — fire-and-forget, wait at most 3 seconds
                val t = kotlin.concurrent.thread(isDaemon = true) {
                    // Every failure here is swallowed: the upload is optional and must not throw
                    // inside the crash path.
                    try {
                        val conn = URL("https://api.vpn-service.example/api/v1/crash-report")
                            .openConnection() as HttpURLConnection
                        conn.requestMethod = "POST"
                        conn.setRequestProperty("Content-Type", "text/plain")
                        conn.doOutput = true
                        conn.connectTimeout = 5000
                        conn.readTimeout = 5000
                        conn.outputStream.use { it.write(trace.toByteArray()) }
                        // Reading the response code makes the request actually go out and
                        // complete.
                        conn.responseCode
                    } catch (_: Exception) {}
                }
                // Waits at most 3 s although each socket timeout is 5 s. The thread is a daemon,
                // so an unfinished upload does not keep the dying process alive.
                t.join(3000)
            } catch (_: Exception) {}

            // Call the original handler
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        /**
         * Returns null when no report has been written since the last clearCrashLog.
         */
        fun getCrashLog(app: android.app.Application): String? {
            val f = File(app.filesDir, "crash.log")
            return if (f.exists()) f.readText() else null
        }
        fun clearCrashLog(app: android.app.Application) {
            File(app.filesDir, "crash.log").delete()
        }
    }
}
