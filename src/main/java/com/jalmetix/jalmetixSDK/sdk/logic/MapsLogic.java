/*
 * Turns ranged beacons into an indoor map position and keeps the shared map state held in Main up
 * to date. determineMapsForCurrentLocation filters Main's loaded maps down to those whose radius
 * contains the current location, sorts them by floor index, and picks the first one as the current
 * indoor map when none is set. rangedIndoorMapSpots picks the strongest ranged beacon that belongs
 * to one of those maps and confirms it across scans with a pending spot and a counter. It then
 * hands the result to updateIndoorMapSpot, which writes Main's current spot and notifies the
 * nearby-map delegate through the main activity's handler. Spots can only match maps once
 * availableIndoorMaps has been filled.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.location.Location;

import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.BeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapSpotModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;

public class MapsLogic {
	
	protected static final String TAG = MapsLogic.class.getSimpleName();



	private static MapsLogic instance = null;

	private MapsLogic() {
	}

	/**
	 * Lazy singleton; synchronized so that concurrent first calls create one instance, which also
	 * holds the pending-spot state used by rangedIndoorMapSpots.
	 */
	public static synchronized MapsLogic shared() {
		if (instance == null) {
			instance = new MapsLogic();
		}

		return instance;
	}
	
	/**
	 * Builds a comparable key from a beacon frame. For iBeacon, id1 is parsed as a UUID and
	 * id2/id3 as major/minor longs. For Eddystone UID, namespace and instance are kept as hex
	 * strings. Any other frame yields null.
	 */
	private static MapSpotModel beaconToMapSpot(Beacon beacon) {
		MapSpotModel spot = null;
		
		if (BeaconsLogic.isIBeaconFrame(beacon)){		
			spot = new MapSpotModel();
			spot.protocol = BeaconModel.BEACON_PROTOCOL_IBEACON;
			spot.uuid = UUID.fromString(beacon.getId1().toString());
			spot.major = Long.valueOf(beacon.getId2().toString());
			spot.minor = Long.valueOf(beacon.getId3().toString());
			
			
		} else if (BeaconsLogic.isEddystoneUIDFrame(beacon)){
			spot = new MapSpotModel();
			spot.protocol = BeaconModel.BEACON_PROTOCOL_EDDYSTONE;
			spot.namespaceID = beacon.getId1().toString();
			spot.instanceID= beacon.getId2().toString();
			
			// Adds the "0x" prefix only when it is missing, so both prefixed and bare hex IDs end
			// up in the same form before comparison.
			if (!spot.namespaceID.startsWith("0x")) {
				spot.namespaceID = "0x"+spot.namespaceID;
			}
			
			if (!spot.instanceID.startsWith("0x")) {
				spot.instanceID = "0x"+spot.instanceID;
			}
		}
		
		
		
		return spot;
	}
	
	/**
	 * Determines which indoor maps are in range of the current location, ordered by floor index.
	 *
	 */
	
	
	public static void determineMapsForCurrentLocation() {
		// When the module is off, returns before touching availableIndoorMaps, so the previous
		// list stays in place.
		if (!WLSConfig.BSKHAS_INDOOR_MAPS_MODULE || !Main.hasModule("indoor_maps")) {
			return;
		}
		

		if (Main.shared().dbMaps == null) {
			return;
		}

		
		// aMaps and floorIdxs are kept parallel and sorted ascending by floor index; lastIdx holds
		// the largest floor index added so far.
		ArrayList<MapModel> aMaps = new ArrayList<MapModel>();
		int lastIdx = 0;
		ArrayList<Integer> floorIdxs = new ArrayList<Integer>();
		int i = 0;
		
		for (MapModel map : Main.shared().dbMaps) {

			// i counts maps found in range and is checked before the next map is examined, so at
			// most nine maps are collected.
			if (i > 8) {		// stop once enough maps are in range
				break;
			}

			
			// Skips maps with no coordinates or with zero radius; the coordinate strings are
			// parsed with Double.valueOf below.
			if (map.longitude == null || map.longitude.isEmpty() || map.latitude == null || map.latitude.isEmpty() || map.radius == 0)
				continue;
			
			

			Location loc = new Location("");
			loc.setLongitude(Double.valueOf(map.longitude));
			loc.setLatitude(Double.valueOf(map.latitude));

			

			// check if the current location is within the map radius
			float distance = Main.shared().currentLocation.distanceTo(loc);
			// distanceTo returns meters, so radius is compared in meters; a map exactly at its
			// radius distance is kept.
			if (distance > map.radius)
				continue;
			

			
			
			i++;
			// Appends when the floor is at or above the highest so far; otherwise inserts before
			// the first entry with an equal or higher floor. Example: floors [0,2,5] plus a map on
			// floor 3 gives n=2 and [0,2,3,5]. An insertion never lowers lastIdx.
			if ((aMaps.isEmpty() || floorIdxs.isEmpty()) || map.floorIdx >= lastIdx) {
				lastIdx = map.floorIdx;
				
				floorIdxs.add(map.floorIdx);
				aMaps.add(map);
			} else {
				if (map.floorIdx < lastIdx) {
					int n = 0;
					
					for (Integer fi : floorIdxs) {
						if (fi >= map.floorIdx)
							break;
						n += 1;
					}
					
					
					floorIdxs.add(n,map.floorIdx);
					aMaps.add(n,map);
				}
			}
		}

		// Replaces the shared list on every call that gets this far, even with an empty list.
		Main.shared().availableIndoorMaps = aMaps;
	
	
		
		
		
		// Only chooses a map when none is current, taking the lowest floor; an already current map
		// is kept.
		if (Main.shared().currentIndoorMap == null && Main.shared().availableIndoorMaps != null && !Main.shared().availableIndoorMaps.isEmpty()) {								
				Main.shared().currentIndoorMap = Main.shared().availableIndoorMaps.get(0);
	
			
			
			// updateCurrentSpot is posted to the main activity's handler so the delegate runs on
			// that handler's thread.
			if (FlowLogic.shared().nearbyMapDelegate != null) {
				((MainActivity) FlowLogic.shared().mainActivityDelegate).mainHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                	FlowLogic.shared().nearbyMapDelegate.updateCurrentSpot();
	                }
				});
			}
		}
		
	}
	
	
	/**
	 * Candidate spot waiting for confirmation, and the count of scans spent in the current state.
	 */
	private MapSpotModel _pendingRangedMapSpot = null;
	private int _pendingRangedMapSpotCounter = 0;

	/**
	 * Returns the passed spot itself, with the map ID and base coordinates copied from the first
	 * configured spot that isSame matches, or null. The loop iterates a copy of the list taken at
	 * call time.
	 */
	private MapSpotModel _isIndoorMapSpot(MapSpotModel map_spot) {
		MapSpotModel spot_ret = null;
		

		if (Main.shared().availableIndoorMaps != null) {
			LinkedList<MapModel> aMaps = new LinkedList<MapModel>(Main.shared().availableIndoorMaps);
			
			Boolean found = false;
			
			for (MapModel map : aMaps) {
				if (map.beacons == null || map.beacons.isEmpty()) {
					continue;
				}
				for (MapSpotModel s : map.beacons) {

					if (!s.isSame(map_spot)) {
						continue;
					}
					map_spot.mapID = map.ID;
					map_spot.baseX = s.baseX;
					map_spot.baseY = s.baseY;
					found = true;
					break;
				}
				
				if (found) {
					break;
				}
			}
			
			if (found) {
				spot_ret = map_spot;
			}
		}

		return spot_ret;
	}

	public void rangedIndoorMapSpots(ArrayList<Beacon> beacons) {

		if (!WLSConfig.BSKHAS_INDOOR_MAPS_MODULE || !Main.hasModule("indoor_maps")) {
			return;
		}

		Beacon firstBeacon = null;
		MapSpotModel firstIndoorSpot = null;

		if (beacons != null) {
			// get first indoor map spot
			for (Beacon b : beacons) {

				b.setRunningAverageRssi(b.getRssi());	// setting running average to latest RSSI
				
				// Beacons weaker than -83 dBm are ignored; for example -90 is skipped and -83 is
				// kept.
				if (b.getRssi() < -83) {
					continue;
				}

				// A later beacon is looked up only when strictly stronger and on a map, so -70
				// replaces -75 and a tie keeps the earlier one.
				if (firstBeacon == null) {
					firstIndoorSpot = _isIndoorMapSpot(beaconToMapSpot(b));

					if (firstIndoorSpot != null) {
						firstBeacon = b;
					}
					
					
				} else {
					if (b.getRssi() > firstBeacon.getRssi()) {
						MapSpotModel spot = _isIndoorMapSpot(beaconToMapSpot(b));
						
						if (spot != null) {
							firstIndoorSpot = spot;
							firstBeacon = b;
						}
					}
				}
			}
		}

		// On the first empty scan after a spot, pending is dropped and counting starts at 1. On
		// the 8th consecutive empty scan the spot is cleared, and on the 300th the indoor map is
		// cleared as well.
		if (firstBeacon == null) {
			if (_pendingRangedMapSpot == null) {

				_pendingRangedMapSpotCounter = _pendingRangedMapSpotCounter + 1;

				if (_pendingRangedMapSpotCounter >= 300) {
					updateIndoorMapSpot(null, true);
					
				} else if (_pendingRangedMapSpotCounter >= 8) {
					updateIndoorMapSpot(null, false);
				}
			} else {
				_pendingRangedMapSpot = null;
				_pendingRangedMapSpotCounter = 1;
			}
		} else if (firstIndoorSpot == null) {

			_pendingRangedMapSpot = null;
			_pendingRangedMapSpotCounter = 1;

		} else {
			// A new spot is applied on the second consecutive scan in which it is strongest.
			// Pending then stays set, and each further scan reapplies it, which
			// updateIndoorMapSpot ignores while it is unchanged.
			if (_pendingRangedMapSpot != null && _pendingRangedMapSpot.isSame(firstIndoorSpot)) {

				_pendingRangedMapSpotCounter = _pendingRangedMapSpotCounter + 1;

				if (_pendingRangedMapSpotCounter >= 1) {
					updateIndoorMapSpot(_pendingRangedMapSpot, false);
				}

			} else {

				_pendingRangedMapSpot = firstIndoorSpot;
				_pendingRangedMapSpotCounter = 0;
			}
		}

	}
	
	
	/**
	 * Acts only when the spot differs from the current one according to isSame. A null spot clears
	 * the spot, and also the map when reset_map is true. A non-null spot becomes current and is
	 * reported when analytics are collected. Any change notifies the delegate.
	 */
	public void updateIndoorMapSpot(final MapSpotModel spot, Boolean reset_map) {
		
		if (spot == null && Main.shared().currentMapSpot == null) {
			return;
		}
		
		if (spot == null || Main.shared().currentMapSpot == null || !Main.shared().currentMapSpot.isSame(spot)) {
			// clear current
			if (spot == null && reset_map) {
				Main.shared().currentMapSpot = null;
				Main.shared().currentIndoorMap = null;
			} else if (spot == null) {
				Main.shared().currentMapSpot = null;
			} else {
				Main.shared().currentMapSpot = spot;
				
				if (Main.shared().collectAnalytics) {
					APILogic.shared().saveMapsStats(spot);
				}
			}
			
			if (FlowLogic.shared().nearbyMapDelegate != null) {
				((MainActivity) FlowLogic.shared().mainActivityDelegate).mainHandler.post(new Runnable() {
					@Override
					public void run() {
						FlowLogic.shared().nearbyMapDelegate.updateCurrentSpot();					
					}
				});
			}
		}
	}

	


}
