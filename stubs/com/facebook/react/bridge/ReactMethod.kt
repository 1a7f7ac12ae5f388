/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactMethod (not React Native itself):
 * marks the methods that JavaScript may call; kept at run time so the bridge can find them.
 */
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
