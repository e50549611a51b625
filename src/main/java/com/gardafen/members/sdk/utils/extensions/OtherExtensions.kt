/*
 * Independent helpers sharing no state: status checks, icon and margin setup, byte-count text,
 * range containment, color sentinel filtering, attachment lookup and phone length checks.
 */
package com.gardafen.members.sdk.utils.extensions

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.ResponseFile
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.AttachmentData
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.ui.NumberUtils
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber
import org.json.JSONArray

internal val FormContainer.Status.isDisabled get() = this == FormContainer.Status.DISABLED
internal val FormContainer.Status.isLocked get() = this == FormContainer.Status.VIEW_ONLY
/**
 * Only DISABLED and VIEW_ONLY block input; every other status, ERROR included, allows it.
 */
internal val FormContainer.Status.isInputEnabled
    get() = this != FormContainer.Status.DISABLED && this != FormContainer.Status.VIEW_ONLY

internal val FormContainer.Status.isDefault get() = this == FormContainer.Status.DEFAULT
internal val FormContainer.Status.isFocused get() = this == FormContainer.Status.FOCUSED
internal val FormContainer.Status.isError get() = this == FormContainer.Status.ERROR
internal val FormContainer.Status.isWarning get() = this == FormContainer.Status.WARNING

/**
 * The extension is lowercased before matching; null data, a missing extension or an unlisted type
 * shows the warning icon.
 */
internal fun ImageView.setFilePreview(data: AttachmentData?) {
    val ext = data?.attachmentExtension?.lowercase()
    setImageResource(
        when {
            ext == ResponseFile.Extensions.PDF.ext -> R.drawable.ic_pdf_ext
            ext == ResponseFile.Extensions.DOC.ext -> R.drawable.ic_doc_ext
            ext == ResponseFile.Extensions.DOCX.ext -> R.drawable.ic_docx_ext
            ext == ResponseFile.Extensions.XLS.ext -> R.drawable.ic_xls_ext
            ext == ResponseFile.Extensions.XLSX.ext -> R.drawable.ic_xlsx_ext
            ext == ResponseFile.Extensions.GIF.ext -> R.drawable.ic_gif_ext
            else -> R.drawable.ic_icon_warning
        }
    )
}

/**
 * layoutParams must already be LinearLayout.LayoutParams or the cast throws; they are reassigned
 * at the end so the new margins take effect.
 */
internal fun ImageView.setImageResourceWithSideMargins(
    @DrawableRes icon: Int,
    leftMargin: Int,
    rightMargin: Int
) {
    visibility = View.VISIBLE
    setImageResource(icon)

    (layoutParams as LinearLayout.LayoutParams).apply {
        this.leftMargin = leftMargin
        // Inside the SDK the right margin is always a fixed 8dp
        this.rightMargin = if (!Misc.isSdk()) {
            rightMargin
        } else {
            NumberUtils.dpToPx(8)
        }
        layoutParams = this
    }
}

/**
 * Integer division drops fractions: 5000 gives 4 KB, 3000000 gives 2929 KB and so 2.0 MB, and
 * under 1024, negatives included, prints as bytes.
 */
internal fun Int.toFileSize(): String {
    val kb = this / 1024
    return when (kb) {
        in (1..(1024 - 1)) -> "$kb KB"
        in (1024..(1024 * 1024)) -> "${(kb / 1024).toFloat()} MB"
        in (1024 * 1024 + 1)..Int.MAX_VALUE -> "${(kb / (1024 * 1024)).toFloat()} GB"
        else -> "$this byte"
    }
}

/**
 * As an operator this enables subRange in range; 1..10 holds 2..5 but not 2..12, and steps must
 * match.
 */
internal operator fun IntRange.contains(subRange: IntRange): Boolean {
    return first <= subRange.first && last >= subRange.last && step == subRange.step
}

/**
 * Treats the error-color sentinel as no color.
 */
internal fun Int.colorOrNull(): Int? =
    if (this != ColorManager.DEFAULT_ERROR_COLOR_VALUE) this else null

/**
 * An attachments array wins; otherwise a single attachment object is wrapped in a one-element
 * array, else null.
 */
internal val Field.attachments: JSONArray?
    get() = fieldData?.optJSONArray("attachments")
        ?: fieldData?.optJSONObject("attachment")?.let {
            JSONArray().apply {
                put(it)
            }
        }

/**
 * Counts country code and national number digits together, e.g. 44 and 7400123456 give 12.
 */
internal val Phonenumber.PhoneNumber.numberLength: Int
    get() = ("$countryCode$nationalNumber").length

/**
 * True only when the input length equals the region's example number length; no example number
 * gives false.
 */
internal fun PhoneNumberUtil.isPhoneNumberValid(inputNumberLength: Int, countryISO: String) =
    obtainMaxPhoneNumberLength(countryISO)?.let {
        inputNumberLength == it
    } ?: false

internal fun PhoneNumberUtil.obtainMaxPhoneNumberLength(countryISO: String): Int? =
    getExampleNumber(countryISO)?.numberLength

/**
 * The number with the given count of decimals, e.g. 2.456 with 1 gives "2.5".
 */
internal fun Double.format(decimals: Int): String = String.format("%.${decimals}f", this)
