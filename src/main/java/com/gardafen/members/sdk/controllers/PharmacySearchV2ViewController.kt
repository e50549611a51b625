/*
 * Runs a pharmacy search screen. The user picks a search mode from the "searchBy" drop-down, which
 * sets searchType and adjusts the field icons; each mode later builds its own request parameters.
 * A search starts from the form input handler, from the injected "pushMapScreen:" selector, or,
 * for the current-location mode, from the location callbacks once a fix arrives.
 * SearchPharmaciesTask posts the criteria and hidden fields to the search endpoint off the main
 * thread and keeps any pharmacies found. Back on the main thread it pushes the map screen with
 * them or shows an error or no-results alert, so a search before any selection does nothing.
 */
package com.gardafen.members.sdk.controllers

import android.location.Location
import android.os.AsyncTask
import android.util.Pair
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.children
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.findFieldBy
import com.gardafen.members.sdk.utils.ListViewAction
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.handlePreSelectedOption
import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.ClickActionListener
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.ui.NumberUtils
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class PharmacySearchV2ViewController : BaseViewController() {


    /**
     * Each mode's label is the drop-down text; the Factory turns a selected label back into a
     * mode, and dropDownItemSelected falls back to NO_SELECTION when nothing matches.
     */
    private enum class SearchType(
            override val string: String) :
            StringRepresentable {
        RECENT("Recent Pharmacies"),
        CURRENT_LOCATION("Current Location"),
        ZIPCODE("Zip Code"),
        CITY_STATE("City/State"),
        NO_SELECTION("");

        companion object Factory : EnumFactory<SearchType>(SearchType::class) {

        }
    }

    /**
     * Set in setupScreenWithData; stays null if the screen has no "searchBy" field or its view is
     * not a FormTextFieldContainer, and then selections never change searchType.
     */
    private var searchByContainer : FormTextFieldContainer? = null
    /**
     * Written by the background task only when the response holds a non-empty "Pharmacies" array,
     * and read by pushMapScreen; a later search that finds nothing leaves the earlier array here.
     */
    private var pharmaciesDataArray : JSONArray? = null
    /**
     * Captured from the city field just before a city search, so getSearchParamsByCity can build
     * the "Address" value from it.
     */
    private var selectedCity : String = ""
    /**
     * Read by the task on both threads, so changing the mode while a search runs changes how that
     * search's result is handled.
     */
    private var searchType = SearchType.NO_SELECTION

    /**
     * One search per instance: execute receives the parameter map, onPreExecute starts the button
     * spinners and onPostExecute stops them.
     */
    private inner class SearchPharmaciesTask : AsyncTask<HashMap<*, *>, Void, Pair<Boolean, *>>() {

        override fun onPreExecute() {
            super.onPreExecute()
            startLoading()
        }

        /**
         * Returns Pair(success, payload). The first element is true only when the call succeeded
         * and returned pharmacies. The second keeps the API's own result only when a zip-code call
         * failed, so onPostExecute can show its error; in every other case it is null.
         */
        override fun doInBackground(vararg p: HashMap<*, *>?): Pair<Boolean, *> {

            var response: Pair<Boolean, *> = Pair(false, null)
            Thread.currentThread().name = "td__SearchPharmaciesTask"

            // A current-location search with no fetched location makes no call and returns (false,
            // null), which onPostExecute shows as the no-pharmacies alert.
            if (searchType == SearchType.CURRENT_LOCATION &&
                    mainAct.locationHandler.lastFetchedLocation == null)
                return response

            val pharmSearchParam = HashMap<String, Any>()
            // The criteria are nested under "PharmacySearch"; hidden fields and the member id sit
            // beside them at the top level.
            pharmSearchParam.put("PharmacySearch", p[0] as Any)


            //add hidden fields to request too
            for (children in screenData.hiddenFields!!) {
                // A hidden field never replaces a key that is already present, so one named
                // "PharmacySearch" would be skipped.
                if (!pharmSearchParam.containsKey(children.name)) {
                    Logger.TDLogI(this, " addParamsFromBaseViewController: adding hidden field to params: ${children.name} : ${children.text}")
                    pharmSearchParam[children.name] = children.text
                }
            }

            // The member id is sent only while a user is logged in.
            if (ApiInstance.currentUser != null)
                pharmSearchParam.put("logged_in_member_id",
                        ApiInstance.currentUser.memberID)

            // A blocking call, which is why it runs here in doInBackground and not on the main
            // thread.
            response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,
                    "erx/pharmacy/search",
                    pharmSearchParam,
                    false)
            if (response.first!!) {
                val responseAsJson = response.second as JSONObject
                val pharmaciesDataArray = responseAsJson.optJSONArray("Pharmacies")

                // An absent or empty "Pharmacies" array is reported as (false, null), the
                // no-results case.
                if (pharmaciesDataArray == null || pharmaciesDataArray!!.length() == 0) {
                    response = Pair(false, null)
                }
                else {
                    //Got the array, just pass back true;
                    this@PharmacySearchV2ViewController.pharmaciesDataArray = pharmaciesDataArray
                    // The array itself is not returned; onPostExecute and pushMapScreen read it
                    // from the controller's field.
                    response = Pair(true, null)
                }
            }
            else if (searchType === SearchType.ZIPCODE) {
                //for a zip code search the API response is kept as it is,
                //so onPostExecute can show the error it carries
            }
            else response = Pair(false, null)

            return response
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        override fun onPostExecute(result: Pair<Boolean, *>) {
            super.onPostExecute(result)

            // Set after every finished search, whether or not pharmacies were found.
            didSearch = true
            var showNoPharmFoundError = false

            if (result.first!!) {
                // Only current-location, zip and city searches open the map; a success with RECENT
                // or NO_SELECTION, such as after the mode changed mid-search, just stops the
                // spinners.
                if (this@PharmacySearchV2ViewController.searchType !== SearchType.RECENT &&  this@PharmacySearchV2ViewController.searchType !== SearchType.NO_SELECTION)
                pushMapScreen()
            }
            else if (result.second is com.gardafen.members.sdk.api.Error) {
                val errToShow = (result.second as com.gardafen.members.sdk.api.Error).errorString
                mainAct.showError(errToShow)
            }
            //result is false, and second is null, assume that the search returned no results
            else {
                showNoPharmFoundError = true
            }
            // The spinners stop before the alert appears, for every outcome.
            stopLoading()

            if (showNoPharmFoundError) {

                // The alert's extra button closes the alert and then opens the manual-add flow
                // exactly as the footer button does.
                val addPharmButtonField = Field()
                addPharmButtonField.title = ApiInstance.activityHelper.getLocalizedString("Add pharmacy manually")
                addPharmButtonField.color = screenData.barColor
                addPharmButtonField.clickActionListener = ClickActionListener {
                    mainAct.dismissAlertView(true)
                    onFooterButtonTapped()
                }

                val addPharmButtonFieldArray = ArrayList<Field>()
                addPharmButtonFieldArray.add(addPharmButtonField)


                // "Search again" is the cancel title, and cancelling runs
                // onNoPharmFoundAlertCancelAction.
                mainAct.showAlertView(null, ApiInstance.activityHelper.getLocalizedString(
                        "No Pharmacies Found"),
                        ApiInstance.activityHelper.getLocalizedString(
                                "Please update pharmacy search criteria or " +
                                        "you can add a pharmacy manually, " +
                                        "but it may lead to processing delays of a few hours."),
                        ApiInstance.activityHelper.getLocalizedString("Search again"),
                        addPharmButtonFieldArray,
                        false,
                        {  onNoPharmFoundAlertCancelAction() }
                )


            }


        }
    }

    /**
     * Taken from the request's "state" parameter in onStart; stays empty when that parameter is
     * absent or not a String.
     */
    private var currentState: String = ""
    private var didSearch: Boolean = false





    /**
     * Conditional fields are filled before the base class builds the screen, so the prefilled
     * state shows in the built views.
     */
    override fun setupScreenWithData(screen: Screen?) {

        if (screen != null)
        augmentConditionalFields(screen)

        super.setupScreenWithData(screen)

        if (screen == null) return
        // Extract the relevant field into the searchBy field

        val container = (screen.fields + screen.footerFields).findFieldBy(true) {
            it.name == "searchBy"
        }?.view as? FormTextFieldContainer

        searchByContainer = container

        // Sends the same analytics event on every row impression callback, only when
        // activityHelper is present.
        rootScrollView.setTableRowImpressionsListener {
            if (ApiInstance.activityHelper != null)
                ApiInstance.activityHelper.trackEvent("Branded Pharmacy", "PharmacySearch", "cvs")
        }

    }

    /**
     * Hands the searchBy field to the shared handlePreSelectedOption helper. Any value and index
     * it reports go through dropDownItemSelected, so a preselected option takes the same path as a
     * user's choice. Called from onStart, after setupScreenWithData has set searchByContainer.
     */
    private fun handlePreSelectedOption() {
        searchByContainer?.let { searchBy ->
            handlePreSelectedOption(searchBy.field, searchBy) { value, index ->
                Logger.TDLogI(this, "Pre-selecting option: $value")
                dropDownItemSelected(searchBy, value, index)
            }
        }
    }

    /**
     * Copies the request's "state" parameter, as its toString text, into every conditional field
     * named "state", so that field starts with the state the screen was opened with.
     */
    private fun augmentConditionalFields(data: Screen) {
        for (conditional in data.conditionals) {

            for (field in conditional.fields) {
                if (field.name == "state" &&
                        urlRequest.params.containsKey("state")) {
                    field.text = urlRequest.params["state"].toString()

                }
            }
        }
    }

    override fun dropDownItemSelected(c: FormTextFieldContainer, sel: String, position: Int) {
        super.dropDownItemSelected(c, sel, position)

        // Only the searchBy drop-down changes the mode; other drop-downs get just the base
        // handling.
        if (searchByContainer != null && c == searchByContainer) {
            // A null value, or text that matches no label, becomes NO_SELECTION.
            searchType = SearchType.Factory.fromStringOrElse(c.fieldValue ?: "") {
                SearchType.NO_SELECTION
            }

            // While a navigation animation runs, the mode is still recorded but the icon updates
            // are skipped.
            if (navigationController.isAnimating) return
            when (searchType) {
                SearchType.CURRENT_LOCATION -> onCurrentLocationSelected(c)
                SearchType.ZIPCODE -> onZipCodeSelected(c)
                SearchType.CITY_STATE -> onCitySelected(c)
                SearchType.RECENT -> resetRecent()
                SearchType.NO_SELECTION -> resetResults(c)
            }
        }
    }

    /**
     * Shows a location icon on the searchBy field and a radius icon on the current-location radius
     * field, each given 10 dp and -4 dp converted to pixels.
     */
    private fun onCurrentLocationSelected(c: FormTextFieldContainer?) {

        c?.let {
            c.setLeftIconDrawable(R.drawable.icn_location_1,
                    NumberUtils.dpToPx(10),
                    -NumberUtils.dpToPx(4))
        }

        // The name match here is exact and case-sensitive, unlike getSearchRadius, which compares
        // lowercased names.
        val radius = (screenData.fields + screenData.footerFields).findFieldBy(true) {
            it.name == "currentLocation.radius"
        }?.view as? FormTextFieldContainer
        radius?.setLeftIconDrawable(R.drawable.icn_radius,
                NumberUtils.dpToPx(10),
                -NumberUtils.dpToPx(4))
    }

    /**
     * Hides the searchBy icon and marks the zip-code radius field with the radius icon.
     */
    private fun onZipCodeSelected(c: FormTextFieldContainer) {
        c.leftIcon?.visibility = View.GONE

        val radius = (screenData.fields + screenData.footerFields).findFieldBy(true) {
            it.name == "zipcode.radius"
        }?.view as? FormTextFieldContainer

        radius?.setLeftIconDrawable(R.drawable.icn_radius,
                NumberUtils.dpToPx(10),
                -NumberUtils.dpToPx(4))
    }

    /**
     * Hides the searchBy icon and marks the city radius field with the radius icon.
     */
    private fun onCitySelected(c: FormTextFieldContainer) {
        c.leftIcon?.visibility = View.GONE

        val radius = (screenData.fields + screenData.footerFields).findFieldBy(true) {
            it.name == "city.radius"
        }?.view as? FormTextFieldContainer

        radius?.setLeftIconDrawable(R.drawable.icn_radius,
                NumberUtils.dpToPx(10),
                -NumberUtils.dpToPx(4))
    }

    private fun resetResults(c: FormTextFieldContainer) {
        c.leftIcon?.visibility = View.GONE
    }

    private fun resetRecent() {

    }

    /**
     * After the base handling, any input event runs a search in zip or city mode; other modes wait
     * for the selector or location callbacks. Always reports the input as handled.
     */
    override fun handleInput(formTextFieldContainer: FormTextFieldContainer): Boolean {
        super.handleInput(formTextFieldContainer)

        when (searchType) {
            SearchType.ZIPCODE -> {
                searchByZipCode()
            }
            SearchType.CITY_STATE -> {
                searchByCity()
            }
            else -> {
            }
        }
        return true
    }

    // HANDLERS AND OPERATIONS
    private fun searchByZipCode() {

        //pre check the fields
        if (validateFieldCompletion(null) != null)
            return
        // The completion check runs first, so an incomplete form never reaches the network error.
        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError()
            return
        }

        // The parameters are built here on the main thread, before the task starts.
        SearchPharmaciesTask().execute(getSearchParamsByZip());
    }

    private fun searchByCity() {

        //pre check the fields
        if (validateFieldCompletion(null) != null)
            return
        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError()
            return
        }
        // Does nothing if the "city" field is missing or not a text container.
        val cityField = fields["city"] as? FormTextFieldContainer
        cityField?.let {

            // An empty city ends the search silently.
            if (cityField.text.length == 0) return
            else {
                val cityName = cityField.text
                // A digit anywhere rejects the city: "Springfield 2" is refused, while "Saint
                // Paul" passes.
                val match = Regex(".*\\d+.*").matches(cityName)
                if (match) {


                    // With TalkBack on, the message is wrapped in the "1 of 1: %s" format before
                    // being shown.
                    val counterMsg = if (ApiInstance.isTalkbackEnabled())
                        ApiInstance.activityHelper.getLocalizedString("1 of 1: %s",
                                ApiInstance.activityHelper.getLocalizedString("City field can not accept numbers. Please spell out all words."))
                    else
                        ApiInstance.activityHelper.getLocalizedString("City field can not accept numbers. Please spell out all words.")

                    mainAct.showError(counterMsg)
                }
                else {
                    // Updated only for a city that passed the check, right before
                    // getSearchParamsByCity reads it.
                    selectedCity = cityField.text

                    SearchPharmaciesTask().execute(getSearchParamsByCity())
                }
            }
        }

    }

    // LIFECYCLE EVENTS
    override fun onStart(activityType: ScreenActivityType,
                         metaData: HashMap<ScreenTransitionDataKey, Any?>?) {
        // The state is read after the base onStart and before the preselected option is applied.
        super.onStart(activityType, metaData)

        if (urlRequest.params["state"] is String)
            currentState = urlRequest.params["state"] as String

        handlePreSelectedOption()
    }

    // get Search Radius from a Field element
    private fun getSearchRadius(type: SearchType): Int {
        val fieldName = when (type) {
            // Lowercase here because names are lowercased before comparing, so a field named
            // "currentLocation.radius" matches.
            SearchType.CURRENT_LOCATION -> "currentlocation.radius"
            SearchType.ZIPCODE -> "zipcode.radius"
            SearchType.CITY_STATE -> "city.radius"
            else -> ""
        }
        //default value, also used when the last matching radius can't be parsed
        var radius = 5
        for (child in screenData.fields!!) {
            if (child.name.toLowerCase(Locale.getDefault()) == fieldName) {

                val fieldTextContainer = child.view as? FormTextFieldContainer
                fieldTextContainer?.let {
                    val parsedRadius = (fieldTextContainer.fieldValue ?: "").toLowerCase(Locale.getDefault()).replace(" miles", "").toLowerCase(Locale.getDefault())
                            .replace(" meters", "").toIntOrNull()
                    if (parsedRadius != null) {
                        radius = parsedRadius
                    }
                    else {
                        Logger.TDLogE(this, " Search radius format exception")
                        radius = 5
                    }
                }
            }
        }

        return radius
    }

    //==============================================================================================
    // SEARCH PARAMETERS
    //==============================================================================================

    private fun getSearchParamsByCity(): HashMap<String, String> {
        val searchPharmParams = HashMap<String, String>()
        // All three parameter builders send "ForConsult" as true and ask for 100 results.
        searchPharmParams["ForConsult"] = "true"

        //if the screen delegate is not null, the user state or city is updated by the screen
        //get the value from fields
        var state: String? = currentState
        // With a delegate, the state comes from the "state" field; if that field is missing or not
        // a text container, currentState is kept.
        if (screenData.delegate != null) {
            val stateCont = fields["state"]
            if (stateCont is FormTextFieldContainer) {
                state = stateCont.fieldValue
            }
        }


        //concatenate the selected city and state to make an address param
        val addressParam = selectedCity + "," + state
        searchPharmParams["Address"] = addressParam
        searchPharmParams["SearchRadius"] = "" + getSearchRadius(SearchType.CITY_STATE)
        searchPharmParams["Results"] = "100"
        return searchPharmParams
    }

    /**
     * Returns null when the location handler has no fetched location yet.
     */
    private fun getSearchParamsByLocation(): HashMap<String, String>? {

        val location = mainAct.locationHandler.getLastFetchedLocation()
        Logger.TDLogI(this, " getSearchParamsByLocation: $location")
        if (location == null) return null

        val searchPharmParams = HashMap<String, String>()
        searchPharmParams["ForConsult"] = "true"
        // "Address" carries only the state; the coordinates go as decimal strings under their own
        // "Address|" keys.
        searchPharmParams["Address"] = currentState
        searchPharmParams["Address|Latitude"] = location!!.latitude.toString()
        searchPharmParams["Address|Longitude"] = location!!.longitude.toString()
        searchPharmParams["SearchRadius"] = "" + getSearchRadius(SearchType.CURRENT_LOCATION)
        searchPharmParams["Results"] = "100"
        return searchPharmParams
    }

    private fun getSearchParamsByZip(): HashMap<String, String> {
        val searchPharmParams = HashMap<String, String>()
        searchPharmParams["ForConsult"] = "true"
        //if the screen delegate is not null, the user state or city is updated by the screen
        //so no need to update it here
        if (screenData.delegate == null)
            searchPharmParams["Address"] = "," + currentState
        val zipCodeField = fields["zipCode"]
        var zip: String?
        if (zipCodeField is FormTextFieldContainer) {
            // Hyphens are removed, so "12345-6789" becomes "123456789"; when the field is missing,
            // an empty zip is sent.
            zip = zipCodeField.fieldValue!!.replace("-", "")
        }
        else
            zip = null
        searchPharmParams["Address|ZipCode"] = zip ?: ""
        searchPharmParams["SearchRadius"] = "" + getSearchRadius(SearchType.ZIPCODE)
        searchPharmParams["Results"] = "100"
        return searchPharmParams
    }

    //==============================================================================================
    // BASE VIEW CONTROLLER
    //
    //==============================================================================================

    override fun actionSuccessCompletion(response: URLResponse) {

        // When the delegate is a ListViewAction and the response carries no screens, the JSON goes
        // to that delegate and the modal is hidden before the base completion runs.
        val screenDelegate = screenData.delegate

        if (screenDelegate != null && screenDelegate is ListViewAction && response.responseScreens.size == 0) {

            //hand the response json to the list view delegate,
            //then dismiss this modal screen

            screenDelegate.reloadWithData(response.responseJSON)

            mainAct.navigationController.hideModalScreen(true)
        }
        super.actionSuccessCompletion(response)
    }

    override fun locationAlertMessage(): String {
        return ApiInstance.activityHelper.getLocalizedString("Allowing location services will make it easier to find your local pharmacy.")
    }

    //==============================================================================================
    // INJECTED SELECTOR METHODS
    //
    //==============================================================================================

    override fun invokeSelector(name: String) {
        // The selector starts a search instead of pushing at once; the map is pushed in
        // onPostExecute only after pharmacies are found.
        if (name == "pushMapScreen:") {
            doSearch()
        }
        else {
            super.invokeSelector(name)
        }
    }

    private fun doSearch() {
        Logger.TDLogI(this, " doSearch(): $searchType")
        when (searchType) {
            SearchType.CURRENT_LOCATION -> {
                // Location mode hands off to the location handler, which is given a lambda that
                // stops the spinners; the search itself starts later in onLocationReceived.
                mainAct.locationHandler.performLocationChecks({ stopLoading() }, this)
            }
            SearchType.ZIPCODE -> {
                searchByZipCode()
            }
            SearchType.CITY_STATE -> {
                searchByCity()
            }
            else -> {
            }
        }
    }

    //==============================================================================================
    // LOCATION RELATED CALLBACKS
    //
    //==============================================================================================

    override fun onLocationReceived(location: Location) {
        // The received location is only logged; the parameters come from the handler's last
        // fetched location.
        super.onLocationReceived(location)
        Logger.TDLogI(this, " onLocationReceived: $location")
        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError()
            return
        }
        SearchPharmaciesTask().execute(getSearchParamsByLocation());
    }

    override fun onLocationPermissionGranted() {

        Logger.TDLogI(this, " onLocationPermissionGranted()")
        // Asks the handler for the last location, with this controller as receiver; the two
        // lambdas stop and start the spinners.
        mainAct.locationHandler.getLastLocation(
                this,
                { stopLoading() },
                { startLoading() }, null)
    }

    /**
     * Denial stops the spinners and starts no search.
     */
    override fun onLocationPermissionDenied() {
        super.onLocationPermissionDenied()

        Logger.TDLogI(this, " step4 location permissions DENIED")
        stopLoading()
    }

    //==============================================================================================
    //  HELPER METHODS FOR THIS CONTROLLER
    //
    //==============================================================================================

    private fun startLoading() {
        // Only direct children of screenItemsContainer that are CallToActionButtons get a spinner.
        screenItemsContainer.children
                .filter{it is CallToActionButton}
                .map { it as CallToActionButton }
                .forEach { c ->
                    c.startActivityIndicatorView()
                }
    }

    private fun stopLoading() {
        screenItemsContainer.children
                .filter{it is CallToActionButton}
                .map { it as CallToActionButton }
                .forEach { c ->
                    c.stopActivityIndicatorView()
                }
    }

    /**
     * Shares this screen's request, response and delegate with the map screen and puts the stored
     * pharmacy array under "pharmacy_list_data" in its data map. If the loaded screen is not a
     * PharmacyMapTemplatedViewController, nothing is pushed.
     */
    private fun pushMapScreen() {

        val viewController = Screen.loadScreenByName(activity, "PharmacyMapTemplatedScreen")
        if (viewController is PharmacyMapTemplatedViewController) {
            viewController.urlRequest = urlRequest
            viewController.urlResponse = urlResponse

            (viewController.screenData.data as MutableMap<String, Any?>)["pharmacy_list_data"] = pharmaciesDataArray
            viewController.screenData.delegate = screenData.delegate

            navigationController.pushViewController(viewController, true)
        }
    }

    /**
     * Cancel and Dismiss handler for No pharmacies found error
     *
     * moves accessibility focus back to the header
     *
     */
    private fun onNoPharmFoundAlertCancelAction() {
        // Returns accessibility focus to the header, but only with TalkBack on and outside
        // automated testing.
        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            activity.clearLastFocusedView()
            header?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    /**
     * Also reached from the no-results alert's button. With a ListViewAction delegate it opens
     * "PharmacyNewManual" and passes the delegate on. Otherwise it opens "PharmacyAddManually"
     * without one.
     */
    fun onFooterButtonTapped() {
        val taskCompletion = screenData.delegate != null && screenData.delegate is ListViewAction

        val screenName = if (taskCompletion) "PharmacyNewManual" else "PharmacyAddManually"
        var viewController: BaseViewController? = Screen.loadScreenByName(activity, screenName)

        if (taskCompletion) {
            // If the loaded screen is not a NewPharmacyViewController, the cast gives null and
            // nothing is pushed.
            viewController = viewController as? NewPharmacyViewController
            viewController?.let {
                it.screenData.delegate = screenData.delegate
            }

        }
        viewController?.let {
            navigationController.pushViewController(it, true)

        }

    }

    companion object {
        const val NAME = "PharmacySearchV2ViewController"
    }
}
