/*
 * Builds an inbox row from a TDMessageV2, giving TableRowData the message title, its subtitle
 * wrapped in a SpannableStringBuilder, null, its raw data, true and the controller.
 */
package com.gardafen.members.sdk.data.rows

import android.text.SpannableStringBuilder

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.message.TDMessageV2

data class MessageInboxTableRowData(
    val tdMessageV2: TDMessageV2,
    val tintColor: String?,
    val controller: BaseViewController,
    val rowPosition: Int? = null
): TableRowData(tdMessageV2.title, SpannableStringBuilder(tdMessageV2.subtitle), null, tdMessageV2.rawData,
    true, controller)
