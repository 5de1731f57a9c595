/*
 * Replaces two WifiManager answers wherever this shadow is installed. The scan list comes from a
 * static list that tests fill directly. The configured networks depend on whether Wi-Fi is
 * enabled.
 */
package com.fenvatra;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone's last Wi-Fi scan: empty until a test gives one, where Robolectric's answers null; and,
 * as on a phone, no configured networks (null) while Wi-Fi is off.
 */
@Implements(WifiManager.class)
public class PhoneWifi extends ShadowWifiManager {
    /**
     * Static, so every shadowed WifiManager shares one list; tests add ScanResults here before the
     * activity reads the scan.
     */
    static List<ScanResult> scan = new ArrayList<ScanResult>();

    @Implementation
    protected List<ScanResult> getScanResults() {
        return scan;
    }

    @Implementation
    @Override
    protected List<WifiConfiguration> getConfiguredNetworks() {
        return isWifiEnabled() ? super.getConfiguredNetworks() : null;
    }
}
