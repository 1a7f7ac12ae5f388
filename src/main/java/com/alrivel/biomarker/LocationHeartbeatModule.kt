/*
 * Exposes the heartbeat service to React Native JavaScript under the name LocationHeartbeat.
 * startHeartbeat first makes sure biomarker.db is ready and upserts the four settings into the
 * config table, where LocationHeartbeatReceiver finds them after a reboot. It then starts
 * LocationHeartbeatService only if the service is not already running. stopHeartbeat and the
 * battery-optimisation check pass straight through to the service and to PowerManager.
 */
package com.alrivel.biomarker

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.PowerManager
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * LocationHeartbeatModule — Native Module expuesto a JavaScript.
 *
 * Métodos:
 *   startHeartbeat(url, apiKey, appCode, intervalMs)  → persiste config en biomarker.db + arranca servicio
 *   stopHeartbeat()                                     → detiene servicio
 *   isBatteryOptimizationExempt()                      → Promise<boolean>
 */
class LocationHeartbeatModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up among the native modules by this string.
     */
    override fun getName(): String = "LocationHeartbeat"

    @ReactMethod
    fun startHeartbeat(apiBaseUrl: String, apiKey: String, appCode: String, intervalMs: Double) {
        Log.d("LocationHeartbeat", "🚀 Module: startHeartbeat called from JS — url=$apiBaseUrl, interval=${intervalMs}ms")
        try {
            // 1. Asegurar que biomarker.db esté inicializada
            BiomarkerDatabase.init(reactApplicationContext)

            // 2. Persistir config para supervivencia a reinicios
            val db = BiomarkerDatabase.get()
            // key is config's primary key, so CONFLICT_REPLACE turns each insert into an upsert
            // and repeated calls keep one row per key.
            listOf(
                "apiBaseUrl" to apiBaseUrl,
                "apiKey" to apiKey,
                "appCode" to appCode,
                "intervalMs" to intervalMs.toLong().toString(),
            ).forEach { (key, value) ->
                db.insertWithOnConflict(
                    "config", null,
                    ContentValues().apply {
                        put("key", key)
                        put("value", value)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
            Log.d("LocationHeartbeat", "📝 Config persisted to biomarker.db")

            // 3. Arrancar servicio solo si no está ya corriendo
            // (evita re-disparar la notificación nativa en cada llamada JS posterior)
            if (LocationHeartbeatService.isRunning()) {
                // In this branch the new values reach only the config table; this call does not
                // hand them to the running service.
                Log.d("LocationHeartbeat", "Service already running — config actualizada, sin reinicio (sin re-disparo de notificación)")
            } else {
                LocationHeartbeatService.start(reactApplicationContext, apiBaseUrl, apiKey, appCode, intervalMs.toLong())
            }

            Log.d("LocationHeartbeat", "✅ Module: startHeartbeat completed successfully")
        } catch (e: Exception) {
            // Failures are only logged, and with no Promise the JavaScript caller receives no
            // error.
            Log.e("LocationHeartbeat", "❌ Module: startHeartbeat FAILED: ${e.message}", e)
        }
    }

    @ReactMethod
    fun stopHeartbeat() {
        LocationHeartbeatService.stop(reactApplicationContext)
    }

    @ReactMethod
    fun isBatteryOptimizationExempt(promise: Promise) {
        val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Resolves true when the app is exempt from the system's battery optimisations, false
        // otherwise.
        promise.resolve(pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName))
    }
}
