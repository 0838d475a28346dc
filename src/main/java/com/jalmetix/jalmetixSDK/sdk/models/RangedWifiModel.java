package com.jalmetix.jalmetixSDK.sdk.models;

import android.net.wifi.ScanResult;

/**
 * A known network seen during a ranging window. WifiLogic counts the sightings and sums their
 * levels in meanLevel; both start at 0.
 */
public class RangedWifiModel
{
	public ScanResult scan;
	public WifiModel wifiModel;
	public int count = 0;
	public int meanLevel = 0;

	public RangedWifiModel(ScanResult scan, WifiModel wifiModel)
	{
		this.scan = scan;
		this.wifiModel = wifiModel;
	}
}
