/*
 * Holds the single process-wide SQLite handle for biomarker.db and prepares it on first use. init
 * builds a BiomarkerDbHelper, opens the database, switches it to WAL, runs the idempotent
 * ensure-steps from BiomarkerDbHelper for tables and columns, then copies rows from
 * heartbeat_outbox.db into location_outbox once; later calls return at once. Callers must run init
 * before get, which throws until a helper exists. isReady tests for that without the exception,
 * and close resets the object so a new init starts over.
 */
package com.alrivel.biomarker

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import org.json.JSONObject

/**
 * BiomarkerDatabase — shared SQLite database (biomarker.db).
 *
 * On first init, records from the legacy heartbeat_outbox.db are moved
 * into the location_outbox table.
 */
object BiomarkerDatabase {

    private const val TAG = "BiomarkerDB"
    const val DB_NAME = "biomarker.db"
    const val DB_VERSION = 4

    /**
     * Null means not initialised or initialisation failed; get, isReady and close all depend on
     * it.
     */
    private var helper: BiomarkerDbHelper? = null

    /**
     * Synchronized so two threads calling init together cannot build two helpers; after that the
     * null check makes every later call a no-op.
     */
    @Synchronized
    fun init(context: Context) {
        if (helper != null) return

        try {
            // The application context is used so the long-lived helper does not keep whatever
            // Activity, Service or receiver context the caller passed.
            BiomarkerDbHelper(context.applicationContext).also {
                // Set before the database is opened so the catch block below can close a helper
                // whose open threw partway.
                helper = it
                // Opening here runs onCreate or onUpgrade at once, so a schema failure lands in
                // the catch below and leaves helper null.
                it.writableDatabase // force open

                // WAL mode for concurrent access (failure is non-fatal)
                try { it.writableDatabase.execSQL("PRAGMA journal_mode=WAL") } catch (_: Exception) {}

                // Ensure mark_attempts table exists (covers pre-existing DBs)
                try { BiomarkerDbHelper.ensureMarkAttemptsTable(it.writableDatabase) } catch (e: Exception) { Log.e(TAG, "ensureMarkAttemptsTable", e) }

                // Ensure audit-sync columns exist (covers pre-existing v2 DBs)
                try { BiomarkerDbHelper.ensureAuditSyncColumns(it.writableDatabase) } catch (e: Exception) { Log.e(TAG, "ensureAuditSyncColumns", e) }

                // Ensure zonas_marcacion table (cache local de zonas) — v4+
                try { BiomarkerDbHelper.ensureZonasMarcacionTable(it.writableDatabase) } catch (e: Exception) { Log.e(TAG, "ensureZonasMarcacionTable", e) }
            }

            // One-time migration from legacy heartbeat_outbox.db
            migrateFromLegacyOutbox(context)

            Log.d(TAG, "Database initialized — $DB_NAME")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize database", e)
            // Any failure up to here drops the helper, so isReady stays false and a later init
            // retries from scratch. Migration errors never reach this catch because
            // migrateFromLegacyOutbox catches its own.
            helper?.close()
            helper = null
        }
    }

    /**
     * Returns the helper's writable database; SQLiteOpenHelper keeps it open after the first call,
     * so repeat calls hand back the same connection.
     */
    fun get(): SQLiteDatabase {
        return helper?.writableDatabase
            ?: throw IllegalStateException("BiomarkerDatabase not ready. Call init(context) first.")
    }

    fun isReady(): Boolean = helper != null

    /**
     * After close, get throws again until init is called anew.
     */
    fun close() {
        helper?.close()
        helper = null
    }

    // ─── Migration: legacy heartbeat_outbox.db → biomarker.db ──────

