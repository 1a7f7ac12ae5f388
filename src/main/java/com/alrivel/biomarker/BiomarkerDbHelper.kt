/*
 * Defines the schema of biomarker.db and carries it from version 1 to 4 through SQLiteOpenHelper.
 * onCreate builds session, personal_data, location_outbox, location_history, config and
 * mark_attempts. onUpgrade adds, for each version step passed, mark_attempts (2), its sync columns
 * (3) and zonas_marcacion (4). The same builders sit in the companion object so
 * BiomarkerDatabase.init can rerun them on every start; each is idempotent through IF NOT EXISTS
 * or swallowed ALTER errors. On a fresh database zonas_marcacion comes only from that init call,
 * since onCreate does not build it.
 */
package com.alrivel.biomarker

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Name and version come from BiomarkerDatabase, so raising DB_VERSION there is what triggers
 * onUpgrade here.
 */
class BiomarkerDbHelper(context: Context) :
    SQLiteOpenHelper(context, BiomarkerDatabase.DB_NAME, null, BiomarkerDatabase.DB_VERSION) {

    /**
     * Runs only when the database file has no schema yet; IF NOT EXISTS keeps each statement
     * harmless if a table is already present.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Session
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS session (
                data       TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            )
        """.trimIndent())

        // Personal data
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS personal_data (
                id         INTEGER PRIMARY KEY DEFAULT 1,
                data       TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            )
        """.trimIndent())

        // Location outbox — offline location queue (replaces heartbeat_outbox)
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS location_outbox (
                id          INTEGER PRIMARY KEY AUTOINCREMENT,
                payload     TEXT NOT NULL,
                type        TEXT NOT NULL DEFAULT 'full',
                latitude    REAL,
                longitude   REAL,
                battery     INTEGER,
                device_name TEXT DEFAULT '',
                created_at  INTEGER NOT NULL
            )
        """.trimIndent())
        // Indexes type so queries that filter the outbox by record type avoid a full table scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_type ON location_outbox(type)")

        // Location history — locations with the API result
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS location_history (
                id            INTEGER PRIMARY KEY AUTOINCREMENT,
                latitude      REAL NOT NULL,
                longitude     REAL NOT NULL,
                battery       INTEGER,
                device_name   TEXT DEFAULT '',
                resultado_api TEXT NOT NULL,
                created_at    INTEGER NOT NULL
            )
        """.trimIndent())
        // The created_at index lets time-range and time-ordered queries on history avoid scanning
        // the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_history_created ON location_history(created_at)")

        // Config — key-value settings
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS config (
                key   TEXT PRIMARY KEY,
                value TEXT NOT NULL
            )
        """.trimIndent())

        // Audit — intentos de marcación biométricos
        createMarkAttemptsTable(db)
    }

    /**
     * Steps are cumulative, not else-if. A version 1 database runs all three blocks in order,
     * while a version 3 one runs only the zonas_marcacion step; newVersion is never consulted.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            createMarkAttemptsTable(db)
        }
        if (oldVersion < 3) {
            // On a 1→4 upgrade mark_attempts was just created with sincronizado and sync_at
            // already present, so both ALTERs fail and are ignored inside addAuditSyncColumns.
            addAuditSyncColumns(db)
        }
        if (oldVersion < 4) {
            createZonasMarcacionTable(db)
        }
    }

    // Allow external callers to ensure tables exist on pre-existing DBs
    companion object {
        @JvmStatic
        internal fun ensureMarkAttemptsTable(db: SQLiteDatabase) = createMarkAttemptsTable(db)

        @JvmStatic
        internal fun ensureAuditSyncColumns(db: SQLiteDatabase) = addAuditSyncColumns(db)

        @JvmStatic
        internal fun ensureZonasMarcacionTable(db: SQLiteDatabase) = createZonasMarcacionTable(db)

        /**
         * Tabla mark_attempts — registro persistente de cada intento de marcación biométrico.
         * Incluye columnas de sincronización.
         */
        private fun createMarkAttemptsTable(db: SQLiteDatabase) {
            // New rows default to estado 'enviando' and sincronizado 0; intento_at is the only
            // value an insert must supply.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS mark_attempts (
                    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
                    username           TEXT,
                    empid              TEXT,
                    idbiometrico       TEXT,
                    licencia_id        TEXT,
                    codigo_producto    TEXT,
                    serial_dispositivo TEXT,
                    latitude           REAL,
                    longitude          REAL,
                    estado             TEXT NOT NULL DEFAULT 'enviando',
                    http_status        INTEGER,
                    error_code         TEXT,
                    face_verified      INTEGER,
                    face_score         REAL,
                    mensaje            TEXT,
                    respuesta_api      TEXT,
                    intento_at         INTEGER NOT NULL,
                    respuesta_at       INTEGER,
                    sincronizado       INTEGER NOT NULL DEFAULT 0,
                    sync_at            INTEGER
                )
            """.trimIndent())
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_mark_attempts_intento ON mark_attempts(intento_at)")
            // Indexes the sincronizado flag so lookups by sync state avoid a full scan.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_mark_attempts_sync ON mark_attempts(sincronizado)")
        }

        /** Safe ALTER TABLE — ignora si la columna ya existe. */
        private fun addAuditSyncColumns(db: SQLiteDatabase) {
            // SQLite accepts NOT NULL on an added column only because a non-null default is given,
            // and existing rows receive 0. Each ALTER has its own try so a duplicate-column error
            // on the first does not skip the second.
            try { db.execSQL("ALTER TABLE mark_attempts ADD COLUMN sincronizado INTEGER NOT NULL DEFAULT 0") }
            catch (_: Exception) { /* ya existe */ }
            try { db.execSQL("ALTER TABLE mark_attempts ADD COLUMN sync_at INTEGER") }
            catch (_: Exception) { /* ya existe */ }
            // Repeated here because a mark_attempts table from before version 3 lacks the
            // sincronizado column this index needs.
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_mark_attempts_sync ON mark_attempts(sincronizado)") }
            catch (_: Exception) { /* ya existe */ }
        }

        /**
         * Tabla zonas_marcacion — cache local de las zonas de marcación del usuario.
         */
        private fun createZonasMarcacionTable(db: SQLiteDatabase) {
            // zona_id has no UNIQUE constraint, so inserting the same zone twice stores two rows;
            // only the AUTOINCREMENT id tells them apart.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS zonas_marcacion (
                    id            INTEGER PRIMARY KEY AUTOINCREMENT,
                    zona_id       INTEGER NOT NULL,
                    pers_emp      TEXT,
                    pers_id       INTEGER,
                    descripcion   TEXT,
                    fecha_desde   TEXT,
                    fecha_hasta   TEXT,
                    latitud       REAL,
                    longitud      REAL,
                    radio_metros  INTEGER,
                    updated_at    INTEGER NOT NULL
                )
            """.trimIndent())
            // The composite index serves lookups by pers_emp alone or by pers_emp together with
            // pers_id.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_zonas_emp ON zonas_marcacion(pers_emp, pers_id)")
        }
    }
}
