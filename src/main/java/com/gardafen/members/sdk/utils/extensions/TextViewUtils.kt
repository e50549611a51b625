/*
 * Extension helpers that style TextViews and keep them in sync with data. setLinks finds each
 * Link's string in the current text, sets a movement method for it and attaches a span from
 * getSpanForLink. setTypography and setTextAlign turn TextTypography and TextAlign into size,
 * typeface, line height and gravity. bind ties an EditText to a MutableLiveData in both directions
 * through a text watcher and a lifecycle-bound observer.
 */
@file:JvmName("TextViewUtils")

package com.gardafen.members.sdk.utils.extensions

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.CharacterStyle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.utils.AutoSelectLinkMovementMethod
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.CustomTypefaceSpan
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.BoldClickableSpan
import com.gardafen.ui.NumberUtils

/**
 * Falls back to the regular TDFonts typeface when none is set, paired with the text size in
 * pixels.
 */
val TextView.tdFont: TDFont
    get() {
        val type = typeface ?: TDFonts.regularFont().typeface
        return TDFont(type, textSize)
    }

fun TextView.setLinks(links: List<Link>, @ColorInt linkColor: Int = ColorUtils.linkColor(context), controllerActions: IFieldControllerActions) {
    // A null text returns before setText, so the view keeps its current text.
    setText(
        text?.let { text ->
            SpannableString(text).also { spannableString ->
                // Leaves the text untouched when no link matches it
                links.filter { !it.url.isNullOrBlank() && !it.string.isNullOrBlank() && spannableString.contains(it.string)}.takeIf { it.isNotEmpty() }?.forEach {link ->
                    movementMethod = getMovementMethodForLink(link)
                    // movementMethod is reassigned for every matching link, so the last matching
                    // link in the list decides touch handling for the whole view.
                    val color = link.getColorOrDefault(context, linkColor)
                    val tdFont = TDFont(typeface ?: TDFonts.regularFont().typeface, textSize)
                    // Action links get no span and are skipped here, though their movement method
                    // was already applied.
                    val span = getSpanForLink(link = link, linkColor = color, currentFont = tdFont, controllerActions = controllerActions) ?: return@forEach
                    // Only the first occurrence is styled, and the contains check above rules out
                    // an index of -1.
                    val index = spannableString.indexOf(link.string)
                    spannableString.setSpan(span, index, index + link.string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } ?: return
            }
        } ?: return,
        TextView.BufferType.SPANNABLE)
}

/**
 * Cases are checked in order, so the call and screen action prefixes win over the generic case;
 * null only when url or string is blank.
 */
private fun getMovementMethodForLink(link: Link): MovementMethod? =
    when {
        !link.url.isNullOrBlank() &&
            !link.string.isNullOrBlank() &&
            (link.url.startsWith("http://gardafen/action/call") ||
            link.url.startsWith("http://gardafen/action/screen")) -> AutoSelectLinkMovementMethod.getInstance()
        !link.url.isNullOrBlank() &&
            !link.string.isNullOrBlank() &&
            link.url == "http://bold" -> LinkMovementMethod.getInstance()
        !link.url.isNullOrBlank() &&
            !link.string.isNullOrBlank() -> LinkTouchMovementMethod()
        else -> null
    }

private fun getSpanForLink(link: Link,
                           @ColorInt linkColor: Int,
                           currentFont: TDFont,
                           controllerActions: IFieldControllerActions): CharacterStyle? =
    when {
        !link.url.isNullOrBlank() &&
            !link.string.isNullOrBlank() &&
            (link.url.startsWith("http://gardafen/action/call") ||
                link.url.startsWith("http://gardafen/action/screen")) -> null
        !link.url.isNullOrBlank() &&
            !link.string.isNullOrBlank() &&
            link.url == "http://bold" -> CustomTypefaceSpan(currentFont.inBold().typeface)
        !link.url.isNullOrBlank() &&
            !link.string.isNullOrBlank() -> object : BoldClickableSpan(linkColor) {
            override fun onClick(widget: View) {
                controllerActions.openUrl(link.url)
            }
        }
        else -> null
    }

fun TextView.setTypography(typography: TextTypography, maxScaleRatio: Float? = null) {
    typeface = typography.font.toTypeface()

    var fontSize = NumberUtils.spToPx(typography.textSize)

    // Limits the system font scaling to maxScaleRatio
    maxScaleRatio?.let {
        // diff is the user's font scale. When it exceeds the cap, the size is rescaled by density
        // times the cap: with density 2, scaledDensity 3 and a cap of 1.3, a 48px size becomes 48
        // / 3 * 2.6 = 41.6px.
        val diff = Resources.getSystem().displayMetrics.scaledDensity /
                Resources.getSystem().displayMetrics.density
        if (diff > it) {
            fontSize = fontSize / Resources.getSystem().displayMetrics.scaledDensity * (Resources.getSystem().displayMetrics.density * it)
        }
    }
    // Pixel units keep the platform from applying the font scale a second time.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
    typography.lineHeight?.let {
        // Line height is converted from dp and is not capped by maxScaleRatio.
        setLineHeightCompat(it.let{ NumberUtils.dpToPx(it) })
    }
}

fun TextView.setTypography(typography: TextTypography) {
    setTypography(typography, null)
}

fun TextView.setTextAlign(textAlign: TextAlign) {
    // START and END make the alignment flip under right-to-left layouts.
    gravity = when (textAlign) {
        TextAlign.LEFT -> Gravity.START
        TextAlign.CENTER -> Gravity.CENTER
        TextAlign.RIGHT -> Gravity.END
    }
}

// Two-way binding between the text and the live data while the view is attached
fun EditText.bind(lifecycleOwner: LifecycleOwner, liveData: MutableLiveData<String>) {
    var textWatcher: TextWatcher? = null
    if (ViewCompat.isAttachedToWindow(this)) {
        // Only changed values are written, so this watcher and the observer below, which also
        // skips equal text, do not keep sending the same value back and forth.
        textWatcher = addTextChangedListener(afterTextChanged = {
            val textValue = it.toStringOrEmpty()
            if (textValue != liveData.value) {
                liveData.value = textValue
            }
        })
    } else {
        // The watcher is added on each attach and removed on each detach.
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                textWatcher = addTextChangedListener(afterTextChanged = {
                    val textValue = it.toStringOrEmpty()
                    if (textValue != liveData.value) {
                        liveData.value = textValue
                    }
                })
            }

            override fun onViewDetachedFromWindow(view: View) {
                textWatcher?.let { removeTextChangedListener(it) }
            }

        })
    }
    if (!ViewCompat.isAttachedToWindow(this)) {
        textWatcher?.let { removeTextChangedListener(it) }
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                textWatcher = addTextChangedListener(afterTextChanged = {
                    val textValue = it.toStringOrEmpty()
                    if (textValue != liveData.value) {
                        liveData.value = textValue
                    }
                })
            }

            // On detach the watcher is removed until the view is attached again.
            override fun onViewDetachedFromWindow(view: View) {
                textWatcher?.let { removeTextChangedListener(it) }
            }
        })
    }
    // Null values are ignored; a new value replaces the text and moves the cursor to its end, so
    // "abc" leaves it at 3.
    liveData.observe(lifecycleOwner, Observer {
        if (text?.toString() != it && it != null) {
            setText(it)
            setSelection(if (it.isNotEmpty()) it.length else 0)
        }
    })
}

fun TextView.setLineHeightCompat(@Px lineHeightPx: Int) {
    TextViewCompat.setLineHeight(this, lineHeightPx)
}

fun TextView.setCompoundDrawablesColorFilter(@ColorInt color: Int) {
    compoundDrawables.forEach {
        // SRC_IN keeps each drawable's shape but paints it in the given color; empty drawable
        // slots are skipped.
        it?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}

fun TextView.setTextOrGone(text: CharSequence?) {
    setText(text)
    // Whitespace-only text is still set, but the view is hidden.
    visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
}
