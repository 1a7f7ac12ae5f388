/*
 * Foreground service that sends the device's location to the backend every intervalMs, without
 * JavaScript. LocationHeartbeatModule starts it from the app and LocationHeartbeatReceiver after a
 * reboot. Each beat posts the newest last known location with the battery level and device name
 * to apiBaseUrl, accepted only as BiomarkerStorageModule.httpPost decides. An accepted beat goes to
 * location_history as "synced"; any other result queues the payload in location_outbox, so
 * flushOutbox retries it.
 */
package com.alrivel.biomarker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Timer
import kotlin.concurrent.timer

class LocationHeartbeatService : Service() {

    /** One schedule at a time; a new start cancels the previous one. */
    private var timer: Timer? = null

    /**
     * Only started, never bound, so a bindService caller gets no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set before any config is read, so isRunning is already true for a start that is about to
        // stop itself, until onDestroy clears it.
        running = true
    }

    /**
     * startForeground comes before the config check because a service launched with
     * startForegroundService must call it promptly, even when it stops right after. Creating the
     * channel again with the same id changes nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Ubicación", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Biomarker")
                .setContentText("Enviando ubicación en segundo plano")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .build(),
        )

        val url = intent?.getStringExtra(EXTRA_URL)
        val apiKey = intent?.getStringExtra(EXTRA_API_KEY)
        val appCode = intent?.getStringExtra(EXTRA_APP_CODE)
        // A missing interval reads as 0. An interval put as an Int instead of a Long also reads as
        // 0, so the check below stops the service.
        val intervalMs = intent?.getLongExtra(EXTRA_INTERVAL_MS, 0L) ?: 0L
        if (url == null || apiKey == null || appCode == null || intervalMs <= 0) {
            Log.w(TAG, "Start without config — stopping")
            stopSelf()
            return START_NOT_STICKY
        }

        // Cancelling first leaves a single schedule after a restart with new values. The new
        // lambda captures this intent's url, key and code, and timer runs at a fixed delay, so a
        // late beat pushes the later ones back.
        timer?.cancel()
        // A heartbeat at once, then one every intervalMs, on the timer's own thread.
        timer = timer(TAG, true, 0L, intervalMs) { beat(url, apiKey, appCode) }
        Log.d(TAG, "Heartbeat scheduled every ${intervalMs}ms → $url")
        // If the process is killed, the system recreates the service and delivers this same intent
        // again, so the schedule returns with its values.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        // Timer.cancel does not interrupt a beat already running; that beat still finishes.
        timer?.cancel()
        timer = null
        running = false
        super.onDestroy()
    }

    /**
     * Runs on the timer thread, so the HTTP post blocks only that thread. init comes before get
     * because get throws until init has run.
     */
    private fun beat(url: String, apiKey: String, appCode: String) {
        try {
            BiomarkerDatabase.init(this)
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Takes the newest cached fix across all providers, judged by fix time; providers with
            // no fix drop out. With a GPS fix at time 1000 and a network fix at 2000, the network
            // one is sent. Without location permission this call throws SecurityException.
            val location = lm.allProviders.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
            // With no fix, nothing is sent or stored, not even in the outbox.
            if (location == null) {
                Log.w(TAG, "No last known location — skipping this beat")
                return
            }
            val battery = (getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val device = "${Build.MANUFACTURER} ${Build.MODEL}"
            // Coordinates go out as strings (-12.05 becomes "-12.05") inside a one-element array.
            // This exact string is what the outbox keeps for a retry.
            val payload = JSONObject()
                .put("appCode", appCode)
                .put("ubicacion", JSONArray().put(JSONObject()
                    .put("latitud", location.latitude.toString())
                    .put("longitud", location.longitude.toString())
                    .put("bateria", battery)
                    .put("device_eq", device)))
                .toString()

            val db = BiomarkerDatabase.get()
            // Both branches store these columns; created_at is the time of the beat, not the time
            // of the fix.
            val values = ContentValues().apply {
                put("latitude", location.latitude)
                put("longitude", location.longitude)
                put("battery", battery)
                put("device_name", device)
                put("created_at", System.currentTimeMillis())
            }
            // Only the exact result "synced" counts as accepted; every other answer, an error
            // included, goes to the outbox.
            if (BiomarkerStorageModule.httpPost(url, payload, apiKey) == "synced") {
                values.put("resultado_api", "synced")
                db.insert("location_history", null, values)
                // Same trim as addToHistory: only the newest 100 entries stay.
                db.execSQL(
                    "DELETE FROM location_history WHERE id NOT IN (SELECT id FROM location_history ORDER BY created_at DESC LIMIT 100)"
                )
            } else {
                // Trimmed before the insert, so a queue already holding 1000 rows stays at 1000
                // after this row is added.
                BiomarkerStorageModule.enforceOutboxLimit()
                values.put("payload", payload)
                values.put("type", "full")
                db.insert("location_outbox", null, values)
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "No location permission — skipping this beat")
        } catch (e: Exception) {
            // Catching everything keeps the schedule alive, because an exception that escapes a
            // TimerTask ends the Timer's thread and no further beats would run.
            Log.e(TAG, "Heartbeat failed", e)
        }
    }

    companion object {
        private const val TAG = "LocationHeartbeat"
        private const val CHANNEL_ID = "location_heartbeat"
        /**
         * startForeground needs a non-zero id, and reusing it on every start updates the one
         * notification.
         */
        private const val NOTIFICATION_ID = 4101
        private const val EXTRA_URL = "apiBaseUrl"
        private const val EXTRA_API_KEY = "apiKey"
        private const val EXTRA_APP_CODE = "appCode"
        private const val EXTRA_INTERVAL_MS = "intervalMs"

        /** True from onCreate until onDestroy. */
        @Volatile
        private var running = false

        /**
         * The flag is static, so it describes this process only.
         */
        fun isRunning(): Boolean = running

        fun start(context: Context, apiBaseUrl: String, apiKey: String, appCode: String, intervalMs: Long) {
            val intent = Intent(context, LocationHeartbeatService::class.java)
                .putExtra(EXTRA_URL, apiBaseUrl)
                .putExtra(EXTRA_API_KEY, apiKey)
                .putExtra(EXTRA_APP_CODE, appCode)
                .putExtra(EXTRA_INTERVAL_MS, intervalMs)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationHeartbeatService::class.java))
        }
    }
}
