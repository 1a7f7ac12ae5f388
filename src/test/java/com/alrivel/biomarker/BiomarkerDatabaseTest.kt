package com.alrivel.biomarker

import android.database.sqlite.SQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BiomarkerDatabaseTest {
    private val app = RuntimeEnvironment.getApplication()
    private val legacyTable = "CREATE TABLE heartbeat_outbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, payload TEXT NOT NULL, created_at INTEGER NOT NULL)"

    @After
    fun closeDatabase() = BiomarkerDatabase.close()

    /**
     * table_info yields one row per column with the column name at index 1, so a table that does
     * not exist gives an empty list.
     */
    private fun columns(table: String) = BiomarkerDatabase.get().rawQuery("PRAGMA table_info($table)", null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList() }

    private fun createFile(name: String, version: Int, vararg statements: String) {
        app.getDatabasePath(name).parentFile!!.mkdirs()
        // openOrCreateDatabase needs the parent folder made just above, and setting version writes
        // SQLite's user_version, the version these tests expect init to upgrade from.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null).use { db ->
            statements.forEach(db::execSQL)
            db.version = version
        }
    }

    @Test
    fun getThrowsUntilInitThenANewFileHasTheWholeSchema() {
        assertTrue(runCatching { BiomarkerDatabase.get() }.exceptionOrNull() is IllegalStateException)
        assertFalse(BiomarkerDatabase.isReady())

        BiomarkerDatabase.init(app)

        assertEquals(4, BiomarkerDatabase.get().version)
        for (table in listOf("session", "personal_data", "location_outbox", "location_history", "config", "mark_attempts", "zonas_marcacion")) {
            assertTrue(table, columns(table).isNotEmpty())
        }
    }

    @Test
    fun upgradesVersionOneToThreeKeepingTheirRows() {
        val v1 = arrayOf(
            "CREATE TABLE session (data TEXT NOT NULL, updated_at INTEGER NOT NULL)",
            "CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT NOT NULL)",
            "INSERT INTO config VALUES ('apiKey', 'clave')",
        )
        val oldMarkAttempts = "CREATE TABLE mark_attempts (id INTEGER PRIMARY KEY AUTOINCREMENT, estado TEXT NOT NULL DEFAULT 'enviando', intento_at INTEGER NOT NULL)"
        // Version 1 has no mark_attempts, version 2 has the old table with one row, and version 3
        // adds the sync columns; the replace only works because the statement's one closing
        // parenthesis is its last character.
        for (version in 1..3) {
            val markAttempts = when (version) {
                1 -> arrayOf()
                2 -> arrayOf(oldMarkAttempts, "INSERT INTO mark_attempts (intento_at) VALUES (1)")
                else -> arrayOf(oldMarkAttempts.replace(")", ", sincronizado INTEGER NOT NULL DEFAULT 0, sync_at INTEGER)"))
            }
            createFile(BiomarkerDatabase.DB_NAME, version, *v1, *markAttempts)

            BiomarkerDatabase.init(app)

            val db = BiomarkerDatabase.get()
            assertEquals(4, db.version)
            assertTrue(columns("mark_attempts").containsAll(listOf("estado", "sincronizado", "sync_at")))
            assertTrue(columns("zonas_marcacion").contains("radio_metros"))
            db.rawQuery("SELECT value FROM config WHERE key = 'apiKey'", null).use { assertTrue(it.moveToFirst()); assertEquals("clave", it.getString(0)) }
            // Closing and deleting between rounds lets each version start from its own file.
            BiomarkerDatabase.close()
            app.deleteDatabase(BiomarkerDatabase.DB_NAME)
        }
    }

    @Test
    fun movesTheLegacyOutboxOnce() {
        createFile("heartbeat_outbox.db", 1,
            legacyTable,
            """INSERT INTO heartbeat_outbox (payload, created_at) VALUES ('{"ubicacion":[{"latitud":"-12.05","longitud":"-77.04","bateria":0,"device_eq":"Moto"}]}', 10)""",
            "INSERT INTO heartbeat_outbox (payload, created_at) VALUES ('no es json', 20)",
        )

        BiomarkerDatabase.init(app)

        val moved = BiomarkerDatabase.get().rawQuery(
            "SELECT type, latitude, longitude, battery, device_name, created_at FROM location_outbox ORDER BY id", null
        ).use { c -> generateSequence { if (c.moveToNext()) listOf(c.getString(0), c.getDouble(1), c.getDouble(2), c.isNull(3), c.getString(4), c.getLong(5)) else null }.toList() }
        // The JSON row gives its coordinates, device_eq as device_name and its created_at, while
        // battery stays NULL though the payload holds bateria 0. The row that is not JSON still
        // moves, reading back 0.0 coordinates (getDouble gives 0.0 for NULL too) and an empty
        // device name. Both become type full, and the old file is gone afterwards.
        assertEquals(listOf(listOf("full", -12.05, -77.04, true, "Moto", 10L), listOf("full", 0.0, 0.0, true, "", 20L)), moved)
        assertFalse(app.getDatabasePath("heartbeat_outbox.db").exists())
    }

    @Test
    fun aLegacyCopyThatFailsPartwayCopiesNothingAndKeepsTheFile() {
        // The middle row's payload is a blob, not text, and the test uses it to make the copy stop
        // after the first row.
        createFile("heartbeat_outbox.db", 1,
            legacyTable,
            "INSERT INTO heartbeat_outbox (payload, created_at) VALUES ('{}', 10)",
            "INSERT INTO heartbeat_outbox (payload, created_at) VALUES (X'00', 20)",
            "INSERT INTO heartbeat_outbox (payload, created_at) VALUES ('{}', 30)",
        )

        // Two init runs in a row both leave location_outbox empty and the legacy file in place, so
        // a failed move copies nothing and is tried again on the next init.
        repeat(2) {
            BiomarkerDatabase.init(app)
            BiomarkerDatabase.get().rawQuery("SELECT COUNT(*) FROM location_outbox", null).use { assertTrue(it.moveToFirst()); assertEquals(0, it.getInt(0)) }
            assertTrue(app.getDatabasePath("heartbeat_outbox.db").exists())
            BiomarkerDatabase.close()
        }
    }
}
