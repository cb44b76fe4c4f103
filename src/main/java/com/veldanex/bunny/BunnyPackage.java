package com.veldanex.bunny;

import com.veldanex.bunny.account.AccountBridge;
import com.veldanex.bunny.account.FacebookBridge;
import com.veldanex.bunny.account.GoogleBridge;
import com.veldanex.bunny.app.AppBridge;
import com.veldanex.bunny.bluetooth.BluetoothBridge;
import com.veldanex.bunny.client.ClientBridge;
import com.veldanex.bunny.config.ConfigBridge;
import com.veldanex.bunny.device.DeviceBridge;
import com.veldanex.bunny.localdevice.LocalDeviceBridge;
import com.veldanex.bunny.location.LocationBridge;
import com.veldanex.bunny.log.LogBridge;
import com.veldanex.bunny.permissions.PermissionsBridge;
import com.veldanex.bunny.rules.RulesBridge;
import com.veldanex.bunny.settings.SettingsBridge;
import com.veldanex.bunny.tasks.TaskBridge;
import com.veldanex.bunny.upgrade.UpgradeBridge;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bunny Package Definition File.
 *
 * This file is responsible for initialization of the native bridges that
 * bridge over to the JS layer.
 */
public class BunnyPackage implements ReactPackage {

    /**
     * Create View Managers
     *
     * This package doesn't provide any view managers.
     *
     * @param reactContext The React Context.
     * @return Returns an empty list.
     */
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Only native modules are exported; the bridges add no views.
        return Collections.emptyList();
    }

    /**
     * Create Native Modules
     *
     * This creates all of the native modules that bridge over to JS.
     *
     * @param reactContext The React Context.
     * @return Returns a list of all available Native Modules.
     */
    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        // Fresh bridge instances are built for each React context, since every bridge is
        // constructed with the context it is given.
        List<NativeModule> modules = new ArrayList<>();

        // Each bridge's module name must be unique across all packages registered with the host,
        // or registration collides. The list order is only the order in which the modules are
        // added.
        modules.add(new AccountBridge(reactContext));
        modules.add(new AppBridge(reactContext));
        modules.add(new BluetoothBridge(reactContext));
        modules.add(new ClientBridge(reactContext));
        modules.add(new ConfigBridge(reactContext));
        modules.add(new DeviceBridge(reactContext));
        modules.add(new FacebookBridge(reactContext));
        modules.add(new GoogleBridge(reactContext));
        modules.add(new LocalDeviceBridge(reactContext));
        modules.add(new LocationBridge(reactContext));
        modules.add(new LogBridge(reactContext));
        modules.add(new PermissionsBridge(reactContext));
        modules.add(new RulesBridge(reactContext));
        modules.add(new SettingsBridge(reactContext));
        modules.add(new TaskBridge(reactContext));
        modules.add(new UpgradeBridge(reactContext));

        return modules;
    }
}
