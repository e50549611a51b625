/*
 * Shows a person as a horizontal, vertically centered row: a square avatar followed by the field's
 * title. The avatar is an image loaded by name when the field has a non-blank image, and otherwise
 * the title's initials on a purple circle. The view only displays; it holds no value, and its
 * FieldValueHandler hooks do nothing.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.getInitials
import com.gardafen.members.sdk.utils.imageloader.ImageLoader

/**
 * PersonThumbnailView is a LinearLayout with 2 subviews.
 * First subview is either an ImageView containing the avatar image
 * or a TDTextView with the initials of the person.
 * The second subview is a TDTextView containing the title (human name).
 */
class PersonThumbnailView(context: Context, private val field: Field) : LinearLayout(context), FieldValueHandler {
    /**
     * Both are assigned in init, the avatar by exactly one of the two branches below.
     */
    private lateinit var personAvatarView: View
    private lateinit var titleTdTextView: TDTextView

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // Side and top margins come from dimension resources, and the bottom margin is always
            // zero.
            val sideMargin = DimensionUtils.dpResToPx(context, R.dimen.gardafen_general_horizontal_margin)
            val topMargin = DimensionUtils.dpResToPx(context, R.dimen.gardafen_person_thumbnail_vertical_margin)
            val bottomMargin = 0
            setMargins(sideMargin, topMargin, sideMargin, bottomMargin)
        }


        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // The run branch runs only when field.image is blank, because the let block yields Unit
        // rather than null.
        field.image.takeIf { it.isNotBlank() }?.let { imageName ->
            personAvatarView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // This cast needs the context to be a MainActivity whenever an image is set; any
                // other Context throws ClassCastException.
                ImageLoader.loadImage(context as MainActivity, imageName, this, null, false, true)
            }
        } ?: run {
            personAvatarView = TDTextView(context, null).apply {
                background = ContextCompat.getDrawable(context, R.drawable.gardafen_bg_circle_purple)
                gravity = Gravity.CENTER
                text = field.title.getInitials()
                setTextColor(Color.WHITE)
                TDFont.setFont(this, TDFonts.regularFont())
                // The initials are hidden from screen readers, which still get the full name from
                // the title view.
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }

        // Either kind of avatar gets the same square size and an end margin separating it from the
        // title.
        val avatarSide = DimensionUtils.dpResToPx(context, R.dimen.gardafen_icon_size)
        LayoutParams(avatarSide, avatarSide).apply {
            setMargins(0, 0,
                DimensionUtils.dpResToPx(context, R.dimen.gardafen_person_thumbnail_avatar_horizontal_margin), 0)
            personAvatarView.layoutParams = this
        }

        addView(personAvatarView)

        titleTdTextView = TDTextView(context, null).apply {
            text = field.title
            setTextColor(Color.BLACK)
            TDFont.setFont(this, TDFonts.regularFont().withMediumBodySize(context))
        }

        addView(titleTdTextView)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // field.view is set last, so it only points at the row once both children have been added.
        field.view = this
    }

    override fun setFieldValue(value: Any?) {
    }

    override fun getField(): Field = field

    override fun getFieldValue(): Any? = null

    override fun conditionalFieldAction() {
    }

    override fun onConfigurationChanged() {
    }

    override fun getBottomMargin() = 0

    companion object {
        const val TYPE = "personThumbnail"
        /**
         * Creates a PersonThumbnailView and adds it to the root element.
         */
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            PersonThumbnailView(context, field).run {
                UIFactory.Helpers.addToRootView(this, root, position)
                // Field layout params are applied only for ConstraintLayout roots, and the result
                // is always true.
                if (root is ConstraintLayout) UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
