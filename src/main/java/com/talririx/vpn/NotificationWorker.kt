/*
 * Runs as a periodic WorkManager job that reads a stored client id and API base from shared
 * preferences, fetches that client's status as JSON over HTTP, and turns it into at most one local
 * notification per run. The companion's schedule call registers the job, and each run then goes
 * doWork → fetchStatus → ensureChannel → processStatus → notify. The channel must exist before
 * notify posts to it, so ensureChannel runs before processStatus. Every notification opens
 * MainActivity with a "payment" navigation extra.
 */
package com.talririx.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * NotificationWorker:
 * - Polls the subscription status of the stored client
 * - Posts its own expiry / grace-period notifications with IMPORTANCE_HIGH
 *
 * Schedule: every 12h, only with a network connection
 */
class NotificationWorker(
    private val ctx: Context,
    params:          WorkerParameters,
) : CoroutineWorker(ctx, params) {

    companion object {
        /**
         * Serves as both the unique work name and the tag, so repeated schedule calls resolve to
         * the same periodic job.
         */
        const val WORK_TAG          = "talririx_notification"
        const val CHANNEL_ID        = "talririx_vpn"

        // Unique IDs for expiry notifications
        const val NOTIF_EXPIRY_3    = 1001   // 3 days
        const val NOTIF_EXPIRY_1    = 1002   // 1 day
        const val NOTIF_GRACE       = 1003   // grace period

        const val DEFAULT_BASE_URL = "https://api.talririx.net/api/v1/"
        /**
         * 24 × 60 × 60 × 1000 milliseconds, used to turn a millisecond difference into whole days.
         */
        private const val MS_PER_DAY = 86_400_000L

        /** Enqueues the periodic check; an already scheduled one is kept. */
        fun schedule(context: Context) {
            // Twelve-hour period, running only while connected; a retried run waits linearly, 30
            // minutes times the attempt count.
            val request = PeriodicWorkRequestBuilder<NotificationWorker>(
                12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES)
                .addTag(WORK_TAG)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_TAG, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }

    /**
     * Returns success on every path, including a missing client id, a failed fetch and any thrown
     * exception, so a failed check just waits for the next period.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val sp = ctx.getSharedPreferences("talririx_prefs", Context.MODE_PRIVATE)
            // With no stored client id there is nothing to query, so the run ends before any
            // network use.
            val clientId = sp.getString("client_id", null)
                ?: return@withContext Result.success()
            val baseUrl = sp.getString("apiBaseUrl", null) ?: DEFAULT_BASE_URL

            // A null here covers a non-200 response, a network error and unparseable JSON alike.
            val json = fetchStatus(baseUrl, clientId) ?: return@withContext Result.success()

            ensureChannel()
            processStatus(json, clientId)

        } catch (e: Exception) {
            // Silent — worker failures never crash the app
        }
        Result.success()
    }

    private fun processStatus(json: JSONObject, clientId: String) {
        // A missing state becomes an empty string, which matches no branch and posts nothing.
        val state = json.optString("state", "")

        when (state) {

            "GracePeriod" -> {
                // Remaining and daily minutes fall back to 0 and 15 when absent from the JSON.
                notify(
                    NOTIF_GRACE,
                    "Talririx VPN — подписка истекла",
                    "Льготный период: осталось ${json.optInt("grace_remaining_minutes", 0)} мин. " +
                            "из ${json.optInt("grace_daily_minutes", 15)}. Продлите подписку.",
                    urgent = true
                )
            }

            // Проверяем срок подписки
            "Disconnected", "Connected" -> {
                // daysUntilExpiry maps an absent or unparsable date to Int.MAX_VALUE, which fails
                // both checks below, so no notification is posted.
                val exp = json.optString("expires_at", "")
                val days = daysUntilExpiry(exp)

                // Days are truncated toward zero, so 36 hours left gives 1 and lands here, while
                // 2.9 days gives 2 and takes the three-day branch; a date already past yields zero
                // or less and also lands here.
                if (days <= 1) {
                    notify(
                        NOTIF_EXPIRY_1,
                        "⚠️ Talririx VPN — подписка истекает завтра!",
                        "Продлите сейчас, чтобы не потерять доступ.",
                        urgent = true
                    )
                } else if (days <= 3) {
                    notify(
                        NOTIF_EXPIRY_3,
                        "Talririx VPN — подписка через 3 дня",
                        "Рекомендуем продлить заранее.",
                        urgent = false
                    )
                }
            }
            // Другие состояния — уведомлений не шлём
        }
    }

    private suspend fun fetchStatus(baseUrl: String, clientId: String): JSONObject? =
        withContext(Dispatchers.IO) {
            try {
                // Trailing slashes are trimmed so the default base, which ends in "/", gives
                // exactly one slash before "status".
                val url = "${baseUrl.trimEnd('/')}/status?client_id=$clientId"
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 12_000; readTimeout = 12_000
                }
                // Reading responseCode sends the request; only exactly 200 is parsed.
                if (conn.responseCode != 200) null
                else JSONObject(conn.inputStream.bufferedReader().readText())
            } catch (e: Exception) { null }
        }

    private fun daysUntilExpiry(expiresAt: String): Int {
        // Int.MAX_VALUE means unknown, far above every threshold the caller checks.
        if (expiresAt.isBlank()) return Int.MAX_VALUE
        return try {
            // Expects day, English abbreviated month and four-digit year separated by spaces; the
            // parsed date is midnight in the device's default time zone.
            val sdf = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
            val date = sdf.parse(expiresAt) ?: return Int.MAX_VALUE
            ((date.time - System.currentTimeMillis()) / MS_PER_DAY).toInt()
        } catch (e: Exception) { Int.MAX_VALUE }
    }

    // ─── Notification channel ────────────────────────────────────────────

    private fun ensureChannel() {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creation is skipped when the channel already exists, since its importance is fixed once
        // created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, "Talririx VPN", NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Subscription and account notifications" })
    }

    private fun notify(id: Int, title: String, body: String, urgent: Boolean) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // SINGLE_TOP lets a MainActivity already on top receive the intent instead of stacking a
        // new copy.
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("nav_to", "payment")
        }
        // Using the notification id as request code keeps one PendingIntent per notification kind;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val pi = PendingIntent.getActivity(ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Posting again with the same id replaces the earlier notification of that kind, so
        // repeated runs update it rather than stack copies.
        nm.notify(id, NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(if (urgent) NotificationCompat.PRIORITY_HIGH
            else NotificationCompat.PRIORITY_DEFAULT)
            .build())
    }
}