    private fun migrateFromLegacyOutbox(context: Context) {
        try {
            val legacyFile = context.getDatabasePath("heartbeat_outbox.db")
            // A missing file means either a fresh install or a migration that already finished and
            // deleted it.
            if (!legacyFile.exists()) {
                Log.d(TAG, "No legacy outbox to migrate")
                return
            }

            Log.d(TAG, "Migrating legacy outbox from $legacyFile")

            // Open legacy DB directly, read-only
            val legacyDb = SQLiteDatabase.openDatabase(
                legacyFile.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY
            )

            // Check that the old heartbeat_outbox table exists
            val cursor = legacyDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='heartbeat_outbox'", null)
            // A legacy file without the table stays on disk; only the success and already-migrated
            // paths delete it.
            if (!cursor.moveToFirst()) {
                cursor.close()
                legacyDb.close()
                Log.d(TAG, "heartbeat_outbox table not found — skipping migration")
                return
            }
            cursor.close()

            // Check if target already has records (already migrated)
            val target = get()
            // Any row at all in location_outbox counts as proof of an earlier migration. For
            // example, a count of 3 skips the copy and deletes the legacy file.
            val existingCount = target.rawQuery("SELECT COUNT(*) FROM location_outbox", null).let {
                val count = if (it.moveToFirst()) it.getInt(0) else 0
                it.close()
                count
            }
            if (existingCount > 0) {
                Log.d(TAG, "location_outbox already has $existingCount records — skipping migration")
                legacyDb.close()
                legacyFile.delete() // Clean up leftover file
                return
            }

            // Migrate records
            var migrated = 0
            // Ordering by _id keeps the legacy queue order, so the new AUTOINCREMENT ids follow
            // it.
            val legacyCursor = legacyDb.rawQuery(
                "SELECT payload, created_at FROM heartbeat_outbox ORDER BY _id ASC",
                null
            )

            // One transaction for the whole copy: a failure partway rolls back every insert, so
            // the count check above never mistakes a half copy for a finished one.
            target.beginTransaction()
            try {
                while (legacyCursor.moveToNext()) {
                    val payload = legacyCursor.getString(0)
                    val createdAt = legacyCursor.getLong(1)

                    // Parse payload to extract lat/lng for the quick-access columns
                    var lat: Double? = null
                    var lng: Double? = null
                    var battery: Int? = null
                    var deviceName: String? = null

                    // A payload that is not JSON or lacks ubicacion is still copied, with the
                    // quick-access columns left NULL.
                    try {
                        val json = JSONObject(payload)
                        json.optJSONArray("ubicacion")?.let { arr ->
                            if (arr.length() > 0) {
                                val u = arr.getJSONObject(0)
                                // For
                                // {"ubicacion":[{"latitud":"-12.05","longitud":"-77.04","bateria":0}]}
                                // this gives lat -12.05, lng -77.04 and battery null, because a zero
                                // or missing bateria is treated as absent. Only the first array entry
                                // is read.
                                lat = u.optString("latitud", "").toDoubleOrNull()
                                lng = u.optString("longitud", "").toDoubleOrNull()
                                battery = u.optInt("bateria", 0).takeIf { it > 0 }
                                deviceName = u.optString("device_eq", "").takeIf { it.isNotBlank() }
                            }
                        }
                    } catch (_: Exception) {}

                    val cv = ContentValues().apply {
                        put("payload", payload)
                        put("type", "full") // Legacy records are stored as full payloads
                        // Null fields are left out of the ContentValues so each column keeps its
                        // schema default: NULL, or '' for device_name.
                        if (lat != null) put("latitude", lat)
                        if (lng != null) put("longitude", lng)
                        if (battery != null) put("battery", battery)
                        if (deviceName != null) put("device_name", deviceName)
                        put("created_at", createdAt)
                    }
                    target.insert("location_outbox", null, cv)
                    // migrated counts every row read and passed to insert.
                    migrated++
                }
                target.setTransactionSuccessful()
            } finally {
                target.endTransaction()
            }

            legacyCursor.close()
            legacyDb.close()
            // Deleting the file sends the next init to the early return at the exists check.
            legacyFile.delete()

            Log.d(TAG, "Migrated $migrated legacy outbox records")
        } catch (e: Exception) {
            // Errors are logged and swallowed, so init still succeeds and the legacy file stays
            // for the next attempt.
            Log.e(TAG, "Error migrating legacy outbox", e)
        }
    }
}
