/*
 * Shows the files listed under screen_data.files as file rows. getListData supplies the array and
 * setDataRows turns each entry into a Base64File row. The list title is the screen's own title
 * only on the FilesList screen.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.data.Base64File
import com.gardafen.members.sdk.data.rows.FileTableRowData
import org.json.JSONArray
import org.json.JSONObject

class FilesListViewController : ListViewController() {
    companion object {
        const val NAME = "FilesListViewController"
        private const val KEY_FILES = "files"
        private const val SCREEN_ID = "FilesList"
    }

    override fun getListData(): JSONArray? {
        // Null when screen_data is missing, is not a JSONObject, or has no files array.
        return (screenData.data["screen_data"] as? JSONObject)?.optJSONArray(KEY_FILES)
    }

    override fun listTitle(isEmpty: Boolean): String {
        return if (screenData.name == SCREEN_ID) {
            screenData.title
        } else {
            super.listTitle(isEmpty)
        }
    }

    override fun setDataRows() {
        // Rows are cleared before the null check, so a missing array leaves an empty list.
        tableRows.clear()
        if (recentDataArray == null) {
            return
        }
        (0 until recentDataArray!!.length()).forEach { index ->
            val jsonObject = recentDataArray?.getJSONObject(index)
            jsonObject?.let {
                // Entries the deserializer returns null for are skipped.
                val file = Base64File.JsonDeserializer.fromJson(it)
                file?.let { file ->
                    tableRows.add(FileTableRowData(file, this))
                }
            }
        }
    }
}
