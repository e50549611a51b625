/*
 * Describes a stacked bar graph read from JSON: an optional label, a column count, grid and
 * column-name flags, and its columns. Factory.fromJson reads each field with org.json opt
 * accessors and passes nested objects to the StackedBarGraphLabel and StackedBarGraphEntryColumn
 * factories.
 */
package com.gardafen.members.sdk.data.stackedbargraph

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class StackedBarGraphData(
    val label: StackedBarGraphLabel? = null,
    val numberOfColumns: Int? = null,
    val showGrid: Boolean? = null,
    val showColumnName: Boolean? = null,
    val columns: List<StackedBarGraphEntryColumn>? = null,

) {

    /**
     * Gives one (name, ariaLabel) pair per column, in column order, and is null when columns is
     * null.
     */
    val defaultXAxisLabels: List<Pair<String, String>>? = columns?.map {
        Pair(it.name, it.ariaLabel)
    }

    companion object Factory : JsonDeserializable<StackedBarGraphData> {

        private const val LABEL = "label"
        private const val NUMBER_OF_COLUMNS = "number_of_columns"
        private const val SHOW_GRID = "show_grid"
        private const val SHOW_COLUMN_NAME = "show_column_name"
        private const val COLUMNS = "columns"

        override fun fromJson(
            rawData: JSONObject
        ): StackedBarGraphData {
            val label = rawData.optJSONObject(
                LABEL,
            )?.let {
                StackedBarGraphLabel.fromJson(
                    rawData = it,
                )
            }
            // optInt and optBoolean return 0 and false for absent keys, so fromJson never leaves
            // these three fields null.
            val numberOfColumns = rawData.optInt(
                NUMBER_OF_COLUMNS,
            )
            val showGrid = rawData.optBoolean(
                SHOW_GRID,
            )
            val showColumnName = rawData.optBoolean(
                SHOW_COLUMN_NAME,
            )
            // Columns arrive as a JSON object keyed by arbitrary names. Values that aren't objects
            // are dropped, and the list follows the object's key iteration order.
            val entries = rawData.optJSONObject(
                COLUMNS,
            )?.let {
                it.keys()
                    .asSequence()
                    .mapNotNull { key->
                        it.optJSONObject(
                            key
                        )?.let(
                            StackedBarGraphEntryColumn.Factory::fromJson
                        )
                    }
                    .toList()
            }
            return StackedBarGraphData(
                label = label,
                numberOfColumns = numberOfColumns,
                showGrid = showGrid,
                showColumnName = showColumnName,
                columns = entries,
            )
        }

    }

}
