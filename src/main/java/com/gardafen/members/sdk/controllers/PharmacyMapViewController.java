/*
 * Shows a screen of pharmacies either as a Google map with one marker per located pharmacy or as a
 * table, with a segmented control that slides between the two. When a marker is tapped, the marker
 * is highlighted and a white detail overlay is built at the bottom of the root FrameLayout by a
 * nested PharmacyMapDetailViewController. That overlay's select button feeds the chosen pharmacy
 * into the inherited screen-action flow as if a table row had been picked. The flags mapIsOnScreen
 * and mapIsAnimating, shared by showMap, hideMap, the footer and the lifecycle hooks, decide which
 * view is live and block overlapping transitions. The activity lifecycle is forwarded to the map
 * view by hand, and the my-location layer is switched on and off with visibility.
 */
package com.gardafen.members.sdk.controllers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.view.ViewGroupKt;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.MapViewField;
import com.gardafen.members.sdk.views.SegmentedControlField;
import com.gardafen.members.sdk.views.TableRowSeparator;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;

import kotlin.sequences.SequencesKt;

import org.json.JSONObject;

public final class PharmacyMapViewController extends PharmacySearchViewController {

    public static final String NAME = "PharmacyMapViewController";
    /**
     * Holds the same string that the marker click handler uses when it puts the tapped Pharmacy
     * into the detail screen's data.
     */
    public static final String PHARMACY_DATA_KEY = "pharmacy_data";
    /**
     * Key under which setupScreenWithData expects the ArrayList of Pharmacy objects in the screen
     * data.
     */
    public static final String PHARMACIES_DATA_KEY = "pharmacies_list_data";
    /**
     * Both durations are passed to ValueAnimator.setDuration, so they are milliseconds: the
     * map/list slide and the detail overlay slide each take a quarter second.
     */
    private static final long MAP_ANIM_DURATION = 250L;
    private static final long CURRENT_OVERLAY_ANIM_DURATION = 250L;

    /**
     * Replaced wholesale by the list from the screen data, never merged. It is the single source
     * for markers, map bounds, the list-mode fallback and hasMoreResults.
     */
    private ArrayList<Pharmacy> pharmacies = new ArrayList<>();

    private MapViewField mapView;
    private FrameLayout rootLayout;
    /**
     * At most one detail overlay exists at a time. A marker tap detaches the old one before this
     * reference is replaced, and removal detaches the view but keeps the reference.
     */
    private  DrawableLinearLayout currentOverlay;
    /**
     * Shared with the height animator, which writes each frame into this object and reapplies it,
     * so it must belong to the current overlay.
     */
    private FrameLayout.LayoutParams currentOverlayLP;

    /**
     * Zoom used only for the first camera move, before setMapToArea fits the camera to the
     * pharmacies.
     */
    private int MAP_DEFAULT_ZOOM_LEVEL = 15;

    // state
    private boolean mapIsOnScreen;
    /**
     * Set true as each slide starts and cleared in onAnimationEnd. While it is true, showMap and
     * hideMap do nothing, so a toggle made mid-slide is dropped rather than queued.
     */
    private boolean mapIsAnimating;
    /**
     * Stays null until onMapReady runs, and stays null for good in list mode, hence the null
     * checks before each location toggle.
     */
    private GoogleMap googleMap;
    private PharmacyMapDetailViewController pharmacyDetailVC;
    /**
     * Set only while a detail overlay with a select button exists. The validate, success and
     * failure callbacks start or stop its spinner and then clear it, so a later action not started
     * from the map leaves it untouched.
     */
    private CallToActionButton mapSelectButton;

