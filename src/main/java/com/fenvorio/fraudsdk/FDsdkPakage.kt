/*
 * Registers the SDK with React Native, with one native module, RNWrapper, and no view managers.
 */
package com.fenvorio.fraudsdk

import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.ReactPackage
import com.facebook.react.uimanager.ViewManager

class FDsdkPakage: ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList();
  }

  /**
   * A new RNWrapper bound to the given context is created on each call.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    var list: MutableList<NativeModule> = ArrayList<NativeModule>();
    list.add(RNWrapper(reactContext));
    return list;
  }

  fun createJSModules(): MutableList<Class<out JavaScriptModule>> {
    TODO("Not yet implemented")
  }

}
