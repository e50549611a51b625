/*
 * Tracks whether screens changed between their first visit and a later check, and when they did,
 * runs the action the current screen defines. saveOriginalFieldValues takes a one-time snapshot of
 * a screen's field values, keyed by screen name. handleScreenChangesAction first records the
 * current screen's latest values, then reads the monitored screen names from the current screen's
 * data and compares each screen's two snapshots. handleScreenClearAction removes both snapshots
 * for the listed screens, so the next saveOriginalFieldValues call for them captures a fresh
 * baseline. Both maps are plain mutable maps with no locking, shared by every method.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Screen
import org.json.JSONArray
import org.json.JSONObject

internal class ScreenChangesMonitoringManager {

    /** Collection of screen fields original values accessible by key => screen name */
    private val originalFieldValues: MutableMap<String, Map<String, Any?>> = mutableMapOf()

    /** Collection of screen fields final values accessible by key => screen name */
    private val latestFieldValues: MutableMap<String, Map<String, Any?>> = mutableMapOf()

    /**
     * Method for saving the original field values of a given screen.
     *
     * @param controller The screen ViewController.
     */
    fun saveOriginalFieldValues(controller: BaseViewController) {
        // The screen name is the only key, so two screens with the same name share one baseline.
        val screenName = controller.screen.name
        // Store the original screen field values. Subsequent calls for the same
        // screen should be ignored.
        if (originalFieldValues.containsKey(screenName).not()) {
            // First call wins: if screen "A" is saved, edited and saved again, the map still holds
            // the first values until handleScreenClearAction removes them.
            val currentScreenFieldValues = controller.fieldValues
            originalFieldValues[screenName] = currentScreenFieldValues
        }
    }

    /**
     * Method for saving the latest field values.
     *
     * @param controller The screen ViewController.
     */
    private fun saveLatestFieldValues(controller: BaseViewController) {
        // Only screens that already have a baseline get a latest snapshot, so unmonitored screens
        // never fill latestFieldValues.
        val screenName = controller.screen.name
        // Store the final screen field values if the original
        // field values were stored before.
        if (originalFieldValues.containsKey(screenName)) {
            val currentFieldValues = controller.fieldValues
            latestFieldValues[screenName] = currentFieldValues
        }
    }

    /**
     * If any of the monitored screens has changed and the screen definition contains a valid action under
     * [SCREENS_CHANGES_ACTION_KEY], handles that action and returns `true`. Otherwise returns `false`.
     *
     * @param controller The screen ViewController, holding the current field values and screen definition.
     *
     * @return `true` if the action was parsed and handled, `false` otherwise.
     */
    fun handleScreenChangesAction(controller: BaseViewController): Boolean {
        // Store the final screen field values.
        saveLatestFieldValues(controller)

        // Latest values are saved before the comparison, so the current screen's own edits are
        // included when it is one of the monitored screens.
        val currentScreen = controller.screen
        val screenNames = getScreensToMonitoring(currentScreen)
        // A null list means the current screen has no monitored-screens entry, and the method
        // returns false without reading the action.
        if (screenNames != null && hasAnyScreenChanged(screenNames)) {
            // The action entry must deserialize to a JSONObject; anything else yields null and
            // leads to false.
            val jsonObject = Misc.screenDataObject(currentScreen, SCREENS_CHANGES_ACTION_KEY)
                .deserializeOrCastOrNull<JSONObject, JSONObject>()

            // Returns true only when parseAction gives a non-null action, and only after
            // handleAction has been called with it.
            jsonObject?.let { ScreenParser.parseAction(it) }?.also {
                controller.handleAction(it, null)
                return true
            }
        }
        return false
    }

    /**
     * Clear [originalFieldValues] and [latestFieldValues] for screens listed under
     * [SCREENS_TO_MONITOR_CHANGES_KEY] in the screen data.
     *
     * @param controller The screen ViewController.
     */
    fun handleScreenClearAction(controller: BaseViewController) {
        // Reads the names from controller.screenData, not from controller.screen as
        // handleScreenChangesAction does.
        val screenData = controller.screenData
        val screenNames = getScreensToMonitoring(screenData)
        screenNames?.let { clearFieldChangesData(it) }
    }


    /**
     * Check if any of the screens listed under [SCREENS_TO_MONITOR_CHANGES_KEY] has changed.
     *
     * Compares [originalFieldValues] and [latestFieldValues] values.
     *
     * @param screenNames The names of the monitored screens.
     * @return `true` if any of the screen value has changed, `false` otherwise.
     */
    private fun hasAnyScreenChanged(screenNames: List<String>): Boolean {
        // Map equality compares every entry, so any added, removed or different field value counts
        // as a change. A screen with neither snapshot compares null to null and is unchanged. A
        // screen with a baseline but no latest snapshot compares a map to null and counts as
        // changed.
        return screenNames.any { name ->
            originalFieldValues[name] != latestFieldValues[name]
        }
    }

    /**
     * Clear [originalFieldValues] and [latestFieldValues] for the given screens.
     *
     * @param screenNames The names of the monitored screens.
     */
    private fun clearFieldChangesData(screenNames: List<String>) {
        // Names with no stored data are ignored, because remove on a missing key does nothing.
        screenNames.forEach { name ->
            originalFieldValues.remove(name)
            latestFieldValues.remove(name)
        }
    }

    /**
     * Returns the names of the screens listed under [SCREENS_TO_MONITOR_CHANGES_KEY] in the given [Screen] data.
     *
     * @param screenData The [Screen] from where trying to retrieve the monitored screen names.
     * @return The list of monitored screen names if given, `null` otherwise.
     */
    private fun getScreensToMonitoring(screenData: Screen): List<String>? {
        // Returns null when the entry is missing or is not a JSON array. Entries that are not
        // strings are dropped, so ["A", 3, "B"] becomes ["A", "B"].
        val jsonArray = Misc.screenDataObject(screenData, SCREENS_TO_MONITOR_CHANGES_KEY)
            .deserializeOrCastOrNull<JSONObject, JSONArray>()

        // Convert the returned JSONArray to List, skipping non-string entries
        return jsonArray?.let { array ->
            (0 until array.length()).mapNotNull { array.opt(it) as? String }
        }
    }

    companion object {
        /**
         * Screen data key that holds the array of screen names to compare.
         */
        private const val SCREENS_TO_MONITOR_CHANGES_KEY = "screens_to_monitor_changes"
        /**
         * Screen data key that holds the action JSON run when a monitored screen changed.
         */
        private const val SCREENS_CHANGES_ACTION_KEY = "screens_changes_action"
    }
}
