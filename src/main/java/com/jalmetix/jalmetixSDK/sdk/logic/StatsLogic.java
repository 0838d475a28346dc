package com.jalmetix.jalmetixSDK.sdk.logic;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.StatsSessionModel;
import com.jalmetix.jalmetixSDK.sdk.models.StatsSessionPathPointModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Date;

/**
 * Singleton wrapper; all stats operations are static and stored on Main.
 */
public class StatsLogic {

	protected static final String TAG = StatsLogic.class.getSimpleName();


	private static StatsLogic instance = null;

	private StatsLogic() {
	}

	public static synchronized StatsLogic shared() {
		if (instance == null) {
			instance = new StatsLogic();
		}

		return instance;
	}
	
	//* Sets the stats sessions to the current class-level list based on spot_type
	/**
	 * @param spot_type
	 * the SPOT_TYPE_X variable corresponding to the set of sessions that need to be set. 
	 * @param statsSessions
	 * the array list of session objects that will be set.
	 */
	public static void updateStatsSessions(int spot_type, ArrayList<StatsSessionModel> statsSessions, Boolean saveStats) {
		// cap the number of kept sessions
		ArrayList<StatsSessionModel> new_StatsSessions = new ArrayList<StatsSessionModel>();
		// Null passes through unchanged. A longer list keeps entries 0–10, so 15 sessions become
		// the first 11.
		if (statsSessions != null && statsSessions.size() > 10) {
			int idx = 0;
			for (StatsSessionModel session : statsSessions) {
				if (idx > 10) {
					break;
				}
				
				new_StatsSessions.add(session);				
				idx++;
			}
		} else {
			new_StatsSessions = statsSessions;
		}
		
		// For an unknown spot_type nothing is stored, but the offline save still runs.
		if (spot_type == SpotModel.SPOT_TYPE_BEACON) {
			Main.shared().beaconStatsSessions = new_StatsSessions;
		} else if (spot_type == SpotModel.SPOT_TYPE_WIFI) {
			Main.shared().wifiStatsSessions = new_StatsSessions;
		} else if (spot_type == SpotModel.SPOT_TYPE_GEOFENCE) {
			Main.shared().geofenceStatsSessions = new_StatsSessions;
		} else if (spot_type == SpotModel.SPOT_TYPE_BARCODE) {
			Main.shared().barcodeStatsSessions = new_StatsSessions;
		}
		
		Main.saveOfflineStatsSessions();
		// Offline storage is always written. The server upload happens only when saveStats is
		// true.
		if (saveStats) {
			APILogic.shared().saveStats();
		}
	}
	
	
	//** Returns the stats sessions array list based on spot_type
	/**
	 * @param spot_type
	 * the SPOT_TYPE_X variable corresponding to the set of sessions that need to be returned.
	 */
	public static ArrayList<StatsSessionModel> getStatsSessions(int spot_type) {
		// For an unknown type this returns a fresh empty list that is not linked to Main. It can
		// return null if the Main field is null.
		ArrayList<StatsSessionModel> statsSessions = new ArrayList<StatsSessionModel>(); 
		if (spot_type == SpotModel.SPOT_TYPE_BEACON) {
			statsSessions = Main.shared().beaconStatsSessions;
		} else if (spot_type == SpotModel.SPOT_TYPE_WIFI) {
			statsSessions = Main.shared().wifiStatsSessions;
		} else if (spot_type == SpotModel.SPOT_TYPE_GEOFENCE) {
			statsSessions = Main.shared().geofenceStatsSessions;
		} else if (spot_type == SpotModel.SPOT_TYPE_BARCODE) {
			statsSessions = Main.shared().barcodeStatsSessions;
		} 
		
		return statsSessions;
	}
	
