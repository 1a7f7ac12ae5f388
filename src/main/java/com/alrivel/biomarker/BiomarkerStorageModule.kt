/*
 * Persists the app's offline state in SQLite and exposes it to JavaScript as promise-based bridge
 * methods: session and personal-data blobs, a capped outbox of location payloads, a capped
 * location history, biometric mark attempts with their sync flag, marking zones and key/value
 * config. Every bridge method calls initIfNeeded() before db(), catches any exception and rejects
 * with "DB_ERROR", so JavaScript sees either a resolved value or that code. flushOutbox() is the
 * only network path: it posts each queued payload through httpPost(), which reads the API key from
 * config, and only a confirmed reply removes the row and adds a history entry. clearAll() wipes
 * every table, including the config keys that httpPost() and getCredentials() read.
 */
package com.alrivel.biomarker

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Módulo SQLite para Biomarker.
 *
 * LOCATION OUTBOX: Buffer offline de ubicaciones pendientes de envío.
 * Los registros se reintentan con flushOutbox() y solo se borran
 * cuando el backend confirma la ubicación.
 *
 * LOCATION HISTORY: Historial de ubicaciones.
 * Solo se mantienen las últimas 100 entradas.
 */
class BiomarkerStorageModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * This string is the name JavaScript uses to find the module among the bridge's native
     * modules.
     */
    override fun getName() = "BiomarkerStorage"

    /**
     * Every bridge method calls this first, so the database is initialised with the application
     * context before db() is used. The private helpers do not call it and rely on their callers
     * having done so.
     */
    private fun initIfNeeded() {
        BiomarkerDatabase.init(reactApplicationContext)
    }

    // ── Sesión ────────────────────────────────────────────────────────────────────

    @ReactMethod
    fun getSession(promise: Promise) {
        try {
            initIfNeeded()
            val cursor = db().rawQuery("SELECT data FROM session", null)
            // No stored row resolves null rather than rejecting, so JavaScript treats a missing
            // session as "logged out", not as an error.
            val result = if (cursor.moveToFirst()) cursor.getString(0) else null
            cursor.close()
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun setSession(data: String, promise: Promise) {
        try {
            initIfNeeded()
            val values = ContentValues().apply {
                put("data", data)
                put("updated_at", System.currentTimeMillis())
            }
            // Deleting every row before the insert keeps the table to at most one session row,
            // which is why getSession can simply read the first row without a WHERE clause.
            db().execSQL("DELETE FROM session")
            db().insert("session", null, values)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun deleteSession(promise: Promise) {
        try {
            initIfNeeded()
            db().delete("session", null, null)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    // ── Personal data ─────────────────────────────────────────────────────────────

    @ReactMethod
    fun getPersonalData(promise: Promise) {
        try {
            initIfNeeded()
            // Personal data always lives in the row with id 1. Reads, writes and deletes all
            // target that id, so at most one record is addressed.
            val cursor = db().rawQuery("SELECT data FROM personal_data WHERE id = 1", null)
            val result = if (cursor.moveToFirst()) cursor.getString(0) else null
            cursor.close()
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun setPersonalData(data: String, promise: Promise) {
        try {
            initIfNeeded()
            val values = ContentValues().apply {
                put("id", 1)
                put("data", data)
                put("updated_at", System.currentTimeMillis())
            }
            // The replace conflict strategy lets a second call with id 1 overwrite the earlier
            // record instead of failing. updated_at is refreshed each time.
            db().insertWithOnConflict("personal_data", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun deletePersonalData(promise: Promise) {
        try {
            initIfNeeded()
            // Only row 1 is removed; this matches what getPersonalData reads, so afterwards it
            // resolves null.
            db().delete("personal_data", "id = 1", null)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    // ── Location outbox (cola offline) ────────────────────────────────────────────
    //
    // Máximo 1000 entradas — la más antigua se elimina si se supera.

    /**
     * Agrega una ubicación a la cola offline.
     * latitude/longitude/battery/deviceName se guardan en columnas separadas.
     */
    @ReactMethod
    fun addToOutbox(
        payload: String,
        type: String,
        lat: Double,
        lng: Double,
        battery: Int,
        deviceName: String,
        promise: Promise,
    ) {
        try {
            initIfNeeded()
            // The cap is enforced before the insert, so the table never goes above 1000 rows
            // through this method. For example, with 1000 queued rows the oldest is dropped and
            // the new one inserted, leaving 1000 again.
            enforceOutboxLimit()
            val values = ContentValues().apply {
                put("payload", payload)
                put("type", type)
                put("latitude", lat)
                put("longitude", lng)
                put("battery", battery)
                put("device_name", deviceName)
                put("created_at", System.currentTimeMillis())
            }
            db().insert("location_outbox", null, values)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    /**
     * Retorna el conteo de pendientes en el outbox.
     */
    @ReactMethod
    fun getOutboxCount(promise: Promise) {
        try {
            initIfNeeded()
            val cursor = db().rawQuery("SELECT COUNT(*) FROM location_outbox", null)
            val total = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            // The count is wrapped in a map under "total", unlike the history, mark-attempt and
            // zone counts, which resolve a bare number. Callers must read .total.
            val map = Arguments.createMap().apply {
                putInt("total", total)
            }
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    /**
     * Lee los registros pendientes del outbox por tipo, sin quitarlos de la tabla.
     */
    @ReactMethod
    fun getPendingOutbox(type: String, limit: Int, promise: Promise) {
        try {
            initIfNeeded()
            // Rows are filtered by type and returned oldest first, with limit passed to SQLite as
            // text. The rows stay in the table, so repeated calls return the same records until
            // flushOutbox or clearLocations removes them.
            val cursor = db().query(
                "location_outbox",
                arrayOf("id", "payload", "latitude", "longitude", "battery", "device_name", "created_at"),
                "type = ?",
                arrayOf(type),
                null, null, "id ASC",
                limit.toString()
            )
            val items = Arguments.createArray()
            while (cursor.moveToNext()) {
                items.pushMap(Arguments.createMap().apply {
                    putInt("id", cursor.getInt(0))
                    putString("payload", cursor.getString(1))
                    putDouble("latitude", cursor.getDouble(2))
                    putDouble("longitude", cursor.getDouble(3))
                    putInt("battery", cursor.getInt(4))
                    putString("device_name", cursor.getString(5) ?: "")
                    // Bridge maps have no long type, so millisecond timestamps are sent as
                    // doubles; the same conversion appears in the other readers.
                    putDouble("created_at", cursor.getLong(6).toDouble())
                })
            }
            cursor.close()
            promise.resolve(items)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    /**
     * Intenta enviar todos los registros pendientes del outbox directamente vía HTTP.
     * Solo borra un registro si el backend lo confirmó; los demás quedan en la tabla para reintentar.
     */
    @ReactMethod
    fun flushOutbox(url: String, promise: Promise) {
        // Drains the outbox in two passes, "full" rows first and then "raw" rows, each oldest
        // first, posting every payload to the same url one after another. Network and backend
        // failures are absorbed by httpPost as "temporary_fail", so the promise rejects only on
        // database errors. On success it resolves {synced: n}, where n counts deletions across
        // both passes.
        try {
            initIfNeeded()
            val map = Arguments.createMap()

            // Procesar registros tipo "full"
            val cursor = db().query(
                "location_outbox",
                arrayOf("id", "payload", "latitude", "longitude", "battery", "device_name"),
                "type = 'full'", null, null, null, "id ASC"
            )
            // One counter spans both passes. For example, 3 confirmed "full" rows and 2 confirmed
            // "raw" rows resolve synced = 5.
            var synced = 0
            while (cursor.moveToNext()) {
                val id = cursor.getInt(0)
                val payload = cursor.getString(1)!!

                // Each request blocks this method for up to 15 s to connect plus 15 s to read, so
                // a long outbox with an unreachable server can take minutes to return.
                val resultado = httpPost(url, payload)

                // Only the exact string "synced" deletes the row. A 2xx reply without estado=true,
                // a non-2xx code or an exception all leave it queued for the next flush.
                if (resultado == "synced") {
                    db().delete("location_outbox", "id = ?", arrayOf(id.toString()))
                    synced++
                    addHistoryFromCursor(cursor, "synced_from_outbox")
                }
                // Cualquier otro resultado → deja en la tabla
            }
            cursor.close()

            // También drenar los registros tipo "raw" hacia el mismo endpoint
            val rawCursor = db().query(
                "location_outbox",
                arrayOf("id", "payload", "latitude", "longitude", "battery", "device_name"),
                "type = 'raw'", null, null, null, "id ASC"
            )
            // This pass mirrors the "full" pass. Its projection has the same column order, which
            // addHistoryFromCursor depends on to read latitude, longitude, battery and device name
            // by index.
            while (rawCursor.moveToNext()) {
                val id = rawCursor.getInt(0)
                val payload = rawCursor.getString(1)!!
                val resultado = httpPost(url, payload)
                if (resultado == "synced") {
                    db().delete("location_outbox", "id = ?", arrayOf(id.toString()))
                    synced++
                    addHistoryFromCursor(rawCursor, "synced_from_outbox")
                }
            }
            rawCursor.close()

            // Rows that failed are not reported; callers can compare with getOutboxCount to see
            // how many remain.
            map.putInt("synced", synced)
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    /** Envía payloadJson a url vía HTTP POST usando la apiKey guardada en config. */
    private fun httpPost(url: String, payloadJson: String): String = httpPost(url, payloadJson, readApiKey())

    // Shared with LocationHeartbeatService, which queues and posts without a module instance.
    companion object {
        /**
         * Each call fetches the shared database from BiomarkerDatabase rather than caching it in a
         * field, so every method works with whatever instance that object currently holds.
         */
        private fun db() = BiomarkerDatabase.get()

        /**
         * Counts the outbox and, at 1000 or more rows, deletes the single row with the lowest id,
         * which is the oldest insert because ids grow with each insert. Only one row is removed per
         * call, so a table already well above the cap shrinks by one per new entry instead of back to
         * 1000 at once.
         */
        internal fun enforceOutboxLimit() {
            val cursor = db().rawQuery("SELECT COUNT(*) FROM location_outbox", null)
            val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            if (count >= 1000) {
                db().execSQL(
                    "DELETE FROM location_outbox WHERE id IN (SELECT id FROM location_outbox ORDER BY id ASC LIMIT 1)"
                )
            }
        }

        /** Envía payloadJson a url vía HTTP POST con apiKey. */
        internal fun httpPost(url: String, payloadJson: String, apiKey: String): String {
            // Returns "synced" only when the HTTP code is 2xx and the body parses as a JSON object
            // whose "estado" is true. For example, 200 with {"estado":false,"motivo":"x"} gives
            // "temporary_fail" and logs the motivo, and 500 gives "temporary_fail" with the body
            // logged. Any thrown exception also yields "temporary_fail", so this method never throws.
            var conn: HttpURLConnection? = null
            return try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                // An empty apiKey (readApiKey finds nothing in config) sends the request without the
                // X-API-KEY header.
                if (apiKey.isNotEmpty()) conn.setRequestProperty("X-API-KEY", apiKey)
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream, "UTF-8").use { w ->
                    w.write(payloadJson)
                    w.flush()
                }
                // Reading responseCode completes the request. The body is then read from the input
                // stream for 2xx codes and from the error stream otherwise; a read failure or a null
                // stream gives an empty body.
                val code = conn.responseCode
                // Leer body para verificar el campo "estado" del backend
                val body = try {
                    (if (code in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader()?.readText() ?: ""
                } catch (_: Exception) { "" }
                if (code in 200..299) {
                    // A body that is not a JSON object makes the parse throw, which is treated as
                    // estado=false. A missing "estado" key also defaults to false.
                    val estado = try { org.json.JSONObject(body).optBoolean("estado", false) } catch (_: Exception) { false }
                    if (estado) {
                        android.util.Log.d("BiomarkerStorage", "✅ Backend: estado=true — ubicación aceptada")
                        "synced"
                    } else {
                        val motivo = try { org.json.JSONObject(body).optString("motivo", "sin motivo") } catch (_: Exception) { "sin motivo" }
                        android.util.Log.w("BiomarkerStorage", "⚠️ Backend: estado=false motivo=$motivo — outbox record will retry")
                        "temporary_fail"
                    }
                } else {
                    android.util.Log.w("BiomarkerStorage", "⚠️ HTTP $code — outbox record will retry | body=$body")
                    "temporary_fail"
                }
            } catch (e: Exception) {
                android.util.Log.e("BiomarkerStorage", "❌ HTTP error: ${e.message}")
                "temporary_fail"
            } finally {
                conn?.disconnect()
            }
        }
    }

    /** Lee la apiKey de la tabla config. */
    private fun readApiKey(): String {
        // Reads the "apiKey" row from config, the same table setConfig writes. A missing row, a
        // NULL value or a query error all come back as an empty string.
        return try {
            val c = db().rawQuery("SELECT value FROM config WHERE key = 'apiKey'", null)
            val key = if (c.moveToFirst()) c.getString(0) ?: "" else ""
            c.close()
            key
        } catch (_: Exception) { "" }
    }

    // ── Location history (últimas 100 ubicaciones) ────────────────────────────────

    @ReactMethod
    fun getLocationHistory(limit: Int, offset: Int, promise: Promise) {
        try {
            initIfNeeded()
            // Newest entries come first by created_at, with limit and offset passed as text for
            // paging. Because addToHistory trims to 100 rows, an offset of 100 or more returns an
            // empty array.
            val cursor = db().rawQuery(
                "SELECT id, latitude, longitude, battery, device_name, resultado_api, created_at FROM location_history ORDER BY created_at DESC LIMIT ? OFFSET ?",
                arrayOf(limit.toString(), offset.toString())
            )
            val items = Arguments.createArray()
            while (cursor.moveToNext()) {
                items.pushMap(Arguments.createMap().apply {
                    putInt("id", cursor.getInt(0))
                    putDouble("latitude", cursor.getDouble(1))
                    putDouble("longitude", cursor.getDouble(2))
                    putInt("battery", cursor.getInt(3))
                    putString("device_name", cursor.getString(4) ?: "")
                    putString("resultado_api", cursor.getString(5))
                    // Rows written by addHistoryFromCursor carry "synced_from_outbox" here, while
                    // rows from addToHistory carry whatever string JavaScript passed.
                    putDouble("created_at", cursor.getLong(6).toDouble())
                })
            }
            cursor.close()
            promise.resolve(items)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getLocationHistoryCount(promise: Promise) {
        try {
            initIfNeeded()
            val cursor = db().rawQuery("SELECT COUNT(*) FROM location_history", null)
            val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            // Resolves a plain number, not a map as getOutboxCount does.
            promise.resolve(count)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun deleteLocationHistoryBefore(beforeTimestamp: Double, promise: Promise) {
        try {
            initIfNeeded()
            // The JavaScript number is truncated to a whole millisecond value and compared with a
            // strict less-than, so a row stamped exactly at beforeTimestamp is kept.
            db().delete("location_history", "created_at < ?", arrayOf(beforeTimestamp.toLong().toString()))
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    /**
     * Guarda una entrada en el historial.
     * Conserva solo las últimas 100 entradas.
     */
    @ReactMethod
    fun addToHistory(
        latitude: Double,
        longitude: Double,
        battery: Int,
        deviceName: String,
        resultadoApi: String,
        promise: Promise,
    ) {
        try {
            initIfNeeded()
            val values = ContentValues().apply {
                put("latitude", latitude)
                put("longitude", longitude)
                put("battery", battery)
                put("device_name", deviceName)
                put("resultado_api", resultadoApi)
                put("created_at", System.currentTimeMillis())
            }
            // The insert comes before the trim so that the new row is counted among the newest
            // 100. With 100 rows already stored, the insert makes 101 and the DELETE then drops
            // the one with the oldest created_at.
            val database = db()
            database.insert("location_history", null, values)

            // Mantener solo las últimas 100 entradas
            database.execSQL(
                "DELETE FROM location_history WHERE id NOT IN (SELECT id FROM location_history ORDER BY created_at DESC LIMIT 100)"
            )
            // The resolve carries nothing; the trim runs on every call, so history size stays at
            // 100 or fewer after each one.
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    // ── Mark attempts (intentos de marcado biométrico) ──────────────────────

    /**
     * Registra un intento de marcacion biometrica con estado "enviando".
     * Devuelve el id del registro para actualizar despues con la respuesta.
     */
    @ReactMethod
    fun insertMarkAttempt(
        username: String,
        empid: String,
        idbiometrico: String,
        licenciaId: String,
        codigoProducto: String,
        serialDispositivo: String,
        latitude: String,
        longitude: String,
        promise: Promise,
    ) {
        try {
            initIfNeeded()
            // Coordinates arrive as strings and are parsed here. For example, "-12.05" becomes
            // -12.05, while "" or "abc" gives null and the column is left out of the insert.
            val latDouble = latitude.toDoubleOrNull()
            val lngDouble = longitude.toDoubleOrNull()
            val values = ContentValues().apply {
                // Blank strings are stored as SQL NULL, so readMarkAttemptRow later returns null
                // for them rather than an empty string.
                put("username", username.ifBlank { null })
                put("empid", empid.ifBlank { null })
                put("idbiometrico", idbiometrico.ifBlank { null })
                put("licencia_id", licenciaId.ifBlank { null })
                put("codigo_producto", codigoProducto.ifBlank { null })
                put("serial_dispositivo", serialDispositivo.ifBlank { null })
                // Leaving an unparsed coordinate out of the values means the insert supplies no
                // value for that column, and readMarkAttemptRow reports it as null.
                latDouble?.let { put("latitude", it) }
                lngDouble?.let { put("longitude", it) }
                put("estado", "enviando")
                put("intento_at", System.currentTimeMillis())
                put("sincronizado", 0)
            }
            val rowId = db().insert("mark_attempts", null, values)
            android.util.Log.d("BiomarkerStorage", "insertMarkAttempt rowId=$rowId lat=$latDouble lon=$lngDouble")
            // The long row id is narrowed to Int for the bridge. SQLiteDatabase.insert returns -1
            // when the row cannot be inserted, and that -1 is resolved to JavaScript rather than
            // rejected.
            promise.resolve(rowId.toInt())
        } catch (e: Exception) {
            android.util.Log.e("BiomarkerStorage", "insertMarkAttempt ERROR", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    /**
     * Actualiza un intento de marcacion con la respuesta del API.
     */
    @ReactMethod
    fun updateMarkAttempt(
        id: Int,
        estado: String,
        httpStatus: String,
        errorCode: String,
        faceVerified: String,
        faceScore: String,
        mensaje: String,
        respuestaApi: String,
        promise: Promise,
    ) {
        try {
            initIfNeeded()
            val values = ContentValues().apply {
                put("estado", estado)
                // Only values that parse or are non-blank are written, so a field passed as ""
                // keeps whatever the row already holds. For example, httpStatus "201" sets 201,
                // while "" leaves http_status unchanged.
                httpStatus.toIntOrNull()?.let { put("http_status", it) }
                if (errorCode.isNotBlank()) put("error_code", errorCode)
                // Only the six listed spellings are recognised, compared case-insensitively
                // ("TRUE" matches). Any other text, including "", leaves face_verified untouched.
                when (faceVerified.lowercase()) {
                    "1", "true", "yes" -> put("face_verified", 1)
                    "0", "false", "no" -> put("face_verified", 0)
                }
                faceScore.toDoubleOrNull()?.let { put("face_score", it) }
                if (mensaje.isNotBlank()) put("mensaje", mensaje)
                if (respuestaApi.isNotBlank()) put("respuesta_api", respuestaApi)
                put("respuesta_at", System.currentTimeMillis())
            }
            // estado and respuesta_at are always written. The promise resolves even when rows is 0
            // because no attempt has that id; only the log shows it.
            val rows = db().update("mark_attempts", values, "id = ?", arrayOf(id.toString()))
            android.util.Log.d("BiomarkerStorage", "updateMarkAttempt id=$id estado=$estado rows=$rows")
            promise.resolve(null)
        } catch (e: Exception) {
            android.util.Log.e("BiomarkerStorage", "updateMarkAttempt ERROR", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    /**
     * Retorna los ultimos intentos de marcacion en orden DESC.
     */
    @ReactMethod
    fun getMarkAttempts(limit: Int, offset: Int, promise: Promise) {
        try {
            initIfNeeded()
            // Pages through every attempt, newest intento_at first. The column list must keep the
            // names readMarkAttemptRow looks up, though their order here does not matter.
            val cursor = db().rawQuery(
                "SELECT id, username, empid, idbiometrico, licencia_id, codigo_producto, serial_dispositivo, latitude, longitude, estado, http_status, error_code, face_verified, face_score, mensaje, respuesta_api, intento_at, respuesta_at, sincronizado, sync_at FROM mark_attempts ORDER BY intento_at DESC LIMIT ? OFFSET ?",
                arrayOf(limit.toString(), offset.toString())
            )
            val items = Arguments.createArray()
            while (cursor.moveToNext()) {
                items.pushMap(readMarkAttemptRow(cursor))
            }
            cursor.close()
            promise.resolve(items)
        } catch (e: Exception) {
            android.util.Log.e("BiomarkerStorage", "getMarkAttempts ERROR", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    /**
     * Retorna intentos de marcacion pendientes de sincronizar (sincronizado=0).
     */
    @ReactMethod
    fun getPendingMarkAttempts(limit: Int, promise: Promise) {
        try {
            initIfNeeded()
            // Returns unsynced attempts oldest first, so a sync loop sends them in the order they
            // were made. Each one stays in this result until markMarkAttemptSynced sets
            // sincronizado to 1.
            val cursor = db().rawQuery(
                "SELECT id, username, empid, idbiometrico, licencia_id, codigo_producto, serial_dispositivo, latitude, longitude, estado, http_status, error_code, face_verified, face_score, mensaje, respuesta_api, intento_at, respuesta_at, sincronizado, sync_at FROM mark_attempts WHERE sincronizado = 0 ORDER BY intento_at ASC LIMIT ?",
                arrayOf(limit.toString())
            )
            val items = Arguments.createArray()
            while (cursor.moveToNext()) {
                items.pushMap(readMarkAttemptRow(cursor))
            }
            cursor.close()
            promise.resolve(items)
        } catch (e: Exception) {
            android.util.Log.e("BiomarkerStorage", "getPendingMarkAttempts ERROR", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getMarkAttemptsSyncStats(promise: Promise) {
        try {
            initIfNeeded()
            // SUM over an empty table yields NULL, which COALESCE turns into 0, so an empty table
            // reports 0/0/0. Rows whose sincronizado is neither 0 nor 1 count only toward total.
            val cursor = db().rawQuery(
                "SELECT COUNT(*), COALESCE(SUM(CASE WHEN sincronizado = 0 THEN 1 ELSE 0 END), 0), COALESCE(SUM(CASE WHEN sincronizado = 1 THEN 1 ELSE 0 END), 0) FROM mark_attempts",
                null
            )
            val map = Arguments.createMap()
            // An aggregate query always returns one row; the else branch only guarantees the three
            // keys exist either way.
            if (cursor.moveToFirst()) {
                map.putInt("total", cursor.getInt(0))
                map.putInt("pendientes", cursor.getInt(1))
                map.putInt("enviados", cursor.getInt(2))
            } else {
                map.putInt("total", 0)
                map.putInt("pendientes", 0)
                map.putInt("enviados", 0)
            }
            cursor.close()
            android.util.Log.d("BiomarkerStorage", "getMarkAttemptsSyncStats total=${map.getInt("total")} pend=${map.getInt("pendientes")} env=${map.getInt("enviados")}")
            promise.resolve(map)
        } catch (e: Exception) {
            android.util.Log.e("BiomarkerStorage", "getMarkAttemptsSyncStats ERROR", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun markMarkAttemptSynced(id: Int, promise: Promise) {
        try {
            initIfNeeded()
            val values = ContentValues().apply {
                // Setting sincronizado to 1 removes the attempt from getPendingMarkAttempts and
                // moves it from "pendientes" to "enviados" in the stats. The call resolves even if
                // no row matched.
                put("sincronizado", 1)
                put("sync_at", System.currentTimeMillis())
            }
            val rows = db().update("mark_attempts", values, "id = ?", arrayOf(id.toString()))
            android.util.Log.d("BiomarkerStorage", "markMarkAttemptSynced id=$id rows=$rows")
            promise.resolve(null)
        } catch (e: Exception) {
            android.util.Log.e("BiomarkerStorage", "markMarkAttemptSynced ERROR", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getMarkAttemptsCount(promise: Promise) {
        try {
            initIfNeeded()
            val cursor = db().rawQuery("SELECT COUNT(*) FROM mark_attempts", null)
            val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            android.util.Log.d("BiomarkerStorage", "getMarkAttemptsCount=$count")
            promise.resolve(count)
        } catch (e: Exception) {
            android.util.Log.e("BiomarkerStorage", "getMarkAttemptsCount ERROR", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    /**
     * These helpers check isNull first because Cursor.getString, getInt and getDouble do not give
     * a JavaScript null for SQL NULL. Numeric getters typically return 0, which would hide a
     * missing value.
     */
    private fun putTextOrNull(map: WritableMap, key: String, cursor: Cursor, index: Int) {
        if (cursor.isNull(index)) map.putNull(key) else map.putString(key, cursor.getString(index))
    }

    private fun putIntOrNull(map: WritableMap, key: String, cursor: Cursor, index: Int) {
        if (cursor.isNull(index)) map.putNull(key) else map.putInt(key, cursor.getInt(index))
    }

    private fun putDoubleOrNull(map: WritableMap, key: String, cursor: Cursor, index: Int) {
        if (cursor.isNull(index)) map.putNull(key) else map.putDouble(key, cursor.getDouble(index))
    }

    /**
     * Looks up every column by name, so it works for both mark-attempt queries. A missing column
     * makes getColumnIndexOrThrow throw, which the calling method turns into a "DB_ERROR"
     * rejection.
     */
    private fun readMarkAttemptRow(cursor: Cursor): WritableMap {
        val map = Arguments.createMap()
        // id, estado, intento_at and sincronizado are read without a null check because
        // insertMarkAttempt always sets estado, intento_at and sincronizado. A NULL there would
        // come back as 0 or null from the plain getters.
        map.putDouble("id", cursor.getLong(cursor.getColumnIndexOrThrow("id")).toDouble())
        putTextOrNull(map, "username", cursor, cursor.getColumnIndexOrThrow("username"))
        putTextOrNull(map, "empid", cursor, cursor.getColumnIndexOrThrow("empid"))
        putTextOrNull(map, "idbiometrico", cursor, cursor.getColumnIndexOrThrow("idbiometrico"))
        putTextOrNull(map, "licencia_id", cursor, cursor.getColumnIndexOrThrow("licencia_id"))
        putTextOrNull(map, "codigo_producto", cursor, cursor.getColumnIndexOrThrow("codigo_producto"))
        putTextOrNull(map, "serial_dispositivo", cursor, cursor.getColumnIndexOrThrow("serial_dispositivo"))
        putDoubleOrNull(map, "latitude", cursor, cursor.getColumnIndexOrThrow("latitude"))
        putDoubleOrNull(map, "longitude", cursor, cursor.getColumnIndexOrThrow("longitude"))
        map.putString("estado", cursor.getString(cursor.getColumnIndexOrThrow("estado")))
        putIntOrNull(map, "http_status", cursor, cursor.getColumnIndexOrThrow("http_status"))
        putTextOrNull(map, "error_code", cursor, cursor.getColumnIndexOrThrow("error_code"))
        putIntOrNull(map, "face_verified", cursor, cursor.getColumnIndexOrThrow("face_verified"))
        putDoubleOrNull(map, "face_score", cursor, cursor.getColumnIndexOrThrow("face_score"))
        putTextOrNull(map, "mensaje", cursor, cursor.getColumnIndexOrThrow("mensaje"))
        putTextOrNull(map, "respuesta_api", cursor, cursor.getColumnIndexOrThrow("respuesta_api"))
        // intento_at is converted from a long to a double like the other timestamps, while
        // respuesta_at and sync_at stay nullable until updateMarkAttempt or markMarkAttemptSynced
        // fill them.
        map.putDouble("intento_at", cursor.getLong(cursor.getColumnIndexOrThrow("intento_at")).toDouble())
        putDoubleOrNull(map, "respuesta_at", cursor, cursor.getColumnIndexOrThrow("respuesta_at"))
        map.putInt("sincronizado", cursor.getInt(cursor.getColumnIndexOrThrow("sincronizado")))
        putDoubleOrNull(map, "sync_at", cursor, cursor.getColumnIndexOrThrow("sync_at"))
        return map
    }

    // ── Zonas marcacion ───────────────────────────────────────────────────────────

    @ReactMethod
    fun clearZonasMarcacion(persEmp: String, persId: Int, promise: Promise) {
        try {
            initIfNeeded()
            // Removes every zone for one employee pair and resolves regardless of how many rows
            // matched. Refreshing zones means calling this first and then insertZonaMarcacion for
            // each zone; otherwise the inserts add to the old rows.
            val rows = db().delete("zonas_marcacion", "pers_emp = ? AND pers_id = ?", arrayOf(persEmp, persId.toString()))
            android.util.Log.d("BiomarkerStorage", "clearZonasMarcacion emp=$persEmp persId=$persId rows=$rows")
            promise.resolve(null)
        } catch (e: Exception) {
            android.util.Log.e("BiomarkerStorage", "clearZonasMarcacion ERROR", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun insertZonaMarcacion(
        zonaId: Int, persEmp: String, persId: Int, descripcion: String,
        fechaDesde: String, fechaHasta: String,
        latitud: Double, longitud: Double, radioMetros: Int,
        promise: Promise
    ) {
        try {
            initIfNeeded()
            // Blank text fields become NULL. Coordinates and radius are stored as given, and
            // updated_at records the insert time.
            val values = ContentValues().apply {
                put("zona_id", zonaId)
                put("pers_emp", persEmp.ifBlank { null })
                put("pers_id", persId)
                put("descripcion", descripcion.ifBlank { null })
                put("fecha_desde", fechaDesde.ifBlank { null })
                put("fecha_hasta", fechaHasta.ifBlank { null })
                put("latitud", latitud)
                put("longitud", longitud)
                put("radio_metros", radioMetros)
                put("updated_at", System.currentTimeMillis())
            }
            db().insert("zonas_marcacion", null, values)
            promise.resolve(null)
        } catch (e: Exception) {
            android.util.Log.e("BiomarkerStorage", "insertZonaMarcacion ERROR", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getZonasMarcacion(persEmp: String, persId: Int, promise: Promise) {
        try {
            initIfNeeded()
            // Filters by both pers_emp and pers_id, bound as text. A zone inserted with a blank
            // pers_emp is stored as NULL and never matches, because NULL does not equal any bound
            // value.
            val cursor = db().rawQuery(
                "SELECT id, zona_id, pers_emp, pers_id, descripcion, fecha_desde, fecha_hasta, latitud, longitud, radio_metros, updated_at FROM zonas_marcacion WHERE pers_emp = ? AND pers_id = ? ORDER BY fecha_desde DESC",
                arrayOf(persEmp, persId.toString())
            )
            val items = Arguments.createArray()
            while (cursor.moveToNext()) {
                items.pushMap(Arguments.createMap().apply {
                    // Positional indexes follow the SELECT list above, so reordering that list
                    // requires changing these indexes. Nullable text columns go through
                    // putTextOrNull, while numeric columns use the plain getters.
                    putDouble("id", cursor.getLong(0).toDouble())
                    putInt("zona_id", cursor.getInt(1))
                    putTextOrNull(this, "pers_emp", cursor, 2)
                    putDouble("pers_id", cursor.getLong(3).toDouble())
                    putTextOrNull(this, "descripcion", cursor, 4)
                    putTextOrNull(this, "fecha_desde", cursor, 5)
                    putTextOrNull(this, "fecha_hasta", cursor, 6)
                    putDouble("latitud", cursor.getDouble(7))
                    putDouble("longitud", cursor.getDouble(8))
                    putInt("radio_metros", cursor.getInt(9))
                    putDouble("updated_at", cursor.getLong(10).toDouble())
                })
            }
            cursor.close()
            android.util.Log.d("BiomarkerStorage", "getZonasMarcacion emp=$persEmp persId=$persId filas=${items.size()}")
            promise.resolve(items)
        } catch (e: Exception) {
            android.util.Log.e("BiomarkerStorage", "getZonasMarcacion ERROR", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getZonasMarcacionCount(promise: Promise) {
        try {
            initIfNeeded()
            val cursor = db().rawQuery("SELECT COUNT(*) FROM zonas_marcacion", null)
            val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            promise.resolve(count)
        } catch (e: Exception) {
            android.util.Log.e("BiomarkerStorage", "getZonasMarcacionCount ERROR", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    // ── Config ────────────────────────────────────────────────────────────────────

    @ReactMethod
    fun getConfig(key: String, promise: Promise) {
        try {
            initIfNeeded()
            // The key is bound as a parameter. An absent key resolves null, and so does a stored
            // NULL value.
            val cursor = db().rawQuery("SELECT value FROM config WHERE key = ?", arrayOf(key))
            val result = if (cursor.moveToFirst()) cursor.getString(0) else null
            cursor.close()
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun setConfig(key: String, value: String, promise: Promise) {
        try {
            initIfNeeded()
            val values = ContentValues().apply {
                put("key", key)
                put("value", value)
            }
            // Replace-on-conflict makes this an upsert, so a second setConfig with the same key
            // overwrites the value instead of failing.
            db().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun deleteConfig(key: String, promise: Promise) {
        try {
            initIfNeeded()
            db().delete("config", "key = ?", arrayOf(key))
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    // ── Credenciales (login) ──────────────────────────────────────────────────────

    @ReactMethod
    fun getCredentials(promise: Promise) {
        try {
            initIfNeeded()
            val email = readSingleConfig("login_email")
            val carpeta = readSingleConfig("login_carpeta")

            // Credentials resolve only when both keys exist. If only one is stored, for example
            // just login_email, the result is null, the same as no credentials at all.
            if (email != null && carpeta != null) {
                val map = Arguments.createMap().apply {
                    putString("email", email)
                    putString("carpeta", carpeta)
                }
                promise.resolve(map)
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun setCredentials(email: String, carpeta: String, promise: Promise) {
        try {
            initIfNeeded()
            // The same ContentValues is reused for both writes. clear() between them drops the
            // first key and value so the second upsert writes only login_carpeta.
            val values = ContentValues()
            values.put("key", "login_email")
            values.put("value", email)
            db().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            values.clear()
            values.put("key", "login_carpeta")
            values.put("value", carpeta)
            db().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun deleteCredentials(promise: Promise) {
        try {
            initIfNeeded()
            // The two deletes are separate statements; each removes its key if present and does
            // nothing otherwise.
            db().delete("config", "key = ?", arrayOf("login_email"))
            db().delete("config", "key = ?", arrayOf("login_carpeta"))
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    // ── Clear all ─────────────────────────────────────────────────────────────────

    @ReactMethod
    fun clearAll(promise: Promise) {
        try {
            initIfNeeded()
            // Empties all seven tables, including config. That removes the apiKey, so later
            // flushOutbox requests go out without the X-API-KEY header, and the login keys, so
            // getCredentials resolves null.
            val database = db()
            database.delete("session", null, null)
            database.delete("personal_data", null, null)
            database.delete("location_outbox", null, null)
            database.delete("location_history", null, null)
            database.delete("mark_attempts", null, null)
            database.delete("zonas_marcacion", null, null)
            database.delete("config", null, null)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun clearLocations(promise: Promise) {
        try {
            initIfNeeded()
            val database = db()
            // Only the outbox and history are emptied; session, personal data, mark attempts,
            // zones and config are kept.
            database.delete("location_outbox", null, null)
            database.delete("location_history", null, null)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    /**
     * Shares getConfig's query but returns the value instead of resolving a promise. It neither
     * initialises the database nor catches errors, so getCredentials must call initIfNeeded first,
     * and a query failure propagates to its catch.
     */
    private fun readSingleConfig(key: String): String? {
        val cursor = db().rawQuery("SELECT value FROM config WHERE key = ?", arrayOf(key))
        val result = if (cursor.moveToFirst()) cursor.getString(0) else null
        cursor.close()
        return result
    }

    /** Guarda una entrada en el historial usando datos del cursor del outbox. */
    private fun addHistoryFromCursor(cursor: Cursor, resultadoApi: String) {
        // Copies one confirmed outbox row into history with its own timestamp and then applies the
        // same 100-row trim as addToHistory. Any failure is swallowed, so a history error never
        // stops flushOutbox from counting or deleting the row.
        try {
            // Indexes 2 to 5 assume the flushOutbox projection order: id, payload, latitude,
            // longitude, battery, device_name. A cursor with another column order would record the
            // wrong fields.
            val lat = cursor.getDouble(2)
            val lng = cursor.getDouble(3)
            val battery = cursor.getInt(4)
            val deviceName = cursor.getString(5) ?: ""
            val values = ContentValues().apply {
                put("latitude", lat)
                put("longitude", lng)
                put("battery", battery)
                put("device_name", deviceName)
                put("resultado_api", resultadoApi)
                put("created_at", System.currentTimeMillis())
            }
            val database = db()
            database.insert("location_history", null, values)
            // The trim runs after each inserted history row, so a flush that confirms 150 records
            // leaves at most the newest 100 entries.
            database.execSQL(
                "DELETE FROM location_history WHERE id NOT IN (SELECT id FROM location_history ORDER BY created_at DESC LIMIT 100)"
            )
        } catch (_: Exception) {
            // Silently ignore history recording failures
        }
    }
}
