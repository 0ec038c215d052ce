/*
 * Supplies React Native with one view manager, JCCallViewManager, built on the application context
 * the host passes in, and with no native modules.
 */
package com.cyronix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the call screen with React Native: the host's package list holds this package, and
 * the host asks it for its view managers.
 */
public class JCCallViewPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The call screen needs no module of its own, so the host gets an empty list here.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A new manager is made on every call, and the tests take element 0 as the manager.
        return Collections.singletonList(new JCCallViewManager(reactContext));
    }
}
