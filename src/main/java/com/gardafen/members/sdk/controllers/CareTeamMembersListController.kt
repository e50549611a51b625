/*
 * Builds one provider row per list entry that carries a cell_data object, opens a profile detail
 * screen when a row is tapped, and removes a row on request. setDataRows turns recentDataArray
 * into tableRows, and each row keeps its whole JSON entry so a tap can pass it on as action data.
 * removeProfile deletes a row by index, reloads the table, and pops a screen once the reload
 * finishes.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.rows.ProviderTableRowData
import com.gardafen.members.sdk.utils.extensions.asJsonObjectList
import com.gardafen.members.sdk.views.rows.TableRow

class CareTeamMembersListController : ListViewController() {
    companion object {
        const val NAME = "CareTeamMembersListController"
        /**
         * Entries without this object are skipped, so there can be fewer rows than array entries.
         */
        private const val CELL_DATA_KEY = "cell_data"
        private const val TITLE_KEY = "title"
        private const val SUBTITLE_KEY = "subtitle"
        private const val PROFILE_IMAGE_KEY = "profile_image"
        private const val GRAY_SUBTITLE_KEY = "gray_subtitle"

        private const val SCREEN_ACTION_TYPE = "screen"
        private const val SCREEN_ACTION_VALUE = "CareTeamProfileDetailScreen"
    }

    override fun hasHeaderSeparator(): Boolean {
        return false
    }

    override fun setDataRows() {
        // With no data the existing rows are kept, because the return comes before the clear.
        if (recentDataArray == null) return
        tableRows.clear()
        val array = recentDataArray!!.asJsonObjectList()
        for (rowObject in array) {
            val cellData = rowObject.optJSONObject(CELL_DATA_KEY)
            if (cellData != null) {
                val rowData = ProviderTableRowData(
                    cellData.optString(TITLE_KEY),
                    cellData.optString(SUBTITLE_KEY),
                    rowObject,
                    this
                ).apply {
                    // The index is the row's position at insertion, not in the array: if entries 0
                    // and 2 have cell_data but entry 1 does not, they get indices 0 and 1.
                    rowIndex = tableRows.size
                    graySubtitle = cellData.optString(GRAY_SUBTITLE_KEY)
                    profileImage = cellData.optString(PROFILE_IMAGE_KEY)
                }

                tableRows.add(rowData)
            }
        }
    }

    override fun onListRowClicked(row: TableRow?) {
        super.onListRowClicked(row)
        val action = Action()
        action.type = SCREEN_ACTION_TYPE
        action.value = SCREEN_ACTION_VALUE
        // The detail screen gets the whole raw entry, not just cell_data, and gets null when the
        // row or its data is missing.
        action.data = row?.rowData?.rawData
        handleAction(action, null)
    }

    /**
     * rowIndex must be within tableRows or removeAt throws. The rows after it keep their stored
     * rowIndex and are not renumbered.
     */
    fun removeProfile(rowIndex: Int) {
        tableRows.removeAt(rowIndex)
        reloadTable {
            mainAct.navigationController.popScreen(true, false, screenData.name)
        }
    }
}
