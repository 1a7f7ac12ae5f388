/*
 * Restarts LocationHeartbeatService after a reboot or app update, using the settings
 * LocationHeartbeatModule stored in biomarker.db's config table. onReceive filters the broadcast
 * action and initialises the database. It then stops early if init failed, tracking was switched
 * off, or the URL, key or app code is missing. The interval falls back to 900000 ms when it is
 * absent, unparsable or not positive.
 */
package com.alrivel.biomarker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.util.Log

/**
 * Re-arranca el LocationHeartbeatService tras reinicio del dispositivo.
 *
 * Lee la configuración directamente de BiomarkerDatabase (biomarker.db config table).
 * Si la base de datos no existe o no tiene config, el servicio simplemente no se reinicia.
 */
class LocationHeartbeatReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("LocationHeartbeat", "Receiver fired: ${intent.action}")

        // Besides the standard boot and package-replaced actions, two vendor quick-boot power-on
        // actions are accepted. Any other action returns before the database is touched.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            -> { /* continuar abajo */ }
            else -> return
        }

        // Inicializar BD si no lo está (ej. se llamó antes del primer App launch)
        BiomarkerDatabase.init(context)

        // Si BD no se pudo inicializar → salir sin crash
        if (!BiomarkerDatabase.isReady()) {
            // init swallows its own errors, so readiness has to be checked here before calling
            // get(), which would throw.
            Log.w("LocationHeartbeat", "Database not ready — skipping start (app may not have been opened yet)")
            return
        }

        val db = BiomarkerDatabase.get()
        val url = readConfigFromDb(db, "apiBaseUrl")
        val apiKey = readConfigFromDb(db, "apiKey")
        val appCode = readConfigFromDb(db, "appCode")
        val intervalStr = readConfigFromDb(db, "intervalMs")

        // Tracking deshabilitado → no arrancar el servicio tras reboot.
        if (readConfigFromDb(db, "trackingHabilitado") == "0") {
            // Only the exact value "0" blocks the restart; a missing trackingHabilitado key lets
            // the service start.
            Log.d("LocationHeartbeat", "trackingHabilitado=0 — no se arranca el tracking tras reboot")
            return
        }

        // Blank counts the same as missing, so an apiKey of "" skips the restart.
        if (url.isNullOrBlank() || apiKey.isNullOrBlank() || appCode.isNullOrBlank()) {
            Log.w("LocationHeartbeat", "No config in biomarker.db — skipping start (JS never ran yet)")
            return
        }

        // "abc" or no stored value gives 900000 ms (15 minutes). A stored "0" or negative value
        // passes this line and is replaced by the same default in the start call below.
        val intervalMs = intervalStr?.toLongOrNull() ?: 900000L

        Log.d("LocationHeartbeat", "Restarting with persisted config: url=$url interval=${if (intervalMs > 0) intervalMs else "default"}")
        LocationHeartbeatService.start(context, url, apiKey, appCode, if (intervalMs > 0) intervalMs else 900000L)
    }

    /**
     * Returns the stored value, or null when the key has no row; there is at most one row per key
     * because key is config's primary key.
     */
    private fun readConfigFromDb(db: SQLiteDatabase, key: String): String? {
        val cursor = db.rawQuery(
            "SELECT value FROM config WHERE key = ?",
            arrayOf(key),
        )
        val value = if (cursor.moveToFirst()) cursor.getString(0) else null
        cursor.close()
        return value
    }
}