    /**
     * Reads the pharmacy list before delegating to super, then chooses map mode or list mode,
     * wires the selector, and applies accessibility and testing overrides last so they win over
     * the mode chosen here.
     */
    @Override
    public void setupScreenWithData(Screen screen) {

        Object newPharmacies = screen.data.get(PHARMACIES_DATA_KEY);

        // If the key is absent, the previous list, empty at first, is kept.
        if (newPharmacies != null) {
            // Unchecked cast, so a value of another type under this key throws ClassCastException
            // here.
            pharmacies = (ArrayList<Pharmacy>)newPharmacies;
        }

        super.setupScreenWithData(screen);

        View viewSelector = fields.get("viewSelector");
        View pharmacyMapView = fields.get("pharmacyMap");

        // Map mode needs all three: a MapViewField in the layout, Google Maps on the device, and a
        // geo API key. Failing any one falls through to list mode.
        if (pharmacyMapView instanceof MapViewField && Misc.doesHaveGoogleMaps() && Misc.doesHaveGeoApiKey(activity)) {

            mapIsOnScreen = true;

            mapView = (MapViewField)pharmacyMapView;
            // The map view renders only after its lifecycle calls are forwarded. It is created
            // with no saved state and resumed at once, and later lifecycle events reach it through
            // the onActivity methods below.
            mapView.onCreate(null);
            mapView.onResume();

            // Captured because, inside the nested anonymous listeners, this would refer to the
            // listener; TableRowData needs the controller.
            final PharmacyMapViewController controller = this;

            // All marker work waits for this callback, so googleMap and the markers do not exist
            // until the map finishes loading.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap _googleMap) {
                    googleMap = _googleMap;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    // The blue-dot layer and its button are enabled only when location permission
                    // is already granted; nothing here requests it.
                    if (LocationHandler.locationPermissionGranted(mainAct)) {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }

                    googleMap.setBuildingsEnabled(true);
                    googleMap.getUiSettings().setCompassEnabled(true);

                    // Fixed starting camera. setMapToArea below replaces it whenever at least one
                    // pharmacy has coordinates.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.748368, -73.985809), MAP_DEFAULT_ZOOM_LEVEL));

                    // Removes any markers left from an earlier load before they are re-added.
                    googleMap.clear();

                    // Only pharmacies with both coordinates get a marker, titled with the
                    // pharmacy_id. The marker is stored on the pharmacy so the click handler can
                    // match it back; others keep whatever marker field they already had.
                    for (int i = 0; i < pharmacies.size(); i++) {
                        Pharmacy pharmacy = pharmacies.get(i);

                        // -1.0 marks a missing coordinate
                        if ((pharmacy.lat != -1.0) && (pharmacy.lng != -1.0)) {
                            MarkerOptions marker = new MarkerOptions();
                            marker.position(new LatLng(pharmacy.lat, pharmacy.lng));
                            marker.title(pharmacy.pharmacy_id);
                            pharmacy.marker = googleMap.addMarker(marker);
                        }
                    }

                    // Called after the markers are added, once googleMap is set; its own null
                    // guard is for any other caller.
                    setMapToArea();

                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(final Marker marker) {
                            mainAct.hideError();

                            // Resets every stored marker to the default icon so only the tapped
                            // one ends up highlighted. The pharmacy is matched by marker identity,
                            // or by title when the pharmacy holds no marker object.
                            Pharmacy pharmacyForMarker = null;
                            for(Pharmacy pharmacy : pharmacies) {
								if (pharmacy.marker != null) {
									// Unselect all icons
									pharmacy.marker.setIcon(BitmapDescriptorFactory.defaultMarker());
									if (pharmacy.marker.equals(marker))
									{
										pharmacyForMarker = pharmacy;
									}
								}
								else if (pharmacy.pharmacy_id.equals(marker.getTitle()))
								{
									// Reset the clicked marker's icon
									marker.setIcon(BitmapDescriptorFactory.defaultMarker());
									pharmacyForMarker = pharmacy;
								}
                            }

                            // Zoom in
                            centerMapToMarker(marker);

                            // The highlight colour follows the screen's bar colour. Green and the
                            // cyan fallback use named hues; purple uses hue 260 on the 0 to 360
                            // degree scale that defaultMarker takes.
                            if (screenData.barColor.equals("green")) {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                            } else if (screenData.barColor.equals("purple")) {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(260.0f));
                            } else {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));
                            }

