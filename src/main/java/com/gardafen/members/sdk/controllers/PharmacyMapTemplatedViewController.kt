/*
 * Shows a templated pharmacy list and, when Google Maps can be used, a map of the same pharmacies,
 * with a segmented control to switch between them. setupScreenWithData merges the pharmacy data
 * into the templated list, reads the pharmacies back and records where the map view sits in
 * screenItemsContainer. The map segment is the map view child, and the list segment is every child
 * after it. Picking a marker or a list item highlights the marker, fills a bottom overlay with
 * that pharmacy's map template and stores its raw data in selectedData, which
 * addParamsToUrlRequest sends. One shared ValueAnimator slides the two segments sideways, and
 * mapIsOnScreen, set when a slide ends, also decides whether templated views built later start
 * hidden.
 */
package com.gardafen.members.sdk.controllers

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.view.descendants
import androidx.core.view.iterator
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Pharmacy
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.copy
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.utils.getPharmacyViewText
import com.gardafen.members.sdk.utils.template.addDataSetToTemplatedList
import com.gardafen.members.sdk.utils.template.isTemplatedView
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.LocationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.getMapSnippet
import com.gardafen.members.sdk.utils.extensions.actionEventStates
import com.gardafen.members.sdk.utils.extensions.contains
import com.gardafen.members.sdk.utils.extensions.copy
import com.gardafen.members.sdk.utils.extensions.focusAccessibility
import com.gardafen.members.sdk.utils.extensions.globalVisibleRect
import com.gardafen.members.sdk.utils.extensions.setActionEventStates
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.template.builder.mapActionEventStates
import com.gardafen.members.sdk.utils.template.builder.buildItem
import com.gardafen.members.sdk.views.MapViewField
import com.gardafen.members.sdk.views.SegmentedControlField
import com.gardafen.ui.NumberUtils
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Every isMyLocationEnabled change below sits behind a LocationHandler.locationPermissionGranted
 * check; the annotation silences the lint permission warning for the whole class.
 */
@SuppressLint("MissingPermission")
internal class PharmacyMapTemplatedViewController : TemplatedListViewController() {

    companion object {

        const val NAME = "PharmacyMapTemplatedViewController"

        /**
         * Key in screen.data whose JSONArray augmentTemplatedList merges into the templated list
         * before the parent builds any views.
         */
        internal const val PHARMACY_LIST_DATA_KEY = "pharmacy_list_data"

        /**
         * Segment values checked in configureSegmentedControl to choose which segment slides in.
         */
        const val LIST_SEGMENT_VALUE = "LIST"

        const val MAP_SEGMENT_VALUE = "MAP"

        /**
         * Field copied into the bottom overlay so the manual-entry button is also reachable from
         * the map segment.
         */
        private const val ADD_PHARMACY_MANUALLY_BUTTON_FIELD_NAME = "manualPharmacy"

        /**
         * Template key used with buildItem to make the overlay view for the selected pharmacy.
         */
        private const val MAP_ITEM_FIELD_TEMPLATE_KEY = "map"

        private const val LIST_ITEM_FIELD_TEMPLATE_KEY = "list"

        /**
         * The list submit field is copied into the overlay under this name, so the overlay button
         * and the list button carry different field names.
         */
        private const val MAP_CONTINUE_BUTTON_FIELD_NAME = "map_submit"

        private const val LIST_CONTINUE_BUTTON_FIELD_NAME = "submit"

        private const val MAP_DEFAULT_ZOOM_LEVEL = 15

        /**
         * Action value that invokeSelector routes to onListItemClicked instead of the parent's
         * handling.
         */
        private const val SELECT_MARKER_SELECTOR = "selectMarker"

        /**
         * Durations are in milliseconds: the overlay slide-up and the sideways segment slide.
         */
        private const val SELECTED_PHARMACY_OVERLAY_ANIM_DURATION = 400L

        private const val SEGMENT_SLIDE_ANIM_DURATION = 350L
    }

    override val fieldKey = "list"

    /**
     * Assigned only in the getMapAsync callback, so calls that need the map return early or do
     * nothing until it is ready.
     */
    private var googleMap: GoogleMap? = null

    /**
     * True while the map segment is the active one. It is set during setup when the map is
     * configured, and it flips only in onAnimationEnd, so it keeps its old value while a slide is
     * running.
     */
    private var mapIsOnScreen: Boolean = false

    /**
     * Kept for lifecycle forwarding and padding changes. It stays null when the map segment was
     * never configured, and then showMapSegment and showListSegment return at once.
     */
    private var mapView: MapViewField? = null

    /**
     * The overlay is added here, outside screenItemsContainer, so it does not shift the child
     * indices used for the map and list ranges.
     */
    private var screenRootView: ViewGroup? = null

    /**
     * Overlay pinned to the bottom of the root view. It holds the selected pharmacy's item view
     * above the copied buttons.
     */
    private var selectedPharmacyContainer: ViewGroup? = null

    /**
     * Pending layout listener from showSelectedPharmacy, kept so a newer selection can remove it
     * before its own listener is added.
     */
    private var selectedPharmacyContainerLayoutListener: View.OnLayoutChangeListener? = null

    /**
     * Pharmacies in templated-list order. An index here is the same index passed to buildItem,
     * mapActionEventStates and paginationHelper.
     */
    private val pharmacies = mutableListOf<Pharmacy>()

