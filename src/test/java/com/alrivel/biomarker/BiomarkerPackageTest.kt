/*
 * Checks that BiomarkerPackage gives React Native two modules, named BiomarkerStorage and then
 * LocationHeartbeat, and no view managers.
 */
package com.alrivel.biomarker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BiomarkerPackageTest {
    @Test
    fun handsBothModulesToReactNative() {
        val context = reactContext()
        assertEquals(listOf("BiomarkerStorage", "LocationHeartbeat"), BiomarkerPackage().createNativeModules(context).map { it.getName() })
        assertTrue(BiomarkerPackage().createViewManagers(context).isEmpty())
    }
}
