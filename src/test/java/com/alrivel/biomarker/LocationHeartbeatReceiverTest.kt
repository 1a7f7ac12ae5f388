/*
 * Sends BOOT_COMPLETED and checks which service start, if any, the receiver makes. It makes none
 * without stored config, starts the heartbeat from config once it is stored, and makes none while
 * trackingHabilitado is "0".
 */
package com.alrivel.biomarker

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationHeartbeatReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = BiomarkerStorageModule(reactContext())

    @After
    fun closeDatabase() = BiomarkerDatabase.close()

    private fun boot(): Intent? {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // idle runs the queued broadcast on the main looper before the start is checked.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootRestartsTheHeartbeatWithTheStoredConfig() {
        assertNull(boot())
        mapOf("apiBaseUrl" to "http://127.0.0.1:1/ubicacion", "apiKey" to "clave", "appCode" to "APP1", "intervalMs" to "abc")
            .forEach { (key, value) -> resolved { storage.setConfig(key, value, it) } }

        val started = boot()!!
        assertEquals(LocationHeartbeatService::class.java.name, started.component!!.className)
        assertEquals(listOf("http://127.0.0.1:1/ubicacion", "clave", "APP1"), listOf("apiBaseUrl", "apiKey", "appCode").map(started::getStringExtra))
        // The stored intervalMs "abc" is not a number, and the test expects the start to fall back
        // to 900000 ms.
        assertEquals(900000L, started.getLongExtra("intervalMs", 0))

        resolved { storage.setConfig("trackingHabilitado", "0", it) }
        assertNull(boot())
    }
}