                            // rootLayout is assigned later in setupScreenWithData but before any
                            // tap can arrive. If the root view is not a FrameLayout, it stays null
                            // and taps only highlight and centre the marker.
                            if (pharmacyForMarker != null && rootLayout != null) {
                                final Pharmacy pharmacy = pharmacyForMarker;

                                final JSONObject pharmacyData = pharmacy.rawData;
                                // Detaches the previous overlay before currentOverlay is pointed
                                // at a new one; after the reassignment the old view could no
                                // longer be found.
                                removeContentOverlay();
                                currentOverlay = new DrawableLinearLayout(activity);
                                currentOverlay.setOrientation(LinearLayout.VERTICAL);
                                currentOverlay.setBackgroundColor(Color.WHITE);
                                setContentOverlayLayoutParams();
                                // Touches go to the shared gesture detector, so a fast downward
                                // fling slides this overlay out and removes it.
                                currentOverlay.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return overlayGestureDetector.onTouchEvent(event);
                                    }
                                });
                                // The shared detail screen's data map is overwritten with the
                                // tapped pharmacy. The detail controller then renders its items
                                // into the overlay instead of a container of its own.
                                Screen pharmacyDetailScreen = ApiInstance.data.getScreenByName("PharmacyMapDetail");
                                pharmacyDetailScreen.data.put("pharmacy_data", pharmacy);
                                pharmacyDetailVC = new PharmacyMapDetailViewController();
                                pharmacyDetailVC.mainAct = mainAct;
                                pharmacyDetailVC.setActivity(mainAct);
                                pharmacyDetailVC.screenItemsContainer = currentOverlay;
                                pharmacyDetailVC.setupScreenWithData(pharmacyDetailScreen);
                                // Measured before it is attached, at the root's exact width with
                                // unbounded height, so getMeasuredHeight gives the full content
                                // height the animator grows to.
                                measureContentOverlay();
                                rootLayout.addView(currentOverlay);

                                // Grows the height from 0 to the measured height with overshoot,
                                // so it briefly passes the target before settling. For a 400 px
                                // overlay, the height runs past 400 and then settles back to 400.
                                ValueAnimator heightChanger = ValueAnimator.ofFloat(0.0f, currentOverlay.getMeasuredHeight());
                                heightChanger.setDuration(CURRENT_OVERLAY_ANIM_DURATION);
                                heightChanger.setInterpolator(new OvershootInterpolator(0.75f));
                                heightChanger.start();
                                heightChanger.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        // The animated float is rounded to whole pixels and
                                        // written into the shared layout params, which must be
                                        // reapplied for the change to take effect.
                                        currentOverlayLP.height = Math.round((float)valueAnimator.getAnimatedValue());
                                        currentOverlay.setLayoutParams(currentOverlayLP);
                                    }
                                });

                                // The detail screen's own click handler on the select button is
                                // replaced here, and the button is remembered so the action
                                // callbacks can drive its spinner.
                                if (pharmacyDetailVC.selectButton != null) {
                                    mapSelectButton = pharmacyDetailVC.selectButton;
                                    pharmacyDetailVC.selectButton.getField().clickActionListener = new ClickActionListener() {
                                        @Override
                                        public void onFieldClicked(Field field) {
                                            // Builds a detached TableRow tagged with the
                                            // pharmacy's raw data, so the inherited action flow
                                            // sees a selected row just as after a tap in the
                                            // table.
                                            TableRowData rowDataObj = new TableRowData(pharmacyData, controller);
                                            selectedRow = new TableRow(activity);
                                            selectedRow.setTag(R.id.table_row_key, rowDataObj);

                                            // selectedData holds the data for the selected row
                                            try {
                                                // Exceptions are swallowed. If conversion throws
                                                // after the clear, selectedData is left as the
                                                // emptied map.
                                                selectedData.clear();
                                                selectedData = JSON.toMap(rowDataObj.rawData);
                                            } catch (Exception err) { }

                                            // Inject the row's data into the screen's action
                                            try {
                                                // Replaces any existing action data with a fresh
                                                // object that holds only selectedData.
                                                screenData.action.data = new JSONObject();
                                                screenData.action.data.put("selectedData", rowDataObj.rawData);
                                            } catch (Exception err) { }

                                            // Starts the inherited action;
                                            // validateFieldCompletion, actionSuccessCompletion and
                                            // actionFailureCompletion below then handle the
                                            // button's spinner.
                                            screenActionRequested();
                                        }
                                    };
                                }

                            }

                            // Returning true consumes the tap, so the map skips its default info
                            // window and camera move; centerMapToMarker does the camera work
                            // instead.
                            return true;
                        }
                    });

                }
            });
        } else {

            // List mode: the table is seeded with the given pharmacies. The selector is hidden
            // because there is no map to switch to.
            recentPharmacies = pharmacies; // Start with those given
            preparePharmaciesList();
            reloadTable();

            if (viewSelector != null) {
                viewSelector.setVisibility(View.GONE);
            }

        }

        if (viewSelector != null && viewSelector instanceof SegmentedControlField) {
            final SegmentedControlField scf = (SegmentedControlField)viewSelector;
            scf.setOnSelectionChangeListener(new SegmentedControlField.SelectionChangeListener() {
                @Override
                public void onSelected() {

                    // A selection with no value is ignored. "MAP" shows the map, and any other
                    // value shows the list.
                    if(scf.getFieldValue() == null) return;

                    if (scf.getFieldValue().equals("MAP")) {
                        showMap();
                    } else {
                        hideMap();
                    }
                }
            });
        }

        // Only a FrameLayout root can host the bottom overlay; with any other root, rootLayout
        // stays null.
        if (rootView != null && rootView instanceof FrameLayout) {
            rootLayout = (FrameLayout)rootView;
        }

        // Under TalkBack or automated testing, the screen is forced into list mode. hideMap does
        // nothing when the map was never shown.
        if (ApiInstance.isTalkbackEnabled() || ApiInstance.isAutomatedTesting) {
            if (viewSelector != null) {
                viewSelector.setVisibility(View.GONE);
            }

            hideMap();

            // Focus is moved only for real TalkBack use, not during automated tests.
            if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                // Move accessibility focus to the first table row
                final View result = SequencesKt.firstOrNull(ViewGroupKt.getChildren(screenItemsContainer), view -> view instanceof TableRow);
                if (result != null) {
                    // Focus is announced on the first TableRow found among the container's
                    // children, posted with a 600 ms delay rather than sent immediately.
                    result.postDelayed(() -> {
                            result.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }, 600);
                }
            }
        }

    }

    /**
     * Dismisses the overlay on a fast downward fling. onDown returns true so the detector keeps
     * receiving the rest of the gesture.
     */
    private GestureDetector overlayGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Converts px/s to dp/s; positive Y is downward. At density 3, a velocity of 1800
            // gives 600 dp/s and dismisses, while 1200 gives 400 and is ignored. Upward flings are
            // always negative, so they never dismiss.
            float velocityDPS = velocityY / ApiInstance.density;
            if (velocityDPS > 500f) {
                // true means the overlay is detached after sliding out, not merely hidden.
                hideCurrentOverlay(true);
                return true;
            }
            return false;
        }
    });

    /**
     * Gives the overlay a measured height for the slide-in and slide-out animations. It must run
     * after the overlay's content is built and again whenever the root width changes.
     */
    private void measureContentOverlay() {
        if (currentOverlay != null && rootLayout != null) {
            currentOverlay.measure(
                    View.MeasureSpec.makeMeasureSpec(rootLayout.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
        }
    }

    /**
     * Full-width and pinned to the bottom of the FrameLayout. A new params object resets the
     * height to WRAP_CONTENT, replacing any height set by the animator.
     */
    private void setContentOverlayLayoutParams() {

        if (currentOverlay == null) return;

        currentOverlayLP = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        currentOverlayLP.gravity = Gravity.BOTTOM;
        currentOverlay.setLayoutParams(currentOverlayLP);
    }

    /**
     * Detaches the overlay only if it is still a child of the root; the reference is kept. It
     * relies on rootLayout being set whenever an overlay exists, which holds because overlays are
     * created only when rootLayout is non-null.
     */
    private void removeContentOverlay() {
        if (currentOverlay != null) {
            int index = rootLayout.indexOfChild(currentOverlay);
            if (index != -1) {
                rootLayout.removeViewAt(index);
            }
        }
    }

    /**
     * Zooms in to at least level 14 but never zooms out: at zoom 11 the camera goes to 14, and at
     * 16 it stays at 16.
     */
    private void centerMapToMarker(Marker marker) {
        float zoom = googleMap.getCameraPosition().zoom;
        if (zoom <= 14) {
            zoom = 14;
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
    }

    /**
     * Fits the camera to every located pharmacy. It also adds a square of plus or minus 0.00625
     * degrees around their midpoint, so a single pharmacy or a tight cluster still yields a usable
     * span.
     */
    private void setMapToArea() {
        if (googleMap == null) return;

        double halfDelta = 0.00625;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        double minLat = 90.0f;
        double minLng = 180.0f;
        double maxLat = -90.0f;
        double maxLng = -180.0f;

        for (int index = 0; index < pharmacies.size(); index++) {
            Pharmacy pharmacy = pharmacies.get(index);
            if ((pharmacy.lat != -1.0) && (pharmacy.lng != -1.0)) {
                builder.include(new LatLng(pharmacy.lat, pharmacy.lng));

                if (pharmacy.lat < minLat) { minLat = pharmacy.lat; }
                if (pharmacy.lng < minLng) { minLng = pharmacy.lng; }
                if (pharmacy.lat > maxLat) { maxLat = pharmacy.lat; }
                if (pharmacy.lng > maxLng) { maxLng = pharmacy.lng; }
            }
        };

        // The max only reaches the min once a coordinate was included; if every entry lacks
        // coordinates, no padding is added and the camera stays where it was.
        if (maxLat >= minLat) {

            // For one pharmacy at lat 10, lng 20, the midpoint is (10, 20), and the added corners
            // are (9.99375, 19.99375) and (10.00625, 20.00625).
            double midLat = (maxLat + minLat) /2;
            double midLng = (maxLng + minLng) /2;

            builder.include(new LatLng(midLat - halfDelta, midLng - halfDelta));
            builder.include(new LatLng(midLat + halfDelta, midLng + halfDelta));
        }

        try {
            // With nothing included, build() throws IllegalStateException. It is caught, so the
            // camera keeps its previous position.
            LatLngBounds bounds = builder.build();
            // 42.5 dp of padding turned into pixels, for example 85 px at density 2.
            int padding = Math.round(ApiInstance.density * 42.5f);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
        catch (IllegalStateException e) { }
    }

    /**
     * Stops the map select spinner, closes the modal outside SDK mode, and turns off the location
     * layer before the inherited success handling runs.
     */
    @Override
    public void actionSuccessCompletion(URLResponse response) {

        // Remember to always stop ProgressBar!
        if (mapSelectButton != null) {
            mapSelectButton.stopActivityIndicatorView();
            mapSelectButton = null;
        }

        if (Misc.isSdk() == false) {
            // Close modal
            mainAct.navigationController.hideModalScreen(true);
        }

        // Disable location, if we had enabled it
        if(LocationHandler.locationPermissionGranted(mainAct)) {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(false);
            }
        }

        super.actionSuccessCompletion(response);
    }

    /**
     * Only the map select spinner is handled here; clearing mapSelectButton stops later callbacks
     * from touching it.
     */
    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {

        // Remember to stop progressbar!
        if (mapSelectButton != null) {
            mapSelectButton.stopActivityIndicatorView();
            mapSelectButton = null;
        }

        super.actionFailureCompletion(error);
    }

    /**
     * When the select button drove the action, the spinner starts before validation. On an error
     * it is stopped and the button forgotten. On success, super is asked again and its result
     * returned.
     */
    @Override
    public String validateFieldCompletion(Field field) {

        // Remember to start progressbar!
        if (mapSelectButton != null) {
            mapSelectButton.startActivityIndicatorView();

            String errMsg = super.validateFieldCompletion(field);
            if (errMsg != null) {
                mapSelectButton.stopActivityIndicatorView();
                mapSelectButton = null;
                return errMsg;
            }
        }

        return super.validateFieldCompletion(field);
    }

    /**
     * Footer link text, passed through the shared localization helper.
     */
    @Override
    public String footerAddText() {

        // Localize the text
        return ApiInstance.activityHelper.getLocalizedString("Add a pharmacy manually");
    }

    @Override
    public String footerHeaderText() {
        return ApiInstance.activityHelper.getLocalizedString("Don't see the one you want?");
    }

    // Footer
    @Override
    public boolean hasMoreResults() {
        // True when the full list holds more pharmacies than the table currently shows.
        return (pharmacies.size() > numberOfRows);
    }

    @Override
    public void updateTableFooter() {
        // The footer belongs to the list, so it is hidden whenever the map is the live view.
        if (mapIsOnScreen == true) {
            tableFooterView.setVisibility(View.GONE);
        } else {
            tableFooterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Slides the map out to the left while the rows slide in from the right. It does nothing while
     * a slide runs, when the map is already off, or in list-only mode.
     */
    private void hideMap() {

        if ((mapIsAnimating == false) && (mapIsOnScreen == true) && (mapView != null)) {

            if(LocationHandler.locationPermissionGranted(mainAct)) {
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(false);
                }
            }

            if (currentOverlay != null) {
                currentOverlay.setVisibility(View.GONE);
            }

            // Fixes the map's layout height at its current pixel height before the rows are offset
            // by that height.
            mapView.getLayoutParams().height = mapView.getHeight();

            // The table is built on the first switch to the list only. Later switches just unhide
            // the rows and separators that showMap set to GONE.
            if (recentPharmacies.size() == 0) {
                recentPharmacies = pharmacies; // Start with those given
                preparePharmaciesList();
                reloadTable();
            } else {

                for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                    View child = screenItemsContainer.getChildAt(i);

                    if (!(child instanceof TableRow || child instanceof TableRowSeparator))
                        continue;

                    child.setVisibility(View.VISIBLE);
                }

            }

            // Places the rows over the map's slot and one container width to the right, so they
            // slide in from where the map is.
            prepareRowsForTransition();

            // For a 1080 px container, the value runs 0 to -1080. At -540 the map is half off to
            // the left, and the rows sit at 1080 - 540 = 540 px.
            ValueAnimator anim = ValueAnimator.ofFloat(0.0f, -screenItemsContainer.getWidth());
            anim.setDuration(MAP_ANIM_DURATION);
            anim.addUpdateListener(mapAnimationListener);
            anim.start();
            mapIsAnimating = true;
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Only now does the map count as off screen, so the footer and a new toggle
                    // follow the finished slide.
                    mapIsOnScreen = false;
                    mapIsAnimating = false;

                    // reset all children
                    int startIndex = screenItemsContainer.indexOfChild(mapView) + 1;
                    if (startIndex <= screenItemsContainer.getChildCount()) {
                        for (int index = startIndex; index < screenItemsContainer.getChildCount(); index++) {
                            View child = screenItemsContainer.getChildAt(index);
                            child.setTranslationY(0);
                            child.setTranslationX(0);
                        }
                    }

                    mapView.setVisibility(View.GONE);
                    tableFooterView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }
            });
        }

    }

    /**
     * Offsets every child after the map upward by the map's height plus its vertical margins and
     * rightward by the container width. Both slides start from this layout, and the map view must
     * be laid out in a LinearLayout.
     */
    private void prepareRowsForTransition() {

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mapView.getLayoutParams();
        int translation = mapView.getHeight() + params.topMargin + params.bottomMargin;

        int startIndex = screenItemsContainer.indexOfChild(mapView) + 1;
        if (startIndex <= screenItemsContainer.getChildCount()) {
            for (int index = startIndex; index < screenItemsContainer.getChildCount(); index++) {
                View child = screenItemsContainer.getChildAt(index);
                child.setTranslationY(-translation);
                child.setTranslationX(screenItemsContainer.getWidth());
            }
        }

    }

    /**
     * Mirror of hideMap: the map slides in from the left while the rows slide out to the right,
     * and the rows are set to GONE only once the slide ends.
     */
    private void showMap() {
        if ((mapIsAnimating == false) && (mapIsOnScreen == false) && (mapView != null)) {

            if(LocationHandler.locationPermissionGranted(mainAct)) {
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                }
            }

            mapView.setVisibility(View.VISIBLE);

            prepareRowsForTransition();

            // Runs from -width to 0. At the start the rows sit at width + (-width) = 0, which is
            // visible. At the end they sit at a full width, off to the right.
            ValueAnimator anim = ValueAnimator.ofFloat(-screenItemsContainer.getWidth(), 0.0f);
            anim.setDuration(MAP_ANIM_DURATION);
            anim.addUpdateListener(mapAnimationListener);
            anim.start();
            mapIsAnimating = true;
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mapIsOnScreen = true;
                    mapIsAnimating = false;

                    // Hides every row and separator so the map is the only content. Their leftover
                    // translations are reset by the next prepareRowsForTransition.
                    for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                        View child = screenItemsContainer.getChildAt(i);

                        if (!(child instanceof TableRow || child instanceof TableRowSeparator))
                            continue;

                        child.setVisibility(View.GONE);
                    }

                    tableFooterView.setVisibility(View.GONE);
                    // An overlay hidden by hideMap comes back together with the map.
                    if (currentOverlay != null) {
                        currentOverlay.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }
            });
        }
    }



    /**
     * Shared by both slides: the map moves by the animated value, and each later child is kept
     * exactly one container width to its right.
     */
    private ValueAnimator.AnimatorUpdateListener mapAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        public void onAnimationUpdate(ValueAnimator animation) {
            mapView.setTranslationX((Float)animation.getAnimatedValue());

            float translation = screenItemsContainer.getWidth() + (Float)animation.getAnimatedValue();
            int startIndex = screenItemsContainer.indexOfChild(mapView) + 1;
            if (startIndex <= screenItemsContainer.getChildCount()) {
                for (int index = startIndex; index < screenItemsContainer.getChildCount(); index++) {
                    View child = screenItemsContainer.getChildAt(index);
                    child.setTranslationX(translation);
                }
            }
        }
    };

    /**
     * Each lifecycle hook forwards to the map view only in map mode; in list mode mapView stays
     * null.
     */
    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onActivityLowMemory() {
        super.onActivityLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * The location layer comes back only if the map is the live view. Any overlay that onStop slid
     * down is snapped back without animation.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mapIsOnScreen) {
            if(LocationHandler.locationPermissionGranted(mainAct)) {
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                }
            }
        }

        showCurrentOverlay();
    }

    /**
     * Turns the location layer off whenever the screen stops, and slides the overlay down while
     * keeping it attached for onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(LocationHandler.locationPermissionGranted(mainAct)) {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(false);
            }
        }

        hideCurrentOverlay(false);
    }

    /**
     * Slides the overlay out as the screen is popped; it is kept so a cancelled pop can restore
     * it.
     */
    @Override
    public void onStartPopTransition() {
        super.onStartPopTransition();
        hideCurrentOverlay(false);
    }

    /**
     * A cancelled pop brings back the overlay that onStartPopTransition slid away.
     */
    @Override
    public void onCancelTransition() {
        super.onCancelTransition();
        showCurrentOverlay();
    }

    /**
     * Slides the overlay down by its own measured height, moving it fully below the bottom edge.
     * It does nothing when there is no overlay or the overlay is GONE because the list is showing.
     */
    private void hideCurrentOverlay(final boolean remove) {

        if ((currentOverlay == null) || (currentOverlay.getVisibility() == View.GONE)) return;

        ValueAnimator slideDownAnimator = ValueAnimator.ofFloat(0.0f, currentOverlay.getMeasuredHeight());
        slideDownAnimator.setDuration(CURRENT_OVERLAY_ANIM_DURATION);
        slideDownAnimator.start();
        slideDownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                currentOverlay.setTranslationY((Float)valueAnimator.getAnimatedValue());
            }
        });
        slideDownAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Only a fling passes true and detaches the overlay. Lifecycle and transition
                // callers pass false, so showCurrentOverlay can bring it back.
                if (remove) {
                    removeContentOverlay();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
    }

    /**
     * Undoes hideCurrentOverlay at once by clearing the translation. An overlay that is GONE
     * because the list is showing is left alone.
     */
    private void showCurrentOverlay() {
        if ((currentOverlay != null) && (currentOverlay.getVisibility() != View.GONE)) {
            currentOverlay.setTranslationY(0.0f);
        }
    }

    /**
     * The nested detail controller is told first. The overlay then gets fresh layout params and a
     * new measurement against the root's new width, which returns its height to WRAP_CONTENT.
     */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();

        if (pharmacyDetailVC != null) {
            pharmacyDetailVC.onConfigurationChanged();
        }

        setContentOverlayLayoutParams();
        measureContentOverlay();
    }
}
