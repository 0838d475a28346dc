package com.jalmetix.jalmetixSDK.sdk.models;

import org.altbeacon.beacon.Beacon;

/**
 * A known beacon seen during a ranging window, with the number of sightings (1 when created).
 */
public class RangedBeaconModel
{
	public Beacon beacon;
	public BeaconModel beaconModel;
	public int count = 1;

	public RangedBeaconModel(Beacon beacon, BeaconModel beaconModel)
	{
		this.beacon = beacon;
		this.beaconModel = beaconModel;
	}
}
