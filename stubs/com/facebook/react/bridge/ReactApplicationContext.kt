/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (not React Native
 * itself): a Context over the application context, handed to every native module.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext)