    /**
     * Child index of the map view in screenItemsContainer, or -1 without one. The map segment is
     * the range from here up to indexOfFirstViewOnList.
     */
    private var indexOfFirstViewOnMap: Int = -1

    /**
     * Start of the list segment: one past the map view, or -1 when there is no map view. For
     * example, with the map at 2 the list is children 3 until childCount.
     */
    private var indexOfFirstViewOnList: Int = -1

    /**
     * Pharmacy index currently shown in the overlay, used to skip rebuilding when the same
     * pharmacy is selected again.
     */
    private var indexOfSelectedPharmacy: Int = -1

    // Map views follow the animated value, list views stay one container width to the right of them.
    private val segmentSlideAnimationListener = ValueAnimator.AnimatorUpdateListener { animation ->
        val value = animation.animatedValue as Float
        // For example, with a width of 1080 and a value of -540, the map views sit at -540 and the
        // list views at 540.
        val valueForListViews = value + screenItemsContainer.width
        val indicesRangeForMapViews = indexOfFirstViewOnMap until indexOfFirstViewOnList
        if ((0 until screenItemsContainer.childCount).contains(indicesRangeForMapViews)) {
            for (i in indicesRangeForMapViews) {
                screenItemsContainer.getChildAt(i).translationX = value
            }
            // The overlay is not a child of screenItemsContainer, so it has to be moved separately
            // to stay with the map.
            selectedPharmacyContainer?.translationX = value
        }
        val indicesRangeForListViews = indexOfFirstViewOnList until screenItemsContainer.childCount
        if ((0 until screenItemsContainer.childCount).contains(indicesRangeForListViews)) {
            for (i in indicesRangeForListViews) {
                screenItemsContainer.getChildAt(i).translationX = valueForListViews
            }
        }
    }

    /**
     * Created once and shared by both directions. Each transition adds its own end listener, which
     * removes every listener when it fires.
     */
    private val segmentsSlideAnimator by lazy {
        ValueAnimator().apply {
            duration = SEGMENT_SLIDE_ANIM_DURATION
            addUpdateListener(segmentSlideAnimationListener)
        }
    }

    /**
     * Visibility each list view had before the map segment hid it. showListSegment restores these
     * values and falls back to VISIBLE for views not found.
     */
    private val listSegmentViewsVisibility = mutableMapOf<View, Int>()

    /**
     * Order matters: pharmacy data is merged into the screen before super builds the templated
     * views, and pharmacies and indices are read afterwards from the cached list and the built
     * container.
     */
    override fun setupScreenWithData(screen: Screen?) {
        screen?.let(::augmentTemplatedList)

        super.setupScreenWithData(screen)

        // Appends to pharmacies. Entries that PharmacyDeserializable cannot read are dropped, and
        // a missing list or data set adds nothing.
        pharmacies.addAll(
            cachedTemplatedList
                ?.data
                ?.get(dataKey)
                ?.mapNotNull(PharmacyDeserializable::fromJsonOrNull)
                .orEmpty(),
        )

        Logger.TDLogD(this, "pharmacies=$pharmacies")

        screenRootView = rootView as? ViewGroup

        // Only the first segmented control and the first map view among the built fields are used.
        val segmentedControl = fields.values.firstOrNull { view -> view is SegmentedControlField } as? SegmentedControlField
        val mapView = fields.values.firstOrNull { view -> view is MapViewField } as? MapViewField

        indexOfFirstViewOnMap = mapView?.let(screenItemsContainer::indexOfChild) ?: -1
        // For example, a map view at child 2 gives map range 2 until 3, and the list starts at 3.
        indexOfFirstViewOnList = if (indexOfFirstViewOnMap >= 0) indexOfFirstViewOnMap + 1 else indexOfFirstViewOnMap

        // Automated testing is handled like TalkBack, so the map segment is not set up in either
        // case.
        val isTalkbackEnabled = ApiInstance.isTalkbackEnabled() || ApiInstance.isAutomatedTesting
        // The map segment needs a map view, Google Maps, a geo API key and no TalkBack. Otherwise
        // the control and the map view are hidden and only the list is shown.
        if (mapView != null && Misc.doesHaveGoogleMaps() && Misc.doesHaveGeoApiKey(activity as Context) && !isTalkbackEnabled) {
            configureMapSegment(mapView)
        } else {
            segmentedControl?.visibility = View.GONE
            val indicesRangeForMapViews = indexOfFirstViewOnMap until indexOfFirstViewOnList
            if ((0 until screenItemsContainer.childCount).contains(indicesRangeForMapViews)) {
                for (i in indicesRangeForMapViews) {
                    screenItemsContainer.getChildAt(i).visibility = View.GONE
                }
                selectedPharmacyContainer?.visibility = View.GONE
            }
        }

        // The listener is attached even in the list-only case. There mapView is null, so both
        // segment handlers return without doing anything.
        segmentedControl?.let(::configureSegmentedControl)
    }

    private fun augmentTemplatedList(screen: Screen) {
        // When the key is absent, nothing is merged and the templated list keeps only its own
        // data.
        val pharmacyListData = screen.data[PHARMACY_LIST_DATA_KEY] as JSONArray?
        if (pharmacyListData != null) {
            screen.addDataSetToTemplatedList(
                pharmacyListData,
                dataKey,
            )
        }
    }

