/*
 * Runs LocationHeartbeatService against FakeBackend with location permissions granted and a
 * simulated GPS fix. The backend accepts only appCode APP1. So the first start's immediate beat
 * lands in history as synced, while a second start with OTRA replaces the schedule, beats at once
 * and is refused into the outbox. The one-hour interval keeps further beats out of the test, and
 * destroying the service lowers isRunning.
 */
package com.alrivel.biomarker

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationHeartbeatServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = BiomarkerStorageModule(reactContext())

    @After
    fun closeDatabase() = BiomarkerDatabase.close()

    /**
     * Polls every 50 ms for up to 10 seconds, because beats run on the service's timer thread and
     * not on the test's thread. The last assert fails the test on a timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test
    fun acceptedBeatsGoToHistoryAndRefusedOnesToTheOutbox() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // With the permissions granted just above, getLastKnownLocation for GPS returns this fix.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -12.05; longitude = -77.04; time = System.currentTimeMillis() }
        )
        FakeBackend { JSONObject(it).getString("appCode") == "APP1" }.use { backend ->
            LocationHeartbeatService.start(app, backend.url, "clave", "APP1", 3600000L)
            // The intent comes from what start queued, so the test checks the extras start writes
            // and onStartCommand reads.
            val service = Robolectric.buildService(LocationHeartbeatService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            assertTrue(LocationHeartbeatService.isRunning())
            waitFor { resolved { storage.getLocationHistoryCount(it) } == 1 }
            val beat = JSONObject(backend.bodies.single()).getJSONArray("ubicacion").getJSONObject(0)
            assertEquals(listOf("-12.05", "-77.04"), listOf(beat.getString("latitud"), beat.getString("longitud")))
            assertEquals("clave", backend.apiKeys.single())

            // A new start replaces the values and beats at once; this one is refused.
            LocationHeartbeatService.start(app, backend.url, "clave", "OTRA", 3600000L)
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            waitFor { resolved { storage.getOutboxCount(it) } == mapOf("total" to 1) }
            val queued = rows(resolved { storage.getPendingOutbox("full", 10, it) }).single()
            assertEquals("OTRA", JSONObject(queued["payload"] as String).getString("appCode"))
            assertEquals(-12.05, queued["latitude"])

            service.destroy()
            assertFalse(LocationHeartbeatService.isRunning())
            // Exactly two bodies were sent, one per start, and the first schedule sent nothing
            // after the second start cancelled it.
            assertEquals(2, backend.bodies.size)
        }
    }
}
