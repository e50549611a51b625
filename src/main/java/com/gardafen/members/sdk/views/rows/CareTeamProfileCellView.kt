/*
 * Builds one care-team list row from a ProviderTableRowData by inflating its layout and filling an
 * avatar, a bold title, a subtitle and a gray subtitle. The avatar shows either the loaded profile
 * image or the name's initials, and the view not in use is set to GONE. After the text is set, the
 * row gets its click listener and the inherited finalizing step. Only then is the data stored as
 * both the view tag and rowData, so both point to the same object.
 */
package com.gardafen.members.sdk.views.rows

import android.os.Build
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.ListViewController
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.rows.ProviderTableRowData
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.getInitials
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import com.gardafen.members.sdk.views.TDTextView

class CareTeamProfileCellView(
	context: MainActivity,
	providerTableRowData: ProviderTableRowData,
	listViewController: ListViewController,
	showMoreViewsContainer: LinearLayout?,
	counter: Int
) : TableRow(context) {

	init {
		rowView = TableRow.inflate(context, R.layout.gardafen_row_list_view_care_team_profile, null)
		addView(rowView)

		val profileImage = providerTableRowData.profileImage
		// A null, empty or whitespace-only URL counts as no image, so the initials branch runs and
		// the image view is hidden instead.
		if (!profileImage.isNullOrBlank()) {
			ImageLoader.loadImage(context, profileImage, findViewById(R.id.avatarImageView), null, false, true)
			findViewById<TDTextView>(R.id.avatarTdTextView)!!.visibility = GONE
		} else {
			// Initials come from nameLabel, the same string used for the title below.
			findViewById<TDTextView>(R.id.avatarTdTextView)!!.text = providerTableRowData.nameLabel.getInitials()
			TDFont.setFont(findViewById(R.id.avatarTdTextView), TDFonts.regularFont().withHeaderSize(context))
			findViewById<ImageView>(R.id.avatarImageView)!!.visibility = GONE
		}

		findViewById<TDTextView>(R.id.titleTdTextView)!!.text = providerTableRowData.nameLabel
		TDFont.setFont(findViewById(R.id.titleTdTextView), TDFonts.boldFont().withMediumBodySize(context))

		findViewById<TDTextView>(R.id.subtitleTdTextView)!!.text = providerTableRowData.subLabel
		TDFont.setFont(findViewById(R.id.subtitleTdTextView), TDFonts.regularFont())

		findViewById<TDTextView>(R.id.graySubtitleTdTextView)!!.text = providerTableRowData.graySubtitle
		TDFont.setFont(findViewById(R.id.graySubtitleTdTextView), TDFonts.regularFont())

		val carrotImageView = findViewById<ImageView>(R.id.carrotImageView)!!
		// The chevron is tinted here, not through handleCarrot, so it shows on every care-team
		// row.
		carrotImageView.setColorFilter(ContextCompat.getColor(context, R.color.grayColor))

		// The flag is written into the shared data object before handleViewFinalizingTasks
		// receives it, so that call already sees it as true.
		providerTableRowData.hideBottomDivider = true

		setRowClickListener(listViewController, providerTableRowData, this)
		handleViewFinalizingTasks(listViewController, providerTableRowData, counter, showMoreViewsContainer)
		setTag(R.id.table_row_key, providerTableRowData)
		rowData = providerTableRowData

		// defaultFocusHighlightEnabled exists only from API 26 (O), so older devices skip this
		// step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			defaultFocusHighlightEnabled = false
		}
	}

}