    /**
     * The map starts as the visible segment. Each list view's visibility is remembered before it
     * is hidden.
     */
    private fun configureMapSegment(mapView: MapViewField) {
        mapIsOnScreen = true
        doForListSegmentViews { view ->
            listSegmentViewsVisibility[view] = view.visibility
            view.visibility = View.GONE
        }

        // Map setup must come before the overlay: configureGoogleMaps assigns this.mapView, which
        // showSelectedPharmacy needs later.
        configureGoogleMaps(mapView)

        configureSelectedPharmacyContainer()
    }

    private fun configureGoogleMaps(mapView: MapViewField) {
        this.mapView = mapView
        // A MapView renders only after onCreate and onResume. It gets no saved state here, and
        // later lifecycle events come from the onActivity* overrides.
        mapView.onCreate(null)
        mapView.onResume()

        // Runs once the map is ready. pharmacies has been filled in setup by then, so every
        // pharmacy with coordinates gets a marker.
        mapView.getMapAsync { gMap ->
            googleMap = gMap

            if (LocationHandler.locationPermissionGranted(mainAct)) {
                gMap.isMyLocationEnabled = true
                gMap.uiSettings.isMyLocationButtonEnabled = true
            }
            gMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            gMap.isBuildingsEnabled = true
            gMap.uiSettings.isCompassEnabled = true
            // The initial camera is fixed. setMapToArea replaces it whenever bounds can be built
            // from the pharmacies.
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(40.748368, -73.985809), MAP_DEFAULT_ZOOM_LEVEL.toFloat()))

            // Clears any earlier markers before new ones are added for the current pharmacies.
            gMap.clear()
            pharmacies.forEach { pharmacy ->
                if (pharmacy.lat == -1.0 || pharmacy.lng == -1.0) {
                    return@forEach
                }
                // The marker is stored on the pharmacy for identity matching in onMarkerClicked.
                // The title carries pharmacy_id as the second way to match.
                pharmacy.marker = gMap.addMarker(
                    MarkerOptions()
                        .position(LatLng(pharmacy.lat, pharmacy.lng))
                        .title(pharmacy.pharmacy_id)
                        .snippet(pharmacy.getMapSnippet()),
                )
            }

            setMapToArea()

