/*
 * Hands this project's native modules to React Native. The app adds BiomarkerPackage() to the
 * packages its MainApplication lists, and JavaScript then finds BiomarkerStorage and
 * LocationHeartbeat among NativeModules.
 */
package com.alrivel.biomarker

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class BiomarkerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(BiomarkerStorageModule(reactContext), LocationHeartbeatModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
