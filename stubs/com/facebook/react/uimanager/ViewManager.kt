/*
 * Stand-in for React Native's com.facebook.react.uimanager.ViewManager (not React Native itself):
 * only the type, which ReactPackage names; this project has no views.
 */
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
