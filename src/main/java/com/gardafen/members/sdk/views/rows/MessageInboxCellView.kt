package com.gardafen.members.sdk.views.rows

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.ListViewController
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.rows.MessageInboxTableRowData
import com.gardafen.members.sdk.data.rows.TableRowData
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.imageloader.OnFailListener
import com.gardafen.members.sdk.views.TableRowSeparator
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.members.sdk.views.WebImageView

/**
* When the row's TDMessageV2 is empty, shows no messages in inbox - inflates R.layout.gardafen_row_list_view_message_inbox_empty
* else, inflates R.layout.gardafen_row_list_view_message_inbox
*/
class MessageInboxCellView(
	context: MainActivity,
	val tableRowData: MessageInboxTableRowData,
	listViewController: ListViewController,
	showMoreViewsContainer: LinearLayout?,
	counter: Int
) : MessageCenterInboxCellView(context, tableRowData, listViewController, showMoreViewsContainer, counter, tableRowData.tdMessageV2.isEmpty) {

	override fun initView() {
		val inflater = mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		// noMessages comes from the constructor, set when tdMessageV2 is empty, and picks the
		// empty-inbox layout over the message layout.
		rowView = if (noMessages) {
			inflater.inflate(R.layout.gardafen_row_list_view_message_inbox_empty, null)
		} else {
			inflater.inflate(R.layout.gardafen_row_list_view_message_inbox, null)
		}
		addView(rowView)
	}

	override fun performSetup() {
		handleNameLabel(rowData)
		handleSublabel(rowData)
		handleRightLabel(rowData)

		// An empty inbox gets no click listener, avatar, unread dot, background or ellipsizing; it
		// shows only its labels.
		if (!noMessages) {
			setRowClickListener(listViewController, rowData, this)
			(rowData as? MessageInboxTableRowData)?.let {
				handleAvatarImage(it)
				handleUnreadMarker(it)
			}
			handleBackgroundColor(listViewController, rowData, counter)
			handleEllipsize(rowData)
		}

		handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer)

		// Runs after the finalizing tasks, so the separator it resizes is already in the
		// container.
		configureBottomDivider(listViewController)
	}

	override fun handleViewFinalizingTasks(listViewController: ListViewController?, rowData: TableRowData?, counter: Int, showMoreViewsContainer: LinearLayout?) {
		// The cast assumes this row always carries MessageInboxTableRowData; with a row position,
		// the overload taking an explicit position is used instead.
		val rowPosition = (rowData as MessageInboxTableRowData).rowPosition
		if (rowPosition == null) {
			super.handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer)
		} else {
			super.handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer, rowPosition, true)
		}
	}

	override fun handleNameLabel(rowData: TableRowData?): TextView {
		val nameLabel = super.handleNameLabel(rowData)

		//No messages in inbox UI
		if (noMessages) {
			// The empty-inbox label is sized to wrap its text rather than keep the layout's fixed
			// size.
			nameLabel.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
			nameLabel.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
			TDFont.setFont(nameLabel, TDFonts.boldFont().withHeaderSize(context))
		}
		else { //Messages in inbox UI
			TDFont.setFont(nameLabel, TDFonts.boldFont().fontWithSize(context, R.dimen.tdfont_message_list_text))
		}

		return nameLabel
	}

	override fun handleSublabel(rowData: TableRowData) {
		super.handleSublabel(rowData)

		//No messages in inbox UI
		if (noMessages) {
			// The subtitle is set and made visible explicitly here, so it shows in the empty state
			// whatever the base handling did to it.
			subLabelTextView.text = rowData.subLabel
			subLabelTextView.visibility = View.VISIBLE
			TDFont.setFont(subLabelTextView, TDFonts.regularFont().fontWithSize(context, R.dimen.tdfont_header_size_3x))
		}
		else { //Messages in inbox UI
			TDFont.setFont(nameLabel, TDFonts.boldFont().fontWithSize(context, R.dimen.tdfont_message_list_text))
		}
	}

	private fun configureBottomDivider(listViewController: ListViewController?) {
		//without a row position, the separator before the last child is used
		val rowPosition = (rowData as MessageInboxTableRowData).rowPosition

		//Resize the separator following this row to the general separator height
		val container = listViewController?.screenItemsContainer
		// Without a row position, the divider is taken to be the second-to-last child of the
		// container; with one, it is the child right after the row's position.
		val child = container?.getChildAt(rowPosition?.plus(1) ?: (container.childCount - 2))
		// Returns when there is no container, the index is out of range, or the child is some
		// other view, so only a real separator gets resized.
		if (child !is TableRowSeparator) {
			return
		}

		val height = context.resources.getDimensionPixelSize(R.dimen.gardafen_general_separator)
		val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
		child.layoutParams = params
	}

	private fun handleAvatarImage(tableRowData: MessageInboxTableRowData) {

		val avatarImage: WebImageView = findViewById(R.id.common_row_chat_image)!!
		val avatarInitials: TdAvatarInitials = findViewById(R.id.common_row_chat_image_initials)!!

		// The image is made INVISIBLE rather than GONE, so it keeps its space and the initials can
		// take its place without shifting the row's layout.
		val showInitials = {
			avatarImage.visibility = INVISIBLE
			avatarInitials.visibility = View.VISIBLE

			val tdMessageV2 = tableRowData.tdMessageV2
			avatarInitials.setInitials(tdMessageV2.providerName,
				tdMessageV2.avatarColor,
				tdMessageV2.avatarTextColor)

			TDFont.setFont(avatarInitials, TDFonts.regularFont().fontWithSize(context, R.dimen.tdfont_message_list_initials))
		}

		val avatarUrl = tableRowData.tdMessageV2.avatarUrl
		when {
			// A literal "null" string is treated the same as a blank URL, and a failed load falls
			// back to the initials, so the avatar slot is never left empty.
			avatarUrl.isNotBlank() && avatarUrl != "null" -> avatarImage.loadImageWithUrl(avatarUrl, object : OnFailListener {
				override fun onFailure() {
					showInitials()
				}
			}, false)

			else -> showInitials()
		}
	}

	private fun handleUnreadMarker(tableRowData: MessageInboxTableRowData) {
		val newMessageDot = findViewById<View>(R.id.common_row_thumbnail) as ImageView

		newMessageDot.setImageResource(R.drawable.icn_newmsg_dot_dashboard)
		// Viewed messages hide the dot with INVISIBLE, keeping the row's spacing the same as for
		// unread messages.
		if (tableRowData.tdMessageV2.viewed) {
			newMessageDot.visibility = INVISIBLE
		} else {
			// Unread dots take the row's tint color.
			newMessageDot.setColorFilter(ColorUtils.colorForColorString(context, tableRowData.tintColor))
			newMessageDot.visibility = VISIBLE
		}
	}
}
