/*
 * Drives BiomarkerStorageModule's bridge methods the way JavaScript does, through resolved, and
 * checks the rows they leave behind. count reads a table's size straight from the database. fill
 * bulk-inserts rows with a recursive SQL counter, so the 1000-row outbox cap and the 100-row
 * history trim are reached without thousands of bridge calls. flushOutbox runs against
 * FakeBackend, a local HTTP server that accepts or refuses each body, and the database is closed
 * after every test.
 */
package com.alrivel.biomarker

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BiomarkerStorageModuleTest {
    private val module = BiomarkerStorageModule(reactContext())

    @After
    fun closeDatabase() = BiomarkerDatabase.close()

    private fun count(table: String) = BiomarkerDatabase.get().rawQuery("SELECT COUNT(*) FROM $table", null)
        .use { it.moveToFirst(); it.getInt(0) }

    /** Runs insertSelect over n(i) = 1..rows, straight into the database. */
    private fun fill(rows: Int, insertSelect: String) {
        // init has to come first because get throws until init has run, and fill may be the first
        // thing a test does.
        BiomarkerDatabase.init(reactContext())
        BiomarkerDatabase.get().execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < $rows) $insertSelect")
    }

    @Test
    fun sessionKeepsOnlyTheLatest() {
        resolved { module.setSession("{\"token\":\"a\"}", it) }
        resolved { module.setSession("{\"token\":\"b\"}", it) }
        assertEquals("{\"token\":\"b\"}", resolved { module.getSession(it) })
        assertEquals(1, count("session"))
        resolved { module.deleteSession(it) }
        assertNull(resolved { module.getSession(it) })
    }

    @Test
    fun personalDataIsReplacedAndDeleted() {
        resolved { module.setPersonalData("uno", it) }
        resolved { module.setPersonalData("dos", it) }
        assertEquals("dos", resolved { module.getPersonalData(it) })
        resolved { module.deletePersonalData(it) }
        assertNull(resolved { module.getPersonalData(it) })
    }

    @Test
    fun outboxDropsTheOldestAtTheCapAndFiltersByType() {
        // The queue holds p1 to p1000 with created_at 1 to 1000. Adding one raw row at the cap
        // drops p1, the oldest, so the total stays 1000 and the two oldest full rows are now p2
        // and p3.
        fill(1000, "INSERT INTO location_outbox (payload, type, created_at) SELECT 'p' || i, 'full', i FROM n")
        resolved { module.addToOutbox("nuevo", "raw", -12.05, -77.04, 80, "Pixel", it) }
        assertEquals(mapOf("total" to 1000), resolved { module.getOutboxCount(it) })
        assertEquals(listOf("p2", "p3"), rows(resolved { module.getPendingOutbox("full", 2, it) }).map { it["payload"] })
        val raw = rows(resolved { module.getPendingOutbox("raw", 10, it) }).single()
        // Values come back as stored: battery 80 as an Int, coordinates as Doubles.
        assertEquals(listOf("nuevo", -12.05, -77.04, 80, "Pixel"), listOf("payload", "latitude", "longitude", "battery", "device_name").map { raw[it] })
    }

    @Test
    fun flushSendsBothTypesAndKeepsRefusedPayloads() {
        // The backend accepts only bodies that start with ok, and the apiKey saved in config is
        // the key expected on every post.
        FakeBackend { it.startsWith("ok") }.use { backend ->
            resolved { module.setConfig("apiKey", "clave", it) }
            resolved { module.addToOutbox("ok-full", "full", 1.0, 2.0, 50, "A", it) }
            resolved { module.addToOutbox("no-full", "full", 3.0, 4.0, 60, "B", it) }
            resolved { module.addToOutbox("ok-raw", "raw", 5.0, 6.0, 70, "C", it) }

            // All three bodies are posted in insertion order, and synced counts only the two that
            // were accepted.
            assertEquals(mapOf("synced" to 2), resolved { module.flushOutbox(backend.url, it) })

            assertEquals(listOf("ok-full", "no-full", "ok-raw"), backend.bodies)
            assertEquals(listOf("clave", "clave", "clave"), backend.apiKeys)
            assertEquals(listOf("no-full"), rows(resolved { module.getPendingOutbox("full", 10, it) }).map { it["payload"] })
            val history = rows(resolved { module.getLocationHistory(10, 0, it) })
            assertEquals(setOf(1.0 to "A", 5.0 to "C"), history.map { it["latitude"] to it["device_name"] }.toSet())
            // Accepted rows move into history marked synced_from_outbox, while the refused one
            // stays queued.
            assertEquals(setOf("synced_from_outbox"), history.map { it["resultado_api"] }.toSet())
        }
    }

    @Test
    fun flushKeepsEverythingWhenTheBackendIsUnreachable() {
        resolved { module.addToOutbox("p", "full", 1.0, 2.0, 50, "A", it) }
        // Closing the server first leaves a URL that nothing listens on, so every post fails and
        // the row stays queued.
        val closed = FakeBackend { true }.also { it.close() }
        assertEquals(mapOf("synced" to 0), resolved { module.flushOutbox(closed.url, it) })
        assertEquals(mapOf("total" to 1), resolved { module.getOutboxCount(it) })
    }

    @Test
    fun historyKeepsTheNewestHundredAndDeletesBeforeATime() {
        // 100 old rows with latitude and created_at both equal to i. One more add trims i = 1,
        // leaving 100 rows with the new one first and i = 100 second.
        fill(100, "INSERT INTO location_history (latitude, longitude, resultado_api, created_at) SELECT i, 0, 'viejo', i FROM n")
        resolved { module.addToHistory(-12.0, -77.0, 90, "Pixel", "synced", it) }
        assertEquals(100, resolved { module.getLocationHistoryCount(it) })
        val page = rows(resolved { module.getLocationHistory(2, 0, it) })
        assertEquals(listOf("synced", "viejo"), page.map { it["resultado_api"] })
        assertEquals(100.0, page[1]["latitude"])

        // Deleting before 50 removes created_at 2 to 49, 48 rows, leaving 52: rows 50 to 100 plus
        // the new one. Newest first, offset 51 lands on created_at 50.
        resolved { module.deleteLocationHistoryBefore(50.0, it) }
        assertEquals(52, resolved { module.getLocationHistoryCount(it) })
        assertEquals(50.0, rows(resolved { module.getLocationHistory(1, 51, it) }).single()["latitude"])
    }

    @Test
    fun markAttemptsMoveFromPendingToSynced() {
        val first = resolved { module.insertMarkAttempt("ana", "E1", "B1", "L1", "P1", "S1", "-12.05", "", it) } as Int
        val second = resolved { module.insertMarkAttempt("luis", "", "", "", "", "", "abc", "-77.0", it) } as Int
        resolved { module.updateMarkAttempt(first, "ok", "201", "", "TRUE", "0.93", "Marcado", "{}", it) }
        // This second update passes only empty strings, and the test expects every value from the
        // first update to survive it. The first update's TRUE reads back as face_verified 1 and
        // "201" as http_status 201.
        resolved { module.updateMarkAttempt(first, "ok", "", "", "", "", "", "", it) }
        resolved { module.markMarkAttemptSynced(first, it) }

        val attempt = rows(resolved { module.getMarkAttempts(10, 0, it) }).single { it["id"] == first.toDouble() }
        // Latitude text -12.05 comes back as a number and an empty longitude as null. In the
        // second attempt, abc becomes a null latitude and the empty employee fields become nulls.
        assertEquals(listOf("ok", 201, 1, 0.93, "Marcado", -12.05, null, 1),
            listOf("estado", "http_status", "face_verified", "face_score", "mensaje", "latitude", "longitude", "sincronizado").map { attempt[it] })
        val pending = rows(resolved { module.getPendingMarkAttempts(10, it) }).single()
        assertEquals(listOf(second.toDouble(), null, null, -77.0, "enviando"), listOf("id", "empid", "latitude", "longitude", "estado").map { pending[it] })
        assertEquals(mapOf("total" to 2, "pendientes" to 1, "enviados" to 1), resolved { module.getMarkAttemptsSyncStats(it) })
        assertEquals(2, resolved { module.getMarkAttemptsCount(it) })
    }

    @Test
    fun zonesAreKeptPerEmployee() {
        resolved { module.insertZonaMarcacion(1, "EMP", 7, "Sede", "2026-01-01", "", -12.0, -77.0, 150, it) }
        resolved { module.insertZonaMarcacion(2, "EMP", 7, "", "2026-03-01", "2026-12-31", -12.1, -77.1, 80, it) }
        resolved { module.insertZonaMarcacion(3, "EMP", 8, "Otra", "", "", 0.0, 0.0, 10, it) }

        val zonas = rows(resolved { module.getZonasMarcacion("EMP", 7, it) })
        // The test expects zone 2 before zone 1 and an empty descripcion read back as null.
        assertEquals(listOf(2, 1), zonas.map { it["zona_id"] })
        assertEquals(listOf(null, "2026-12-31", 80), listOf("descripcion", "fecha_hasta", "radio_metros").map { zonas[0][it] })
        resolved { module.clearZonasMarcacion("EMP", 7, it) }
        // Clearing employee 7's zones leaves employee 8's single zone.
        assertEquals(1, resolved { module.getZonasMarcacionCount(it) })
    }

    @Test
    fun configIsAnUpsert() {
        resolved { module.setConfig("tema", "claro", it) }
        resolved { module.setConfig("tema", "oscuro", it) }
        assertEquals("oscuro", resolved { module.getConfig("tema", it) })
        resolved { module.deleteConfig("tema", it) }
        assertNull(resolved { module.getConfig("tema", it) })
    }

    @Test
    fun credentialsNeedBothKeys() {
        resolved { module.setCredentials("ana@alrivel.com", "carpeta1", it) }
        assertEquals(mapOf("email" to "ana@alrivel.com", "carpeta" to "carpeta1"), resolved { module.getCredentials(it) })
        resolved { module.deleteConfig("login_carpeta", it) }
        // Removing only login_carpeta is enough for getCredentials to answer null.
        assertNull(resolved { module.getCredentials(it) })
        resolved { module.setCredentials("ana@alrivel.com", "carpeta1", it) }
        resolved { module.deleteCredentials(it) }
        assertNull(resolved { module.getConfig("login_email", it) })
    }

    @Test
    fun clearLocationsKeepsTheRestAndClearAllEmptiesEverything() {
        resolved { module.setSession("s", it) }
        resolved { module.setConfig("apiKey", "k", it) }
        resolved { module.addToOutbox("p", "full", 1.0, 2.0, 3, "d", it) }
        resolved { module.addToHistory(1.0, 2.0, 3, "d", "synced", it) }
        resolved { module.clearLocations(it) }
        // clearLocations empties only the two location tables; session and config keep their rows.
        assertEquals(listOf(0, 0, 1, 1), listOf("location_outbox", "location_history", "session", "config").map(::count))

        resolved { module.insertMarkAttempt("a", "", "", "", "", "", "", "", it) }
        resolved { module.insertZonaMarcacion(1, "E", 1, "", "", "", 0.0, 0.0, 1, it) }
        resolved { module.setPersonalData("x", it) }
        resolved { module.clearAll(it) }
        val tables = listOf("session", "personal_data", "location_outbox", "location_history", "mark_attempts", "zonas_marcacion", "config")
        assertEquals(List(7) { 0 }, tables.map(::count))
    }
}
