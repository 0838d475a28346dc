/*
 * Shows a map of nearby venues and geofences and routes taps on their info windows either to
 * directions or to a venue's offers list. onCreateView inflates the layout, forwards creation to
 * the MapView and requests the map asynchronously. Once the map is ready, initMap adds the markers
 * and circles, limited to G_MAP_NEARBY_RANGE metres around the current location unless that range
 * is 0. Venue snippets carry text, user id and item count joined by "::SEPARATOR::"; PopupAdapter
 * and infoWindowTapped split them back apart. The sidebar's sliding stays disabled while the view
 * exists.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GMapFragment extends BaseFragment {
	protected static final String TAG = "GMapFragment";
	/**
	 * Null until onMapReady delivers the map; initMap and map_moveToCurrentLocation do nothing
	 * while it is null.
	 */
	private GoogleMap _googleMap;
	private MapView _mapView;
	/**
	 * Inflated layout, kept so initMap can reach resources and onDestroyView can clear its parent.
	 */
	public View _view = null;
	/**
	 * Inflater from onCreateView, reused in initMap to build the PopupAdapter.
	 */
	LayoutInflater _inflater;

	public static GMapFragment newInstance() {
		return new GMapFragment();
	}

    @Override
    public void onResume() {
        super.onResume();
		// Resuming marks the list screen as current and records the sidebar as closed. The MapView
		// then gets the resume call it needs from its host.
		Main.shared().isSidebarOpen = false;
		FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);

		if(_mapView!=null) {
			_mapView.onResume();
		}

        // If the map has not arrived yet this does nothing, and initMap positions the camera
        // itself later.
        map_moveToCurrentLocation();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.g_map, container, false);

		_inflater = inflater;

		ImageButton backBtn = (ImageButton) _view.findViewById(R.id.backBtn);
		if(backBtn!=null) {
			backBtn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					// Pressing dims the button and calls goBack at once on ACTION_DOWN, and any
					// other action restores full opacity. Returning false leaves the event
					// unconsumed.
					switch (e.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.setAlpha((float)0.5);

							goBack();
							break;

						default: v.setAlpha((float)1);
					} //switch
					return false;
				} //method onTouch
			});
		} //if backBtn

		_mapView = (MapView)_view.findViewById(R.id.mapView);
		if(_mapView!=null) {
			// MapView must receive onCreate with the saved state before use. onResume is also
			// called here so the map starts at once, and the fragment's onResume calls it again.
			_mapView.onCreate(savedInstanceState);
			_mapView.onResume();
			// The map arrives asynchronously, so markers, camera and listeners are set up only
			// from this callback.
			_mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					_googleMap = googleMap;

					initMap();
				}
			});
		}//if _mapView

        TextView headerTitle = (TextView) _view.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Main.font_Semibold);
        headerTitle.setVisibility(View.VISIBLE);

        ((MainActivity) getActivity()).getSidebar().setSlidingEnabled(false);

		return _view;
	}//function onCreateView

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// After the view is destroyed, all children of its old parent are removed. The sidebar's
		// sliding, turned off in onCreateView, is turned back on.
		if(_view!=null) {
			ViewGroup parentViewGroup = (ViewGroup) _view.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeAllViews();
			}
		}//if _view

		((MainActivity) getActivity()).getSidebar().setSlidingEnabled(true);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		_mapView.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_mapView.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		_mapView.onPause();
	}

	/**
	 * On the preview screen the back button does nothing. Elsewhere it asks the host app's
	 * delegate to show the menu when running as an SDK with BSK_ShouldDisplayMenu available, and
	 * otherwise toggles the activity's sidebar.
	 */
	public void goBack() {
		if(FlowLogic.shared().current_screen!=FlowLogic.CURRENT_SCREEN_PREVIEW) {
			if(WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayMenu"))
				JalmetixSDK.shared().delegate.BSK_ShouldDisplayMenu();
			else
				((MainActivity) getActivity()).sidebarToggle();
		}
	} //function goBack

    private void initMap() {
        if (_googleMap != null) {
            if(Main.shared().dbUsers!=null) {
				// The icon id is looked up by name in the main activity's package, so that package
				// must provide map_icons_venue.
				int id_img = _view.getResources().getIdentifier("map_icons_venue", "drawable", ((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName());

                for(UserModel user : Main.shared().dbUsers) {
					// No venue can be range-checked without a current location, so the loop stops
					// and no venue is drawn.
					if (Main.shared().currentLocation == null)
						break;

					if (user!=null) {
						if(user.location!=null) {
							if(!user.location.isEmpty()) {
                        		// Location is stored as "latitude;longitude", so "48.2;16.37"
                        		// gives latitude 48.2 and longitude 16.37. Fewer than two parts
                        		// skips the user, and a non-numeric part skips just that user.
                        		String[] location = user.location.split(";");

								if(location.length>=2) {
									double latitude;
									double longitude;
									try {
										latitude = Double.valueOf(location[0]);
										longitude = Double.valueOf(location[1]);
									}//try
									catch (NumberFormatException ex) {
										continue;
									}//catch NumberFormatException

		                    		Location loc = new Location("");
		                    		loc.setLongitude(longitude);
		                    		loc.setLatitude(latitude);
		                    		// A range of 0 turns off the filter. Otherwise distanceTo
		                    		// gives metres, so with a range of 500 a venue 620 m away gets
		                    		// no marker.
		                    		if(WLSConfig.G_MAP_NEARBY_RANGE==0 || Main.shared().currentLocation.distanceTo(loc)<=WLSConfig.G_MAP_NEARBY_RANGE) {
			                    		ArrayList<ContentsListItemModel> items = ContentsListLogic.findItemsWithUserID(user.ID);
										MarkerOptions opt = new MarkerOptions()
                                                .icon(BitmapDescriptorFactory.fromResource(id_img))
                                                .position(new LatLng(latitude, longitude)).title(user.name);
										// With no collected items the snippet stores user id 0 and
										// count 0. infoWindowTapped then offers directions, and
										// PopupAdapter shows the directions button.
										if (items==null || (items!=null && items.size()==0)) {
                                            opt.snippet((user.active_campaigns) + " "
                                                    + (user.active_campaigns == 1 ? getResources().getText(R.string.g_map_offer).toString() : getResources().getText(R.string.g_map_offers).toString())
                                                    + "\n"
                                                    + getResources().getText(R.string.g_map_no_collected_offers).toString()
                                                    + "::SEPARATOR::" + "0"
                                                    + "::SEPARATOR::" + "0");
										} //if items
										else {
											// With items the snippet carries the real id and
											// count, so 3 items for user 42 ends in
											// "::SEPARATOR::42::SEPARATOR::3". The popup then
											// shows the offers button, and a tap opens that
											// venue's list.
											opt.snippet((user.active_campaigns) + " "
													+ (user.active_campaigns == 1 ? getResources().getText(R.string.g_map_offer).toString() : getResources().getText(R.string.g_map_offers).toString())
													+ "\n"
													+ String.format(getResources().getText(R.string.g_map_tap_for_more).toString(), items.size())
													+ "::SEPARATOR::" + user.ID
													+ "::SEPARATOR::" + items.size());
										} //else items

										_googleMap.addMarker(opt);
		                    		} //if no range limit || in range
								} //if location

							}//if !location.isEmpty

						}//if user.location

					}//if user
                } //foreach
            }//if dbUsers

            // A geofence is drawn only when it has content with a language entry, because the
            // marker title is that entry's push text run through ContentLogic.personalizePushText.
            if(Main.shared().dbGeofences!=null) {
				int id_img = _view.getResources().getIdentifier("map_icons_geofence", "drawable", ((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName());

                for(GeofenceModel geo : Main.shared().dbGeofences) {
                    if (Main.shared().currentLocation == null)
						break;

                    if(geo!=null && geo.content!=null && geo.content.contentLang()!=null) {
		                Location loc = new Location("");
                        loc.setLongitude(geo.longitude);
                        loc.setLatitude(geo.latitude);
                        if(WLSConfig.G_MAP_NEARBY_RANGE==0 || Main.shared().currentLocation.distanceTo(loc)<=WLSConfig.G_MAP_NEARBY_RANGE) {
                            // The radius comes from geo.radius, in metres as CircleOptions
                            // expects. Stroke and fill are both the base colour passed through
                            // Base.adjustColorAlpha with 0.1f.
                            CircleOptions c_opt  = new CircleOptions().center(new LatLng(geo.latitude, geo.longitude)).radius(geo.radius)
                                    .strokeWidth(1)
                                    .strokeColor(Base.adjustColorAlpha(Color.parseColor(WLSConfig.BSKBASE_COLOR), 0.1f))
                                    .fillColor(Base.adjustColorAlpha(Color.parseColor(WLSConfig.BSKBASE_COLOR), 0.1f));
                            _googleMap.addCircle(c_opt);

                            // Geofence markers get no snippet, so tapping their info window goes
                            // straight to the directions branch. The anchor puts the icon's
                            // horizontal centre, 73% down its height, on the coordinate.
                            MarkerOptions opt = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(id_img)).position(new LatLng(geo.latitude, geo.longitude)).title(ContentLogic.personalizePushText(geo.content.contentLang().pushText)).anchor(0.5f, 0.73f);
                            _googleMap.addMarker(opt);
                        }

                    } //if geofence
                }//foreach
            }//if dbGeofences

            // Turns on the device location layer, then centres the camera at zoom 15 on the stored
            // location when one exists.
            _googleMap.setMyLocationEnabled(true);

            if (Main.shared().currentLocation != null) {
                LatLng curr = new LatLng(Main.shared().currentLocation.getLatitude(), Main.shared().currentLocation.getLongitude());

                _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curr, 15f));
            }

			_googleMap.setInfoWindowAdapter(new PopupAdapter(_inflater));

			_googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					infoWindowTapped(marker);
				}
			});

        } //if _googleMap
    }//function initMap

    /**
     * Re-centres the camera on each resume, and returns early when the map or the location is not
     * there yet.
     */
    private void map_moveToCurrentLocation() {
        if (_googleMap == null || Main.shared().currentLocation==null)
            return;

        LatLng curr = new LatLng(Main.shared().currentLocation.getLatitude(), Main.shared().currentLocation.getLongitude());

        _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curr, 15f));
    } //function map_moveToCurrentLocation

	/**
	 * Chooses the tap action from the marker's snippet. With no snippet (a geofence) or user id 0
	 * (a venue without items), it requests directions to the marker's position if the navigate
	 * module is enabled. A nonzero id with items opens the list for that venue.
	 */
	public void infoWindowTapped(Marker marker) {
		if(marker!=null) {
			if(marker.getSnippet()==null) {
				if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE) {
					LatLng latLng = marker.getPosition();
					FlowLogic.getDirectionsForCoords(Double.toString(latLng.latitude), Double.toString(latLng.longitude));
				} //if NAVIGATE_TO_VENUE_MODULE
			} //if snippet

			else {
				String[] s_a = marker.getSnippet().split("::SEPARATOR::");
				if (s_a.length>=2) {
					long userID = Long.valueOf(s_a[1]);

					if(userID==0) {
						if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE) {
							LatLng latLng = marker.getPosition();
							FlowLogic.getDirectionsForCoords(Double.toString(latLng.latitude), Double.toString(latLng.longitude));
						} //if NAVIGATE_TO_VENUE_MODULE
					} //if userID
					else {
						ArrayList<ContentsListItemModel> items = ContentsListLogic.findItemsWithUserID(userID);
						if (items!=null && items.size()!=0) {
							// all_offers turns true as soon as one item has no content or is not a
							// loyalty item. Only when every item is loyalty does the list open on
							// menu item 3 instead of 1.
							Boolean  all_offers = false;

							for (ContentsListItemModel item : items) {
								if (item.content==null || !item.content.isLoyalty) {
									all_offers = true;
									break;
								}
							} //foreach

							// Finds the venue by id among users with a non-empty location and
							// stores it and its locality as the list's current user and town. It
							// then selects the menu item in FlowLogic and, if set, through the
							// activity delegate.
							for (UserModel user : Main.shared().dbUsers) {
								if (user!=null) {
									if(user.location!=null) {
										if(!user.location.isEmpty()) {
											if(user.ID==userID) {
												Main.shared().listCurrentUser = user;
												Main.shared().listCurrentTown = user.locality;

												FlowLogic.shared().sidebarCurrentItem = all_offers ? 1 : 3;

												if (FlowLogic.shared().mainActivityDelegate!=null)
													FlowLogic.shared().mainActivityDelegate.selectMenuItem(all_offers ? 1 : 3);

												break;
											}//if user.ID
										}//if !user.location.isEmpty
									}//if user.location
								}//if user
							}//foreach
						} //if items
					}//else userID
				} //if s_a
			} //else snippet
		} //if marker
	} //function infoWindowTapped

    /**
     * Fills in only the info window body and keeps the map's default frame, since getInfoWindow
     * returns null. One popup view is inflated on first use and refilled for each marker.
     */
    class PopupAdapter implements GoogleMap.InfoWindowAdapter {
        private View popup = null;
		private LayoutInflater inflater = null;

		PopupAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return(null);
		}

		@SuppressLint("InflateParams")
		@Override public View getInfoContents(Marker marker) {
			if (popup == null) {
				popup = inflater.inflate(R.layout.g_map_info,
						null);
			}

			TextView tv = (TextView) popup.findViewById(R.id.title);
			tv.setTypeface(Main.font_Semibold);
			tv.setText(marker.getTitle());

			tv = (TextView) popup.findViewById(R.id.snippet);
			tv.setTypeface(Main.font_Regular);
			Button dirBtn = (Button) popup.findViewById(R.id.navigateBtn);
			dirBtn.setTypeface(Main.font_Regular);

			// Snippet part 0 is the display text, and part 2, when present, is the collected-item
			// count.
			String snippet = marker.getSnippet();
			if (snippet!=null) {
				String[] s_a = snippet.split("::SEPARATOR::");
				tv.setText(s_a[0]);

				// A count above 0 shows the offers button, and otherwise the directions button
				// appears. For "3 offers\n...::SEPARATOR::42::SEPARATOR::3" the count is 3, so the
				// button reads as show offers.
				if (s_a.length>2 && Integer.valueOf(s_a[2])>0) {
					dirBtn.setText(getResources().getText(R.string.g_map_show_offers_btn).toString());
				} //if s_a
				else {
					dirBtn.setText(getResources().getText(R.string.g_map_directions_btn).toString());
				} //else s_a

				dirBtn.setVisibility(View.VISIBLE);
			} //if snippet
			else {
				// Markers without a snippet (geofences) get blank text and an invisible button.
				tv.setText("");
				dirBtn.setVisibility(View.INVISIBLE);
			} //else snippet

			return(popup);
		} //function getInfoContents
    }
}
