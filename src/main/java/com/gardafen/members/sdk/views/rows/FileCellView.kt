/*
 * Builds a plain file row that shows only the name label, in the regular font at regular body
 * size. Setup then follows the same order as the other rows: click listener, carrot handling, the
 * finalizing step, and finally storing the data as both the view tag and rowData.
 */
package com.gardafen.members.sdk.views.rows

import android.widget.LinearLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.ListViewController
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.rows.TableRowData
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.TDTextView

class FileCellView(
	context: MainActivity,
	tableRowData: TableRowData,
	listViewController: ListViewController,
	showMoreViewsContainer: LinearLayout?,
	counter: Int
) : TableRow(context) {

	init {
		rowView = TableRow.inflate(context, R.layout.gardafen_row_list_view_file, null)
		addView(rowView)

		findViewById<TDTextView>(R.id.common_row_name_label)!!.text = tableRowData.nameLabel

		TDFont.setFont(findViewById(R.id.common_row_name_label), TDFonts.regularFont().withRegularBodySize(context))

		setRowClickListener(listViewController, tableRowData, this)
		// The carrot step is driven by the row data, unlike the care-team row, which always tints
		// its chevron.
		handleCarrot(tableRowData)
		handleViewFinalizingTasks(listViewController, tableRowData, counter, showMoreViewsContainer)
		// The tag and rowData are set last and hold the same object.
		setTag(R.id.table_row_key, tableRowData)
		rowData = tableRowData
	}
}
