/*
 * Prints what each call answers rather than asserting it, so the output shows the bridge at work
 * end to end. Calls go in order: save and read a session, queue an outbox row, count the outbox,
 * then start the heartbeat, which Robolectric only records.
 */
package com.alrivel.biomarker

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does React Native's part: gets the modules from BiomarkerPackage, finds them by name as
 * JavaScript's NativeModules does, and calls @ReactMethod methods by name with a Promise that
 * prints what it gets. Run it with: mvn -B -q test -Dtest=BridgeExample
 */
@RunWith(RobolectricTestRunner::class)
class BridgeExample {
    private fun call(module: NativeModule, name: String, vararg args: Any) {
        // single fails when no annotated method has that name, or when more than one does.
        val method = module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
        val label = "${module.getName()}.$name"
        val promise = object : Promise {
            override fun resolve(value: Any?) = println("$label resolved: $value")
            override fun reject(code: String, message: String?, throwable: Throwable?) = println("$label rejected: $code $message")
        }
        // A Promise is appended only when the method's last parameter takes one. Kotlin Int and
        // Double arguments are boxed, and invoke unboxes them into the primitive parameters.
        if (method.parameterTypes.last() == Promise::class.java) method.invoke(module, *args, promise) else method.invoke(module, *args)
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val nativeModules = BiomarkerPackage().createNativeModules(ReactApplicationContext(app)).associateBy { it.getName() }
        val storage = nativeModules.getValue("BiomarkerStorage")
        call(storage, "setSession", """{"token":"abc123","user":"ana"}""")
        call(storage, "getSession")
        call(storage, "addToOutbox", """{"ubicacion":[{"latitud":"-12.05","longitud":"-77.04"}]}""", "full", -12.05, -77.04, 80, "Pixel 8")
        call(storage, "getOutboxCount")
        // 900000.0 is the interval in milliseconds, passed as a Double because JavaScript numbers
        // arrive that way.
        call(nativeModules.getValue("LocationHeartbeat"), "startHeartbeat", "http://127.0.0.1:8080/ubicacion", "clave", "APP1", 900000.0)
        println("LocationHeartbeat.startHeartbeat started: ${shadowOf(app).nextStartedService}")
        // Closed here because this class has no @After step.
        BiomarkerDatabase.close()
    }
}