            // onMarkerClicked returns true, which tells GoogleMap the click was consumed, so its
            // default camera move and info window do not run.
            gMap.setOnMarkerClickListener(::onMarkerClicked)
        }
    }

    /**
     * Builds the overlay as a hidden vertical layout at the bottom. The item view is later
     * inserted at index 0, above whatever buttons this adds.
     */
    private fun configureSelectedPharmacyContainer() {
        val pharmacyLayout = LinearLayout(activity as Context)
        pharmacyLayout.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        )
        pharmacyLayout.orientation = LinearLayout.VERTICAL
        pharmacyLayout.visibility = View.GONE

        // Padding is changed on the result of FieldUtils.copy for the overlay button, and the
        // field found on the screen is not touched.
        val addManuallyButton = screenData.fieldForFieldName(ADD_PHARMACY_MANUALLY_BUTTON_FIELD_NAME)?.let { field ->
            field.copy().apply {
                padding.top = 2f
                padding.bottom = 6f
            }
        }
        if (addManuallyButton != null) {
            createViewForField(pharmacyLayout, null, addManuallyButton)
        }

        val continueButton = screenData.fieldForFieldName(LIST_CONTINUE_BUTTON_FIELD_NAME)
            ?.copy()
            ?.apply {
                name = MAP_CONTINUE_BUTTON_FIELD_NAME
                padding.bottom = 16f
            }
        if (continueButton != null) {
            createViewForField(pharmacyLayout, null, continueButton)
        }

        // The touch listener returns true, so touches on the overlay are consumed and never reach
        // the map underneath.
        pharmacyLayout.setOnTouchListener { _, _ -> true }

        screenRootView?.addView(pharmacyLayout)

        // The overlay starts pushed down by its own height, below the bottom edge. Before its
        // first layout the height is unknown, so a one-shot listener applies the offset
        // afterwards.
        if (pharmacyLayout.isLaidOut && !pharmacyLayout.isLayoutRequested) {
            pharmacyLayout.translationY = pharmacyLayout.height.toFloat()
        } else {
            pharmacyLayout.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        view.translationY = view.height.toFloat()
                    }
                },
            )
        }

        selectedPharmacyContainer = pharmacyLayout
    }

    private fun configureSegmentedControl(segmentedControl: SegmentedControlField) {
        segmentedControl.setOnSelectionChangeListener {
            when (segmentedControl.fieldValue) {
                LIST_SEGMENT_VALUE -> showListSegment()
                MAP_SEGMENT_VALUE -> showMapSegment()
            }
        }
    }

    /**
     * Handles a map marker tap by finding its pharmacy, showing it in the overlay, storing it as
     * the selection, paging to it and firing onMarkerSelect with marker-specific action states.
     */
    private fun onMarkerClicked(marker: Marker): Boolean {
        mainAct.hideError()

        var selectedPharmacy: Pharmacy? = null
        var pharmacyIndex = -1
        // The loop never breaks, so the last match wins. A pharmacy matches by marker identity, or
        // by title when it has no marker.
        pharmacies.forEachIndexed { index, pharmacy ->
            if (
                pharmacy.marker != null && pharmacy.marker == marker ||
                (pharmacy.marker == null && pharmacy.pharmacy_id == marker.title)
            ) {
                selectedPharmacy = pharmacy
                pharmacyIndex = index
            }
        }

        // The marker is highlighted even when no pharmacy matched, and the pharmacy index stays -1
        // in that case.
        selectMarker(marker, animate = true)

        selectedPharmacy?.let { pharmacy ->
            showSelectedPharmacy(pharmacy, animate = true)
            populateSelectedDataWith(pharmacy)
        }

        paginationHelper?.navigateTo(pharmacyIndex)

        // The map field's data is copied and rewritten with the marker index and the pharmacy
        // count. Its actionEventStates array is then set on the field before the onMarkerSelect
        // event reads it.
        val stateParams = mapView?.field?.fieldData?.copy()
        val onMarkerMapEventStates = stateParams?.let { params ->
            params.mapActionEventStates(pharmacyIndex, pharmacies.size)
            params.getJSONArray(
                "actionEventStates",
            )
        }
        mapView?.field?.setActionEventStates(onMarkerMapEventStates)

        handleActionEvent(FieldActionEvent("onMarkerSelect"), mapView?.field?.actionEventStates)

        // Returning true consumes the click for GoogleMap.
        return true
    }

    /**
     * Runs for the selectMarker selector from a list item. The item's data model is matched
     * against each pharmacy's rawData, and a list item with no matching pharmacy changes nothing.
     */
    private fun onListItemClicked(field: Field) {
        val item = when (val data = Misc.fieldDataObject(field, "templated_field_data_model_key")) {
            is JSONObject -> {
                // Looks up the registered JsonDeserializable for JSONObject. A missing or
                // mismatched entry is logged and treated as none, so the raw JSONObject is
                // compared instead.
                val deserializable = runCatching {
                    val found = JsonDeserializableContainer.jsonDeserializableMap[JSONObject::class]
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}" +
                                ". It should be added manually to " +
                                "${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap",
                        )
                    @Suppress("UNCHECKED_CAST")
                    found as? JsonDeserializable<JSONObject>
                        ?: throw IllegalStateException(
                            "Deserializable [${found::class}] can not be cast to [${JSONObject::class}]",
                        )
                }.onFailure { error ->
                    Logger.TDLogE(JsonDeserializableContainer, error.message)
                }.getOrNull()
                deserializable?.fromJsonOrNull(data) ?: data
            }
            else -> data as? JSONObject
        } ?: return
        val selectedPharmacy = pharmacies.firstOrNull { it.rawData == item } ?: return
        // A pharmacy without a marker still gets the overlay and the selection, just without a
        // marker highlight or camera move.
        selectedPharmacy.marker?.let { selectMarker(it, animate = false) }

        showSelectedPharmacy(selectedPharmacy, animate = false)
        populateSelectedDataWith(selectedPharmacy)
    }

    /**
     * Resets every marker to the default icon first, so only one marker is highlighted at a time.
     */
    private fun selectMarker(marker: Marker, animate: Boolean = true) {
        pharmacies.forEach { pharmacy ->
            pharmacy.marker?.setIcon(BitmapDescriptorFactory.defaultMarker())
        }

        // The screen's bar color picks the hue: green and every other value use library constants,
        // while purple uses a fixed hue.
        val color = screenData.barColor
        when {
            color == "green" ->
                marker.setIcon(
                    BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_GREEN,
                    ),
                )

            color == "purple" ->
                marker.setIcon(
                    BitmapDescriptorFactory.defaultMarker(
                        260f,
                    ),
                )

            else -> marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN))
        }

        centerMapToMarker(marker, animate)
    }

    /**
     * Rebuilds the overlay for the chosen pharmacy and reserves bottom map padding so the part of
     * the map it covers stays usable. Selecting the same index twice does nothing the second time.
     */
    private fun showSelectedPharmacy(pharmacy: Pharmacy, animate: Boolean = true) {
        val pharmacyIndex = pharmacies.indexOf(pharmacy)
        if (indexOfSelectedPharmacy == pharmacyIndex) {
            return
        }
        // The index is recorded before the null checks below, so a later early return still counts
        // as the current selection.
        indexOfSelectedPharmacy = pharmacyIndex
        val pharmacyContainer = selectedPharmacyContainer ?: return
        val currentMapView = mapView ?: return
        // Builds a field from the map template for this pharmacy's index. Without one the overlay
        // is left as it was.
        val field = cachedTemplatedList
            ?.buildItem(pharmacyIndex, MAP_ITEM_FIELD_TEMPLATE_KEY, dataKey)
            ?: return
        var doneRemoving = false
        // Removes the previous pharmacy's templated item view from the overlay, keeping the copied
        // buttons, then the new item view is inserted at index 0.
        val childIterator = pharmacyContainer.iterator()
        childIterator.forEachRemaining {
            if (it.isTemplatedView) {
                childIterator.remove()
                doneRemoving = true
            }
        }
        createViewForField(pharmacyContainer, 0, field)
        // The overlay is shown only while the map is active. Otherwise prepareViewsForTransition
        // makes it visible on the next slide to the map.
        if (mapIsOnScreen) {
            pharmacyContainer.visibility = View.VISIBLE
        }

        // Drops a listener still waiting from an earlier selection so that it cannot apply stale
        // offsets.
        selectedPharmacyContainerLayoutListener?.let(pharmacyContainer::removeOnLayoutChangeListener)
        // When the overlay is already laid out, positions are measured now and no listener is
        // kept. Otherwise the same work waits for the next layout pass.
        val layoutListener: View.OnLayoutChangeListener? = if (pharmacyContainer.isLaidOut && !pharmacyContainer.isLayoutRequested) {
            val rootRect = screenRootView?.globalVisibleRect() ?: Rect()
            val parentRect = (mapView?.parent as? View)?.globalVisibleRect() ?: Rect()
            // space is the part of the root below the map's bottom edge, in window coordinates.
            // For example, a root bottom of 2000, a parent top of 200 and a map bottom of 1300
            // give 500.
            val space = rootRect.bottom - (currentMapView.bottom + parentRect.top)
            val translationY = pharmacyContainer.height.toFloat()

            // Slides in only when animation is asked for and the overlay is not visible yet;
            // otherwise it snaps into place.
            if (animate && pharmacyContainer.visibility != View.VISIBLE) {
                pharmacyContainer.translationY = translationY
                ValueAnimator.ofFloat(translationY, 0f).apply {
                    duration = SELECTED_PHARMACY_OVERLAY_ANIM_DURATION
                    addUpdateListener(
                        selectedPharmacyContainerAnimationListener(
                            containerView = pharmacyContainer,
                            containerTranslationY = translationY,
                            mapVisibleBottomPadding = space,
                            mapView = currentMapView,
                        ),
                    )
                    start()
                }
            } else {
                pharmacyContainer.translationY = 0f
                // Pads the map by however much of the overlay reaches over it. For example, a
                // 700px overlay and 500px of space give 200, and a space of 800 gives 0.
                val requiredSpace = (translationY - space).coerceAtLeast(0f).toInt()
                currentMapView.setPadding(
                    currentMapView.paddingLeft,
                    currentMapView.paddingTop,
                    currentMapView.paddingRight,
                    requiredSpace,
                )
            }
            // Nothing is left to listen for because the measurement was done already.
            null
        } else {
            // Same measuring as the immediate branch, done once after the next layout and then
            // removed.
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    view.removeOnLayoutChangeListener(this)
                    val rootRect = screenRootView?.globalVisibleRect() ?: Rect()
                    val parentRect = (currentMapView.parent as? View)?.globalVisibleRect() ?: Rect()
                    val space = rootRect.bottom - (currentMapView.bottom + parentRect.top)
                    val translationY = pharmacyContainer.height.toFloat()

                    if (animate && view.visibility != View.VISIBLE) {
                        pharmacyContainer.translationY = translationY
                        ValueAnimator.ofFloat(translationY, 0f).apply {
                            duration = SELECTED_PHARMACY_OVERLAY_ANIM_DURATION
                            addUpdateListener(
                                selectedPharmacyContainerAnimationListener(
                                    containerView = pharmacyContainer,
                                    containerTranslationY = translationY,
                                    mapVisibleBottomPadding = space,
                                    mapView = currentMapView,
                                ),
                            )
                            start()
                        }
                    } else {
                        pharmacyContainer.translationY = 0f
                        val requiredSpace = (translationY - space).coerceAtLeast(0f).toInt()
                        currentMapView.setPadding(
                            currentMapView.paddingLeft,
                            currentMapView.paddingTop,
                            currentMapView.paddingRight,
                            requiredSpace,
                        )
                    }
                }
            }
        }

        // The listener, or null, is remembered so the next call can remove it.
        layoutListener?.let(pharmacyContainer::addOnLayoutChangeListener)
        selectedPharmacyContainerLayoutListener = layoutListener
    }

    /**
     * Populates [selectedData] and the action data of [screenData]
     * with the raw data of the [selectedPharmacy].
     */
    private fun populateSelectedDataWith(selectedPharmacy: Pharmacy) {
        val selectedPharmacyData = selectedPharmacy.rawData
        try {
            // Any exception from the conversion is swallowed, which leaves selectedData cleared
            // when JSON.toMap fails.
            selectedData.clear()
            selectedData = JSON.toMap(selectedPharmacyData)
        } catch (ignore: Exception) {
        }
        try {
            // Replaces the action data with a new object holding only selectedData.
            screenData.action.data = JSONObject()
            screenData.action.data.put("selectedData", selectedPharmacyData)
        } catch (ignore: Exception) {
        }
    }

    private fun centerMapToMarker(marker: Marker, animate: Boolean = true) {
        val gMap = googleMap ?: return
        // Zoom never drops below 14: a camera at 11 moves to 14, and one at 17 stays at 17.
        val zoom = gMap.cameraPosition.zoom.coerceAtLeast(14f)
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.position, zoom)
        if (animate) {
            // Animated moves take 400 ms, with no completion callback.
            gMap.animateCamera(cameraUpdate, 400, null)
        } else {
            gMap.moveCamera(cameraUpdate)
        }
    }

    /**
     * Fits the camera to every pharmacy that has coordinates, padded so that even a single point
     * gets a usable area.
     */
    private fun setMapToArea() {
        val gMap = googleMap ?: return

        val boundsBuilder = LatLngBounds.Builder()
        var minLat = 90.0
        var minLng = 180.0
        var maxLat = -90.0
        var maxLng = -180.0
        pharmacies.forEach { pharmacy ->
            if (pharmacy.lat == -1.0 || pharmacy.lng == -1.0) {
                return@forEach
            }
            boundsBuilder.include(LatLng(pharmacy.lat, pharmacy.lng))

            if (pharmacy.lat < minLat) {
                minLat = pharmacy.lat
            }
            if (pharmacy.lng < minLng) {
                minLng = pharmacy.lng
            }
            if (pharmacy.lat > maxLat) {
                maxLat = pharmacy.lat
            }
            if (pharmacy.lng > maxLng) {
                maxLng = pharmacy.lng
            }
        }
        // Two extra corners around the midpoint make the box at least 0.0125 degrees across each
        // axis. For example, one pharmacy at (10.0, 20.0) adds (9.99375, 19.99375) and (10.00625,
        // 20.00625).
        if (maxLat >= minLat) {
            val centerLat = (maxLat + minLat) / 2.0
            val centerLng = (maxLng + minLng) / 2.0
            val offset = 0.00625
            boundsBuilder.include(LatLng(centerLat - offset, centerLng - offset))
            boundsBuilder.include(LatLng(centerLat + offset, centerLng + offset))
        }

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included. That
        // case is caught, so the camera stays where it was.
        try {
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                boundsBuilder.build(),
                NumberUtils.dpToPx(42.5f).roundToInt(),
            )
            gMap.moveCamera(cameraUpdate)
        } catch (ignore: IllegalStateException) {
        }
    }

    /**
     * Slides the map in from the left while the list leaves to the right. It is ignored while a
     * slide runs, when the map is already active, or when there is no map.
     */
    private fun showMapSegment() {
        if (segmentsSlideAnimator.isRunning || mapIsOnScreen || mapView == null) {
            return
        }

        if (LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap?.let { it.isMyLocationEnabled = true }
        }

        // List views keep their current visibility here, so showListSegment can restore them
        // later.
        val indicesRangeForListViews = indexOfFirstViewOnList until screenItemsContainer.childCount
        if ((0 until screenItemsContainer.childCount).contains(indicesRangeForListViews)) {
            for (i in indicesRangeForListViews) {
                val view = screenItemsContainer.getChildAt(i)
                listSegmentViewsVisibility[view] = view.visibility
            }
        }

        prepareViewsForTransition()

        segmentsSlideAnimator.apply {
            cancel()
            // For example, with a width of 1080 the map goes from -1080 to 0 while the list goes
            // from 0 to 1080.
            setFloatValues(-screenItemsContainer.width.toFloat(), 0f)

            addListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {}

                    override fun onAnimationRepeat(animator: Animator) {}

                    override fun onAnimationCancel(animator: Animator) {}

                    // The flag flips and the list views are hidden only when the slide ends.
                    // removeAllListeners keeps this one-shot listener from piling up on the shared
                    // animator.
                    override fun onAnimationEnd(animator: Animator) {
                        mapIsOnScreen = true
                        val indicesRangeForListViews = indexOfFirstViewOnList until screenItemsContainer.childCount
                        if ((0 until screenItemsContainer.childCount).contains(indicesRangeForListViews)) {
                            for (i in indicesRangeForListViews) {
                                screenItemsContainer.getChildAt(i).visibility = View.GONE
                            }
                        }
                        animator.removeAllListeners()
                    }
                },
            )

            start()
        }
    }

    /**
     * Slides the list back in from the right while the map leaves to the left. It is ignored while
     * a slide runs, when the list is already active, or when there is no map.
     */
    private fun showListSegment() {
        if (segmentsSlideAnimator.isRunning || !mapIsOnScreen || mapView == null) {
            return
        }

        if (LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap?.let { it.isMyLocationEnabled = false }
        }

        // Sets the map view's layout height to its current pixel height before the list views
        // become visible.
        mapView?.let { it.layoutParams.height = it.height }

        val indicesRangeForListViews = indexOfFirstViewOnList until screenItemsContainer.childCount
        if ((0 until screenItemsContainer.childCount).contains(indicesRangeForListViews)) {
            for (i in indicesRangeForListViews) {
                val view = screenItemsContainer.getChildAt(i)
                // Restores the visibility saved before the list was hidden, with VISIBLE for views
                // that have no saved entry.
                view.visibility = listSegmentViewsVisibility[view] ?: View.VISIBLE
            }
        }

        prepareViewsForTransition()

        segmentsSlideAnimator.apply {
            cancel()
            // For example, with a width of 1080 the map goes from 0 to -1080 and the list from
            // 1080 to 0.
            setFloatValues(0f, -screenItemsContainer.width.toFloat())

            addListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {}

                    override fun onAnimationRepeat(animator: Animator) {}

                    override fun onAnimationCancel(animator: Animator) {}

                    // At the end, the map and overlay are hidden and the list translations are
                    // reset, so the list takes the map's slot through normal layout.
                    override fun onAnimationEnd(animator: Animator) {
                        mapIsOnScreen = false
                        val indicesRangeForMapViews = indexOfFirstViewOnMap until indexOfFirstViewOnList
                        if ((0 until screenItemsContainer.childCount).contains(indicesRangeForMapViews)) {
                            for (i in indicesRangeForMapViews) {
                                screenItemsContainer.getChildAt(i).visibility = View.GONE
                            }
                            selectedPharmacyContainer?.visibility = View.GONE
                        }
                        val indicesRangeForListViews = indexOfFirstViewOnList until screenItemsContainer.childCount
                        if ((0 until screenItemsContainer.childCount).contains(indicesRangeForListViews)) {
                            for (i in indicesRangeForListViews) {
                                screenItemsContainer.getChildAt(i).apply {
                                    translationX = 0f
                                    translationY = 0f
                                }
                            }
                        }
                        animator.removeAllListeners()
                    }
                },
            )

            start()
        }
    }

    /**
     * Readies both segments for a slide: list views move up by the map's full height plus margins
     * and right by one width, and the map and overlay become visible.
     */
    private fun prepareViewsForTransition() {
        val currentMapView = mapView ?: return
        val mapLayoutParams = currentMapView.layoutParams as LinearLayout.LayoutParams
        // For example, a 900px map with 20px top and bottom margins gives -940, which lays the
        // list over the map's slot.
        val listViewTranslationY = -(currentMapView.height + mapLayoutParams.topMargin + mapLayoutParams.bottomMargin).toFloat()
        val listViewTranslationX = screenItemsContainer.width.toFloat()

        val indicesRangeForListViews = indexOfFirstViewOnList until screenItemsContainer.childCount
        if ((0 until screenItemsContainer.childCount).contains(indicesRangeForListViews)) {
            for (i in indicesRangeForListViews) {
                val view = screenItemsContainer.getChildAt(i)
                view.translationY = listViewTranslationY
                view.translationX = listViewTranslationX
            }
        }
        val indicesRangeForMapViews = indexOfFirstViewOnMap until indexOfFirstViewOnList
        if ((0 until screenItemsContainer.childCount).contains(indicesRangeForMapViews)) {
            for (i in indicesRangeForMapViews) {
                screenItemsContainer.getChildAt(i).visibility = View.VISIBLE
            }
            selectedPharmacyContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Moves the overlay with the animation and keeps the map's bottom padding at the larger of the
     * overlay's overlap and its current offset.
     */
    private fun selectedPharmacyContainerAnimationListener(
        containerView: ViewGroup,
        containerTranslationY: Float,
        mapVisibleBottomPadding: Int,
        mapView: MapViewField,
    ) = ValueAnimator.AnimatorUpdateListener { animation ->
        val value = animation.animatedValue as Float
        containerView.translationY = value
        // For example, with a 700px overlay and 500px of space, an offset of 700 gives 700 and
        // offsets of 100 or 0 give 200, so the padding shrinks and then holds.
        val mapOffset = max(containerTranslationY - mapVisibleBottomPadding, 0f + value)
        mapView.setPadding(
            mapView.paddingLeft,
            mapView.paddingTop,
            mapView.paddingRight,
            mapOffset.toInt(),
        )
    }

    /**
     * Runs the block on each map-segment child and then on the overlay, and does nothing when the
     * map range is outside the container.
     */
    private fun doForMapSegmentViews(block: (view: View) -> Unit) {
        val indicesRangeForMapViews = indexOfFirstViewOnMap until indexOfFirstViewOnList
        if (!(0 until screenItemsContainer.childCount).contains(indicesRangeForMapViews)) {
            return
        }
        for (i in indicesRangeForMapViews) {
            block(screenItemsContainer.getChildAt(i))
        }
        selectedPharmacyContainer?.let { block(it) }
    }

    /**
     * Runs the block on each child after the map view, and does nothing when that range is outside
     * the container.
     */
    private fun doForListSegmentViews(block: (view: View) -> Unit) {
        val indicesRangeForListViews = indexOfFirstViewOnList until screenItemsContainer.childCount
        if (!(0 until screenItemsContainer.childCount).contains(indicesRangeForListViews)) {
            return
        }
        for (i in indicesRangeForListViews) {
            block(screenItemsContainer.getChildAt(i))
        }
    }

    /**
     * Templated items go right after the first mapViewField. For example, a map at index 1 puts
     * them from index 2, which is why the list segment starts after the map. Without a map the
     * parent decides.
     */
    override fun getTemplatedFieldsInsertionIndex(screen: Screen): Int = screen.fields
        .indexOfFirst { field -> field.type == "mapViewField" }
        .let { index -> index.takeUnless { it == -1 } }
        ?.let { it + 1 } ?: super.getTemplatedFieldsInsertionIndex(screen)

    /**
     * Adds the overlay's descendants so field state handling also reaches views built inside the
     * overlay.
     */
    override fun provideViewsForFieldStateHandler(): Set<View> =
        super.provideViewsForFieldStateHandler() + (selectedPharmacyContainer?.descendants ?: emptySequence())

    override fun onPushTransitionEnd() {
        super.onPushTransitionEnd()
        focusForAccessibilityIfNeeded()
    }

    /**
     * Moves the accessibility focus to the first templated view when TalkBack is on.
     */
    private fun focusForAccessibilityIfNeeded() {
        // Focus moves only for real TalkBack use. Automated testing passes the outer check but not
        // the inner one.
        if (ApiInstance.isTalkbackEnabled() || ApiInstance.isAutomatedTesting) {
            if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                // The first child with a non-empty templated view type tag gets accessibility
                // focus.
                screenItemsContainer.children
                    .firstOrNull {
                        val type = it.getTag(R.id.gardafen_templated_view_type_tag)
                        type is String && type.isNotEmpty()
                    }
                    ?.focusAccessibility()
            }
        }
    }

    override fun addParamsToUrlRequest(request: URLRequest) {
        super.addParamsToUrlRequest(request)

        // Sends the vendor id and code when both are present, and pharmacy_id otherwise.
        if (selectedData.containsKey("erx_vendor_id") && selectedData.containsKey("erx_vendor_code")) {
            request.params["erx_vendor_id"] = selectedData["erx_vendor_id"]
            request.params["erx_vendor_code"] = selectedData["erx_vendor_code"]
        } else {
            request.params["pharmacy_id"] = selectedData["pharmacy_id"]
        }

        val storeName = selectedData["StoreName"] as? String ?: ""
        val address1 = selectedData["Address|AddressLine1"] as? String ?: ""
        val address2 = selectedData["Address|AddressLine2"] as? String ?: ""
        val city = selectedData["Address|City"] as? String ?: ""
        val state = selectedData["Address|State"] as? String ?: ""
        val zip = selectedData["Address|ZipCode"] as? String ?: ""
        // Only a phone of exactly 10 characters is formatted, for example 1234567890 becomes (123)
        // 456-7890. Any other length gives an empty string.
        val phone = (selectedData["PrimaryPhone"] as? String ?: "").takeIf { it.length == 10 }?.let { phone ->
            val areaCode = phone.substring(0, 3)
            val prefix = phone.substring(3, 6)
            val number = phone.substring(6, phone.length)
            "($areaCode) $prefix-$number"
        } ?: ""
        // The pharmacy_view parameter is built from these parts, with an empty string for any
        // missing part.
        val viewParam = getPharmacyViewText(storeName, address1, address2, city, state, zip, phone)
        request.params["pharmacy_view"] = viewParam
    }

    override fun invokeSelector(action: Action?, field: Field?) {
        if (action != null && field != null && action.value == SELECT_MARKER_SELECTOR) {
            onListItemClicked(field)
        } else {
            super.invokeSelector(action, field)
        }
    }

    /**
     * Outside SDK mode the modal is hidden, and the location layer is switched off before the
     * parent handles the response.
     */
    override fun actionSuccessCompletion(response: URLResponse) {
        if (!Misc.isSdk()) {
            mainAct.navigationController.hideModalScreen(true)
        }
        if (LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap?.isMyLocationEnabled = false
        }
        super.actionSuccessCompletion(response)
    }

    /**
     * Adds the overlay's children to the ordered views only while the overlay is visible and not
     * empty.
     */
    override fun getOrderedViews(): ArrayList<View> =
        super.getOrderedViews().apply {
            selectedPharmacyContainer
                ?.let { layout ->
                    if (layout.visibility == View.VISIBLE && layout.childCount != 0) {
                        layout
                    } else {
                        null
                    }
                }
                ?.let { layout ->
                    addAll(layout.children.toList())
                }
        }

    override fun onStart(activityType: ScreenActivityType, metaData: HashMap<ScreenTransitionDataKey, Any>?) {
        super.onStart(activityType, metaData)
        // The location layer is turned back on only while the map segment is active.
        if (mapIsOnScreen && LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap?.let { it.isMyLocationEnabled = true }
        }
    }

    override fun onStop() {
        super.onStop()
        // The location layer is turned off whenever the screen stops, whichever segment is active.
        if (LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap?.let { it.isMyLocationEnabled = false }
        }
    }

    override fun onActivityResumed() {
        super.onActivityResumed()
        // Forwards activity lifecycle events to the MapView, which needs them to keep rendering
        // and to release its resources.
        mapView?.onResume()
    }

    override fun onActivityPaused() {
        super.onActivityPaused()
        mapView?.onPause()
    }

    override fun onActivityDestroyed() {
        super.onActivityDestroyed()
        mapView?.onDestroy()
    }

    override fun onActivityLowMemory() {
        super.onActivityLowMemory()
        mapView?.onLowMemory()
    }

    /**
     * Each converted item is marked hidden or shown to match the segment that is active right now.
     */
    override fun convert(dataModel: JSONObject, itemField: JSONObject, index: Int, dataSetSize: Int) {
        super.convert(dataModel, itemField, index, dataSetSize)
        setTemplatedFieldVisibility(itemField)
    }

    /**
     * Works on the "|"-separated params string. For example, "a|b" with the map active becomes
     * "a|b|TDFieldOptionHidden", and with the list active that option is removed.
     */
    private fun setTemplatedFieldVisibility(field: JSONObject) {
        val params = field.getString("params").split('|').toMutableList()
        if (mapIsOnScreen) {
            params.add("TDFieldOptionHidden")
        } else {
            params.remove("TDFieldOptionHidden")
        }
        field.put("params", params.joinToString("|"))
    }

    /**
     * Reused cached views get visibility that matches the active segment and lose any offsets left
     * from a slide.
     */
    override fun getTemplatedCachedViewFor(field: Field): View? =
        super.getTemplatedCachedViewFor(field)?.apply {
            visibility = if (mapIsOnScreen) View.GONE else View.VISIBLE
            translationY = 0f
            translationX = 0f
        }
}
