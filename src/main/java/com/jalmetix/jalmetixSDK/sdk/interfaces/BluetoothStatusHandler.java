/*
 * Callback contract notified when Bluetooth becomes active or inactive.
 */
package com.jalmetix.jalmetixSDK.sdk.interfaces;

public interface BluetoothStatusHandler {
    void bluetoothStatusActive();
    void bluetoothStatusInactive();
}
