/*
 * Shows a list of address strings as markers on a Google map held in the screen's "pharmacyMap"
 * field. setupScreenWithData takes the map view from that field, calls its create and resume steps
 * directly, and in the async map-ready callback configures the map, centers it on a default point
 * and draws the markers. drawMapData geocodes the addresses passed earlier to setAddresses and is
 * called only from that callback, so the addresses must be set before the map becomes ready.
 * Tapping a marker that has both a title and a snippet opens a confirmation alert whose Okay
 * button launches the Google Maps app at that spot. The remaining overrides forward activity
 * lifecycle events to the map view and switch the my-location layer off at stop and on at start.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.MapViewField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MapViewController extends BaseViewController {

    public static final String NAME = "MapViewController";

    private GoogleMap googleMap;
    private MapView mapView;
    /**
     * Holds the markers from the latest draw; the list is rebuilt each time drawMapData gets past
     * its guard.
     */
    private ArrayList<Marker> mapMarkers;
    private Field mapViewField;
    /**
     * Holds the raw address strings; only the text before the first "(" in each string is
     * geocoded.
     */
    private ArrayList<String> addresses;
    private LatLng MAP_DEFAULT_LAT_LNG = new LatLng(40.748368, -73.985809);
    private int MAP_DEFAULT_ZOOM_LEVEL = 15;

    @Override
    public void setupScreenWithData(final Screen screenDict) {
        super.setupScreenWithData(screenDict);

        this.mapViewField = Field.getFieldByName(screenDict.fields, "pharmacyMap");
        // When the screen has no "pharmacyMap" field or view, mapView stays null, and the activity
        // lifecycle callbacks below then skip it.
        if (this.mapViewField == null || this.mapViewField.view == null) {
            return;
        }

        this.mapView = (MapViewField) this.mapViewField.view;

        // MapView needs its host to forward lifecycle calls: it gets onCreate with no saved state
        // and onResume right away here, and the onActivity* overrides below forward the later
        // events.
        this.mapView.onCreate(null);
        this.mapView.onResume();

        this.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                MapViewController.this.googleMap = map;
                MapViewController.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // The my-location layer and its button are turned on only while location
                // permission is held, because setMyLocationEnabled requires that permission.
                final boolean locationPermissionGranted = LocationHandler.locationPermissionGranted(MapViewController.this.mainAct);
                if (locationPermissionGranted) {
                    MapViewController.this.googleMap.setMyLocationEnabled(true);
                    MapViewController.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                }

                MapViewController.this.googleMap.setBuildingsEnabled(true);
                MapViewController.this.googleMap.getUiSettings().setCompassEnabled(true);
                // The camera starts at the default point and zoom; drawMapData then moves it only
                // if at least one address geocodes.
                MapViewController.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapViewController.this.MAP_DEFAULT_LAT_LNG, MapViewController.this.MAP_DEFAULT_ZOOM_LEVEL));
                MapViewController.this.drawMapData();

                MapViewController.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Only markers with both a title and a snippet open the alert and consume
                        // the tap; returning false lets the map apply its default marker behavior
                        // instead.
                        if (marker.getTitle() != null && marker.getSnippet() != null) {
                            MapViewController.this.didTapMarker(marker);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
        });
    }

    private void didTapMarker(final Marker marker) {
        // Builds a labeled geo: URI, e.g. latitude 40.1, longitude -74.2 and title "Pharmacy" give
        // geo:40.1,-74.2?q=40.1,-74.2(Pharmacy); the title is URI-encoded so spaces or parentheses
        // in it stay inside the label.
        final Uri gmmIntentUri = Uri.parse("geo:" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "?q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "(" + Uri.encode(marker.getTitle()) + ")");
        final Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Setting the package limits the intent to the Google Maps app, so no other app can handle
        // it.
        mapIntent.setPackage("com.google.android.apps.maps");

        final ArrayList<Field> buttonsList = new ArrayList<>();
        final String barColor = this.screenData.barColor;
        final Field buttonAction = new Field();
        buttonAction.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        buttonAction.color = barColor;
        // The button color falls back when the bar color is empty or white: lightBlue for a white
        // or clear background, otherwise the background color, e.g. a "white" bar on a "navy"
        // background gives "navy".
        if (barColor.isEmpty() || barColor.equalsIgnoreCase("white")) {
            if (this.screenData.backgroundColor.equalsIgnoreCase("white") || this.screenData.backgroundColor.equalsIgnoreCase("clear")) {
                buttonAction.color = "lightBlue";
            } else {
                buttonAction.color = this.screenData.backgroundColor;
            }
        }
        buttonAction.image = "icn-ok";
        buttonAction.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                MapViewController.this.mainAct.dismissAlertView(true);
                // The alert is dismissed first, then the map intent is started, all inside the
                // Okay button's click handler.
                MapViewController.this.mainAct.startActivity(mapIntent);
            }
        };
        buttonsList.add(buttonAction);

        this.mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Go to Maps"), null, ApiInstance.activityHelper.getLocalizedString("You will be redirected to Google Maps"), activity.getString(android.R.string.cancel), buttonsList, false, null);
    }

    public void setAddresses(final ArrayList<String> addresses) {
        this.addresses = addresses;
    }

    private void drawMapData() {
        // Returns early when there is nothing to draw, the device has no Geocoder backend, or the
        // map is not ready yet.
        if (this.addresses == null || this.addresses.size() <= 0 || !Geocoder.isPresent() || this.googleMap == null) {
            return;
        }

        // Each getFromLocationName call below is a blocking lookup run on the thread that executes
        // onMapReady, with one lookup per address.
        final Geocoder geocoder = new Geocoder(this.activity, Locale.ENGLISH);
        final List<Address> addressList = new ArrayList<>();
        for (String address : this.addresses) {
            try {
                // Empty strings are skipped, and an IOException from one lookup drops only that
                // address while the loop continues.
                if (address.length() > 0) {
                    // geocode only the part before the opening parenthesis
                    address = address.substring(0, address.indexOf("("));
                    // At most one match is requested; the trimmed string is stored in the result's
                    // extras as rawAddress and later becomes the marker snippet.
                    final List<Address> fromLocationName = geocoder.getFromLocationName(address, 1);
                    if (fromLocationName != null && fromLocationName.size() > 0) {
                        final Address pharmacyAddress = fromLocationName.get(0);
                        final Bundle data = new Bundle();
                        data.putString("rawAddress", address);
                        pharmacyAddress.setExtras(data);
                        addressList.add(pharmacyAddress);
                    }
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Old markers are cleared before the list is rebuilt, so repeated draws never stack
        // markers.
        this.googleMap.clear();
        this.mapMarkers = new ArrayList<>();
        for (final Address address : addressList) {
            final MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(address.getLatitude(), address.getLongitude()));
            options.title(address.getFeatureName());
            // The snippet is the trimmed address, falling back to the feature name when that extra
            // is absent.
            options.snippet(address.getExtras().getString("rawAddress", address.getFeatureName()));
            this.mapMarkers.add(this.googleMap.addMarker(options));
        }
        // One marker centers the camera at the default zoom, several markers fit their bounds with
        // 10 px padding, and no markers leave the default view in place.
        if (this.mapMarkers.size() == 1) {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.mapMarkers.get(0).getPosition(), this.MAP_DEFAULT_ZOOM_LEVEL));
        } else if (this.mapMarkers.size() > 1) {
            final LatLngBounds.Builder latLngBuilder = LatLngBounds.builder();
            final int paddingPX = 10;
            for (int i = 0; i < this.mapMarkers.size(); ++i) {
                latLngBuilder.include(this.mapMarkers.get(i).getPosition());
            }
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBuilder.build(), paddingPX));
        }
    }

    /**
     * Works as a pair with onStart: the my-location layer is off while the screen is stopped and
     * on again at start, each only when permission is held and the map exists.
     */
    @Override
    public void onStop() {
        super.onStop();

        final boolean locationPermissionGranted = LocationHandler.locationPermissionGranted(this.mainAct);
        if (locationPermissionGranted && this.googleMap != null) {
            this.googleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final boolean locationPermissionGranted = LocationHandler.locationPermissionGranted(this.mainAct);
        if (locationPermissionGranted && this.googleMap != null) {
            this.googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        // mapView is null when the screen had no map field, so this and the other lifecycle
        // forwards below do nothing in that case.
        if (this.mapView != null) {
            this.mapView.onResume();
        }
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        if (this.mapView != null) {
            this.mapView.onPause();
        }
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
    }

    @Override
    public void onActivityLowMemory() {
        super.onActivityLowMemory();
        if (this.mapView != null) {
            this.mapView.onLowMemory();
        }
    }

    public boolean isRecentData() {
        return false;
    }

}
