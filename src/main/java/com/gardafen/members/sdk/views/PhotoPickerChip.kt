/*
 * A frame that stacks a PhotoPickerImageView under a centred progress spinner and shows one of
 * three looks. When empty it shows an upload icon, while a URL load runs it shows the spinner, and
 * once a bitmap arrives it shows a cropped picture. Its height is always derived from its measured
 * width, and its background swaps between the default and error chip drawables. The inner image
 * view calls back into onImageSet whenever setImageBitmap runs, which adds the foreground overlay
 * and clears the error state. resetPreviewPhoto undoes this and cancels any load still in flight.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.accessibility.PhotoPickerAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import com.gardafen.ui.NumberUtils
import kotlin.properties.Delegates

/**
 * Custom chip component that represents either:
 *      1. empty state
 *      2. loading state
 *      3. loaded state (image set)
 */

class PhotoPickerChip(
    context: Context,
    hasSpacer: Boolean,
    private val colorManager: ColorManager,
    position: Int,
    minLimit: Int
) : FrameLayout(context) {

    companion object {
        /**
         * Corner radius shared by the default and error background drawables, converted once from
         * 4dp to pixels.
         */
        private val CORNER_RADIUS = NumberUtils.dpToPx(4f)
    }

    val imageView: PhotoPickerImageView = createPhotoPickerImageView()
    private var spinner: ProgressSpinner = createProgressSpinner()

    private val aspectRatio = 0.72380954f

    val isPreviewImageSet: Boolean
        get() = imageView.isPreviewImageSet

    /**
     * Assigning this swaps the chip background. onImageSet sets it back to false whenever an image
     * arrives.
     */
    var isErrorStatus: Boolean = false
        set(value) {
            field = value
            background = if (isErrorStatus) errorBackgroundDrawable else defaultBackgroundDrawable
        }

    private val defaultBackgroundDrawable: GradientDrawable =
        ColorUtils.createChipBackgroundDrawable(CORNER_RADIUS, colorManager)

    private val errorBackgroundDrawable: GradientDrawable =
        ColorUtils.createChipBackgroundDrawable(
            CORNER_RADIUS,
            colorManager,
            true
        )

    private val foregroundDrawable: Drawable by lazy { ColorUtils.createForegroundDrawable() }

    /**
     * Spinner visibility changes only when the value actually flips, so assigning the same true or
     * false again does nothing.
     */
    private var isLoading: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            spinner.visibility = if (newValue) View.VISIBLE else View.GONE
        }
    }

    init {
        addView(imageView)
        addView(spinner)

        layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ).apply {
            // hasSpacer adds a 16dp right margin. Zero width with weight 1 lets sibling chips in a
            // horizontal LinearLayout share the width equally.
            if (hasSpacer) {
                rightMargin = NumberUtils.dpToPx(16)
            }
        }

        background = defaultBackgroundDrawable
        // Clipping to the outline makes the rounded background corners clip the image as well.
        clipToOutline = true

        ViewCompat.setAccessibilityDelegate(
            this,
            PhotoPickerAccessibilityDelegate(this, position, minLimit)
        )
    }

    /**
     * The lambda becomes the image view's onImageSet callback, which runs after every
     * setImageBitmap.
     */
    private fun createPhotoPickerImageView() = PhotoPickerImageView(context, colorManager) {
        onImageSet()
    }.apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.CENTER
        }
    }

    /**
     * The spinner is sized from a dimension resource, tinted with the primary palette colour and
     * hidden until isLoading becomes true.
     */
    private fun createProgressSpinner() = ProgressSpinner(context).apply {
        val size = resources.getDimensionPixelSize(R.dimen.gardafen_general_spinner_size)
        layoutParams = FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.CENTER
        }
        visibility = View.GONE
        setColor(colorManager.getColorByName(PaletteValues.PRIMARY))
    }

    /**
     * Forces the height to exactly width times aspectRatio. For example, a 300px width spec gives
     * 300 × 0.72380954 = 217.14, which is truncated to 217px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val padding = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = (padding * aspectRatio).toInt()

        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
    }

    /**
     * Displays the loading indicator and loads the image from the given [url]. When the loading completes,
     * triggers the [onSuccess] callback with the loaded image bitmap as an argument.
     */
    fun loadImageWithUrl(url: String, isPublic: Boolean, onSuccess: (Bitmap) -> Unit = {}) {
        // The spinner is shown before the load starts and is hidden again by either callback.
        isLoading = true

        ImageLoader.loadImage(context, url, imageView,
            object : OnCompleteListener {
                // A null bitmap only stops the spinner; onSuccess runs only with a non-null
                // bitmap.
                override fun onImageLoaded(bitmap: Bitmap?) {
                    isLoading = false
                    bitmap?.let { onSuccess(it) } ?: Unit
                }

                // On failure the chip returns to the empty upload-icon state.
                override fun onFailure() {
                    isLoading = false
                    resetPreviewPhoto()
                }
            },
            isPublic,
            false,
            true)
    }

    /**
     * Called by the inner image view after a bitmap is set. Clearing isErrorStatus also restores
     * the default background.
     */
    internal fun onImageSet() {
        foreground = foregroundDrawable
        isErrorStatus = false
    }

    /**
     * Returns to the empty state. The loader is cancelled only while a load is still marked in
     * progress, and isLoading is cleared first so the spinner hides.
     */
    fun resetPreviewPhoto() {
        foreground = null
        imageView.resetPreviewPhoto()
        if (isLoading) {
            isLoading = false
            ImageLoader.cancelImageLoading(context, imageView)
        }
    }

    class PhotoPickerImageView(
        context: Context,
        colorManager: ColorManager,
        private val onImageSet: () -> Unit
    ) : AppCompatImageView(context) {

        /**
         * Whether the loaded image is the pic selected by the user
         */
        var isPreviewImageSet = false

        /**
         * Tint for the upload icon. setImageBitmap removes it so that a real photo keeps its own
         * colours.
         */
        private val iconColorStateList = ColorUtils.createChipContentColorStateList(colorManager)

        /**
         * Starts in the empty state, showing the tinted upload icon.
         */
        init {
            resetPreviewPhoto()
        }

        /**
         * CENTER_CROP fills the chip with the picture, whereas the empty icon uses CENTER_INSIDE.
         * Every bitmap set here, including null, marks the preview as set and notifies the owner.
         */
        override fun setImageBitmap(bm: Bitmap?) {
            scaleType = ScaleType.CENTER_CROP
            super.setImageBitmap(bm)
            imageTintList = null
            isPreviewImageSet = true
            onImageSet()
        }

        /**
         * Does not call onImageSet or touch the owner, so the owning chip must clear its own
         * foreground, as PhotoPickerChip.resetPreviewPhoto does.
         */
        fun resetPreviewPhoto() {
            scaleType = ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.ic_pulse_upload)
            imageTintList = iconColorStateList
            isPreviewImageSet = false
        }
    }
}
