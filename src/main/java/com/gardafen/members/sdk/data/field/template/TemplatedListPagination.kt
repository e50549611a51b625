/*
 * Builds the pagination settings for a templated list from JSON: a page size plus the names of the
 * container, previous button, next button and page text elements.
 */
package com.gardafen.members.sdk.data.field.template

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class TemplatedListPagination(
    val perPage: Int,
    val containerName: String,
    val prevButtonName: String,
    val nextButtonName: String,
    val pageTextName: String
) {
    companion object Factory : JsonDeserializable<TemplatedListPagination> {
        /**
         * Uses strict getters, so a missing key or a non-numeric per_page throws JSONException
         * instead of falling back to a default. All five keys must be present.
         */
        override fun fromJson(rawData: JSONObject): TemplatedListPagination =
            with(rawData) {
                TemplatedListPagination(
                    perPage = getInt("per_page"),
                    containerName = getString("container_name"),
                    prevButtonName = getString("previous_button_name"),
                    nextButtonName = getString("next_button_name"),
                    pageTextName = getString("page_text_name")
                )
            }
    }
}
