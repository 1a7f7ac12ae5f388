/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule (not React
 * Native itself): a native module that keeps the ReactApplicationContext it was made with.
 */
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
    protected val reactApplicationContext: ReactApplicationContext
        get() = reactContext
}
