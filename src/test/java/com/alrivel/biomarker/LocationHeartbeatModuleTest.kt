/*
 * Checks LocationHeartbeatModule's service control. startHeartbeat saves its four values in config
 * and starts LocationHeartbeatService with the same values as extras. A second call made while a
 * service instance exists starts nothing new but still overwrites the config. stopHeartbeat stops
 * the service, and isBatteryOptimizationExempt follows PowerManager's answer for this package.
 */
package com.alrivel.biomarker

import android.content.Context
import android.os.PowerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationHeartbeatModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = LocationHeartbeatModule(reactContext())
    private val storage = BiomarkerStorageModule(reactContext())

    @After
    fun closeDatabase() = BiomarkerDatabase.close()

    @Test
    fun startHeartbeatStoresConfigAndStartsTheServiceOnce() {
        module.startHeartbeat("http://127.0.0.1:1/ubicacion", "clave", "APP1", 60000.0)

        // The Double interval is saved as the text "60000" and sent to the service as the Long
        // 60000.
        assertEquals(listOf("http://127.0.0.1:1/ubicacion", "clave", "APP1", "60000"),
            listOf("apiBaseUrl", "apiKey", "appCode", "intervalMs").map { key -> resolved { storage.getConfig(key, it) } })
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationHeartbeatService::class.java.name, started.component!!.className)
        assertEquals(60000L, started.getLongExtra("intervalMs", 0))

        // create runs onCreate only, so the service exists without a beat being scheduled.
        val running = Robolectric.buildService(LocationHeartbeatService::class.java, started).create()
        module.startHeartbeat("http://127.0.0.1:1/otra", "clave", "APP1", 30000.0)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("30000", resolved { storage.getConfig("intervalMs", it) })
        running.destroy()
    }

    @Test
    fun stopHeartbeatStopsTheService() {
        module.stopHeartbeat()
        assertEquals(LocationHeartbeatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun batteryOptimizationExemption() {
        // Robolectric's PowerManager starts out not ignoring battery optimizations for the app.
        assertEquals(false, resolved { module.isBatteryOptimizationExempt(it) })
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, resolved { module.isBatteryOptimizationExempt(it) })
    }
}