	/**
	 * @param session
	 * the session to be evaluated.
	 * @param spot
	 * the SpotModel for which a match is sought.
	 */
	public static Boolean isPathPointForSpot(StatsSessionModel session, SpotModel spot) {
		Boolean ret = false;
		
		if (session.sessionPath == null || session.sessionPath.isEmpty()) {
			return ret;
		} 

		for (StatsSessionPathPointModel path_point : session.sessionPath) {
			if (path_point.spotID == spot.ID && path_point.spotType == spot.type && path_point.endDTM == null) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	

	/**
	 * All spots are treated as the type of the first one. Returns true when a session or path
	 * point was added.
	 */
	public static Boolean addPathPointWithSpots(ArrayList<SpotModel> spots) {
		Boolean ret = false;
		
		if (Main.shared() == null) {
			return ret;
		}
		if (Main.shared().deviceID == null || Main.shared().deviceID <= 0) {
			return ret;
		} 
		
		if (spots == null || spots.isEmpty()) {
			return ret;
		}
		
		int spot_type = spots.get(0).type;
		
		ArrayList<StatsSessionModel> statsSessions = getStatsSessions(spot_type);
		
		if (statsSessions == null) {
			statsSessions = new ArrayList<StatsSessionModel>();
		}
		
	
		int size = statsSessions.size();
		

		
		// Starts a new session when there is none or the last one is closed. It is saved and
		// uploaded immediately.
		if (size <= 0 || statsSessions.get(size-1).endDTM != null) {
			DebugLog.i("Creating new stats session => no session or last session closed");
			
			statsSessions.add(StatsSessionModel.startWithSpots(spots, spot_type));
			updateStatsSessions(spot_type, statsSessions, true);
			ret = true;
			return ret;
		}
		
		StatsSessionModel lastSession = statsSessions.get(size-1);
		
		// back-out, if last session is null.
		if (lastSession == null) {
			return ret;
		}
		
		// A last session with an empty path is left untouched and returns false.
		if ((lastSession.sessionPath == null || lastSession.sessionPath.size() == 0)) {
			return ret;
		}		
		


		
		// close out path points for spots that are no longer ranged
		for (int i = 0; i < lastSession.sessionPath.size(); i++) {
			Boolean found = false;
			StatsSessionPathPointModel path_point = lastSession.sessionPath.get(i); 
			
			for (SpotModel spot : spots) {
				
				
				if (path_point.spotType == spot.type && path_point.spotID == spot.ID) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				DebugLog.i("Closing stats path point => spot not ranged");				
				lastSession.closePathPoint(i);
			}
		}
		

		Boolean saveStats = false;
		
		for (SpotModel spot : spots) {
			// add spot only if not previously active
			if (spot_type == SpotModel.SPOT_TYPE_BARCODE || StatsLogic.isPathPointForSpot(lastSession,spot) == false) { 
				DebugLog.i("Creating new path point => spotID and spotType different");
				
				StatsSessionPathPointModel pathPoint = StatsSessionPathPointModel.initWithSpot(spot);
				
				if (spot_type == SpotModel.SPOT_TYPE_BARCODE) {
					pathPoint.endDTM = new Date();
				} else {
					// Once the path has more than 10 points, new points are closed at creation.
					if (lastSession.sessionPath.size() > 10) {
						pathPoint.endDTM = new Date();
					}
				}
				
				lastSession.sessionPath.add(pathPoint);	
				saveStats = true;
				ret = true;
			} else {
				DebugLog.i("Spot same => not registering stats");
			}
		} 
		
		

		// close out the session for barcodes, long paths or timeout
		
		long start_tm = lastSession.startDTM.getTime();		// in ms
		long now_tm = new Date().getTime();
		long tm_threshhold = 86400000L;		// 24 hours in ms
		


		// Barcode sessions close after every call. Others close past 10 points or 24 hours after
		// startDTM.
		if (spot_type == SpotModel.SPOT_TYPE_BARCODE) {
			lastSession.closeSession();
		} else {
			if (lastSession.sessionPath.size() > 10) {
				lastSession.closeSession();
			} else {
				if ((now_tm - start_tm) >= tm_threshhold) {
					lastSession.closeSession();
				}
			}		
		}
		
		statsSessions.set(statsSessions.size() - 1, lastSession);
		// Upload happens only if a path point was added; the offline save always happens.
		updateStatsSessions(spot_type,statsSessions, saveStats);
	
		return ret;
	}
	
	/**
	 * The closed session is removed rather than kept, and the remaining list is saved and
	 * uploaded.
	 */
	public static void closeLastSession(int spot_type) {
		DebugLog.i(" closing last session");
		ArrayList<StatsSessionModel> statsSessions = getStatsSessions(spot_type);
		if(statsSessions != null && statsSessions.size() > 0) {
			StatsSessionModel lastSession = statsSessions.get(statsSessions.size()-1);
			lastSession.closeSession();
			statsSessions.remove(statsSessions.size()-1);
			updateStatsSessions(spot_type,statsSessions, true);
		}

	}
}
