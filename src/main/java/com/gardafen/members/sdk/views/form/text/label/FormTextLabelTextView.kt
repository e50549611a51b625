/*
 * Shows a form field's label as an Android TextView, turning the field's link entries into bold or
 * clickable spans and sending taps, TalkBack and context-menu actions to a field controller. The
 * field-based constructors read color, font, alignment, line limits, padding and layout from a
 * view model built from the Field, then set the text. Each setText keeps the plain text in
 * originalText and shows it with any helper text appended. applyLinkSpans then rebuilds spans from
 * the field's links over the shown text, and setAppearance reapplies font and color. Touch
 * handling either leaves link spans to the TextView's movement method or draws a pressed color and
 * forwards events to known parent views.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.ui.Font
import com.gardafen.members.sdk.ui.toTDFont
import com.gardafen.members.sdk.utils.containsLinkInTitle
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.extensions.setPadding
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.setFontStyle
import com.gardafen.members.sdk.utils.AutoSelectLinkMovementMethod
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.CustomTypefaceSpan
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.FormTextLabelAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.getColorOrDefault
import com.gardafen.members.sdk.utils.extensions.toStringOrEmpty
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.members.sdk.utils.layout.ILayoutAware
import com.gardafen.members.sdk.utils.layout.LayoutAwareDelegate
import com.gardafen.members.sdk.views.BoldClickableSpan
import com.gardafen.members.sdk.views.FooterIconButton
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextLabelContainer
import com.gardafen.members.sdk.views.calendar.SelectionHeader
import com.gardafen.members.sdk.views.form.text.utils.screenName
import com.gardafen.ui.NumberUtils

import java.util.Locale

/**
 * Acts as the field's value handler, property target, error holder and layout target, but holds no
 * value of its own.
 */
open class FormTextLabelTextView : AppCompatTextView, FieldValueHandler, IFieldPropertyAware, IErrorHandler, ILayoutAware {

    /**
     * Draws the applied Layout beneath and above the text in onDraw.
     */
    private val layoutAwareDelegate = LayoutAwareDelegate(this)
    private var tdField: Field? = null
    override var isErrorStatus = false
    var vc: IFieldControllerActions? = null

    private val viewModel: FormTextLabelTextViewViewModel
    /**
     * Holds the unspanned, possibly uppercased text without the helper suffix; getText returns it,
     * so callers never see the suffix or any spans.
     */
    private var originalText: CharSequence = ""

    var helperText: CharSequence? = null
        set(value) {
            field = value
            // Setting text again sends originalText back through setText, which appends the new
            // helper text as "label (helper)"; while no text is set, the helper waits for the next
            // setText.
            if (!TextUtils.isEmpty(originalText)) {
                text = originalText
            }
        }

    /**
     * Reads what the TextView actually shows, including the helper suffix, unlike the overridden
     * getText.
     */
    private val fullText: CharSequence
        get() = super.getText()

    override fun getBottomMargin(): Int =
        resources.getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding)

    /**
     * Links the view back to the field and builds everything from the view model, so viewModel
     * must be assigned before the first text assignment below.
     */
    constructor(context: Context, field: Field) : super(context) {
        tdField = field
        tdField!!.view = this
        viewModel = FormTextLabelTextViewViewModel(context, field)

        text = viewModel.labelInitialText.toStringOrEmpty()
        setAppearance()

        this.gravity = when (viewModel.textAlign) {
            TextAlign.LEFT -> Gravity.START
            TextAlign.CENTER -> Gravity.CENTER_HORIZONTAL
            TextAlign.RIGHT -> Gravity.END
        }

        val horizontalMargin = if (!field.isFooter) {
            context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        } else {
            0
        }

        // Footer fields get zero horizontal margin; other fields get the general margin on both
        // sides.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0)

        this.layoutParams = layoutParams

        // May replace the LinearLayout params just set with wrap-content RelativeLayout params,
        // which drops the horizontal margins.
        handlePositionParams()
        handleMaxLinesParams()

        viewModel.layout?.let {
            applyLayout(it, false)
        }

        viewModel.labelInnerPadding?.let {
            setPadding(it)
        }

        // A field's own click listener takes priority; otherwise, under TalkBack, a label whose
        // only link text equals the field text opens that link's URL.
        this.setOnClickListener {
            if (field.clickActionListener != null) {
                field.clickActionListener?.onFieldClicked(field)
            } else if (isTappableForTalkback()) {
                if (field.title != null && field.links != null &&
                        field.links.isNotEmpty() && field.links.size == 1 &&
                        field.links[0].string.equals(field.text.toString(), ignoreCase = true)) {
                    vc!!.openUrl(field.links[0].url)
                }
            }
        }

        // Focusable only when the field has an action with a non-empty type; a click listener with
        // no action gives false, because the null type makes the last check fail.
        isFocusable = (field.action != null || field.clickActionListener != null) && !field.action?.type.isNullOrEmpty()

        if (!isFocusable && field.title != null && !field.links.isNullOrEmpty()) {
            for (link in field.links) {
                if (link.url != "http://bold") {
                    if (field.containsLinkInTitle(link)) {
                        isFocusable = true
                        break
                    }
                }
            }
        }

        // Automated test runs get a fixed content description of name and screen name in place of
        // the accessibility delegate.
        if (ApiInstance.isAutomatedTesting) {
            contentDescription = "_TextLabel_" + field.name + "|" + field.screenName()
        } else {
            setFormTextLabelAccessibilityDelegate(field)
        }
    }

    /**
     * True only when TalkBack is on and the field has at least one link; a missing field or link
     * list gives false.
     */
    fun isTappableForTalkback(): Boolean {
        return ApiInstance.isTalkbackEnabled() && tdField?.links?.size?.let { linkCount ->
            linkCount > 0
        } ?: false
    }

    /**
     * Decides whether touches are handled at all: any click listener or link is enough; otherwise
     * only specific parent view types, or parents with specific ids, qualify.
     */
    private val isTappableField: Boolean
        get() {
            return if (tdField?.clickActionListener != null || isTappableForTalkback() || (tdField?.links?.size ?: 0) > 0) {
                true
            } else {
                when (parent) {
                    is FormTextFieldContainer, is FormTextLabelContainer, is FormTextLabel, is FooterIconButton, is SelectionHeader ->
                        true
                    is RelativeLayout ->
                        (parent as RelativeLayout).id == R.id.gardafen_cell_multiple_relative_layout
                    is LinearLayout ->
                        (parent as LinearLayout).id == R.id.gardafen_form_text_field_content_container
                    else -> false
                }
            }
        }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.textViewStyle)

    /**
     * Inflation path: no Field exists, so tdField stays null and every field-driven branch is
     * skipped.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        viewModel = FormTextLabelTextViewViewModel(context, null)
        setFormTextLabelAccessibilityDelegate(null)
    }

    /**
     * Runs after the field constructor has already set the text, then stores the link-formatted
     * text from Misc.setLinks directly in originalText without going through setText.
     */
    constructor(context: ActivityBase, field: Field, vc: IFieldControllerActions) : this(context, field) {
        this.vc = vc

        if (viewModel.hasLinks) {
            originalText = Misc.setLinks(field, this, ColorUtils.linkColor(context), vc, context)
        }
    }

    /**
     * Layer type requests are ignored for fields whose params contain "TDFieldOptionMarkdown".
     */
    override fun setLayerType(layerType: Int, paint: Paint?) {
        if (tdField?.params != null && tdField?.params?.contains("TDFieldOptionMarkdown") == true) {
            return
        }
        super.setLayerType(layerType, paint)
    }

    private fun handlePositionParams() {
        if (viewModel.isSingleLine || viewModel.isTheSameLine) {
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (viewModel.hasOptionRight) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

            this.layoutParams = layoutParams
        }
    }

    private fun handleMaxLinesParams() {
        if (viewModel.hasMaxLinesLimit) {
            // Ellipsizes at the end once the text passes numberOfLines; a null count leaves the
            // line limit unchanged.
            viewModel.numberOfLines?.let {
                maxLines = it
                ellipsize = TextUtils.TruncateAt.END
            }
        }
    }

    /**
     * Uses super.setTextColor so the stored label color in the view model is not rewritten.
     */
    private fun setAppearance() {
        super.setTextColor(viewModel.labelTextColor)

        tdField?.let {
            // A field with an external font style and a layout takes its style from that layout
            // and skips the typography below.
            if (Font.isExternalFontStyle(it)) {
                it.layout?.let { layout ->
                    setFontStyle(this, layout)
                    return
                }
            }
        }

        val typography: TextTypography = if (viewModel.isHeading) {
            Typography.Heading.LG
        } else {
            Typography.Body.DEFAULT
        }

        typography.lineHeight?.let {
            TextViewCompat.setLineHeight(this, NumberUtils.dpToPx(it))
        }

        var font = typography.toTDFont()
        if (viewModel.isBold) {
            font = font.inBold()
        }

        // Some fields cap font scaling at 1.2 times, so large system font sizes cannot grow the
        // text past that.
        if (TDFont.limitFontScale(tdField)) {
            TDFont.setFont(this, font, 1.2f)
        } else {
            TDFont.setFont(this, font)
        }
    }

    fun setDefaultKerning() {
        applyLinkSpans()
    }

    /**
     * Order matters: super.setText shows the composed text, applyLinkSpans reads it back through
     * fullText to add spans, and setAppearance restores styling. Blank text skips setAppearance.
     */
    override fun setText(text: CharSequence, type: BufferType) {
        val text = if (!text.isNullOrEmpty()) {
            // With allCaps, "Next step" is stored and shown as "NEXT STEP".
            originalText = if (viewModel.allCaps) text.toString().uppercase(Locale.getDefault()) else text

            if (helperText?.isNotBlank() == true) {
                "%s (%s)".format(originalText, helperText)
            } else {
                originalText
            }
        } else {
            originalText = text
            text
        }

        super.setText(text, type)

        applyLinkSpans()

        if (text.isNotBlank()) {
            setAppearance()
        }
    }

    /**
     * Returns a String copy, so any spans held in originalText are dropped for callers.
     */
    override fun getText(): CharSequence {
        return originalText.toString()
    }

    /**
     * Rebuilds link spans over the shown text from the field's links in list order. Bold and
     * clickable spans cover only the first occurrence of each link string. It returns early for
     * call or screen action URLs.
     */
    private fun applyLinkSpans() {
        if (fullText.isEmpty()) {
            return
        }

        var span: Spannable = SpannableString(fullText)

        tdField?.links?.let {
            for (link in it) {
                val url = link.url

                if (url == null) {
                    continue
                } else if (url == "http://bold" && tdField!!.title.contains(link.string)) {
                    movementMethod = LinkMovementMethod.getInstance()
                    val startIndex = span.toString().indexOf(link.string)

                    if (startIndex != -1) {
                        span.setSpan(
                            CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().typeface),
                            startIndex,
                            startIndex + link.string.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                } else if (url.startsWith("http://gardafen/action/call") || url.startsWith("http://gardafen/action/screen")) {
                    // Action links replace everything built so far with originalText as a
                    // spannable, so the helper suffix and earlier spans are not shown, and later
                    // links are not processed.
                    movementMethod = AutoSelectLinkMovementMethod.getInstance()
                    super.setText(originalText, BufferType.SPANNABLE)
                    return
                } else if (link.field != null && link.field.params.contains("TDFieldOptionIsLink") && vc != null &&
                        tdField!!.links.size == 1) {
                    // A single link field replaces the whole text with the link text
                    movementMethod = LinkTouchMovementMethod()
                    // A single field whose only link carries "TDFieldOptionIsLink" shows just that
                    // link's string, entirely clickable.
                    span = SpannableString(link.string)
                    val clickSpan = object : BoldClickableSpan(link.getColorOrDefault(context)) {
                        override fun onClick(widget: View) {
                            // Under TalkBack the span does nothing, so clicks go through the
                            // view's click listener or the links context menu instead.
                            if (!isTappableForTalkback()) {
                                vc!!.openUrl(link.url)
                            }
                        }
                    }

                    val startIndex = span.toString().indexOf(link.string)
                    span.setSpan(
                        clickSpan,
                        startIndex,
                        startIndex + link.string.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } else if (link.field != null && vc != null) {
                    // Other link fields become clickable only when their string appears in the
                    // title; if it is missing from the shown text, startIndex is -1 and no span is
                    // added.
                    if (tdField!!.title.contains(link.string)) {
                        movementMethod = LinkTouchMovementMethod()
                        val clickSpan = object : BoldClickableSpan(link.getColorOrDefault(context)) {
                            override fun onClick(widget: View) {
                                if (!isTappableForTalkback()) {
                                    vc!!.openUrl(link.url)
                                }
                            }
                        }
                        val startIndex = span.toString().indexOf(link.string)

                        if (startIndex != -1) {
                            span.setSpan(
                                clickSpan,
                                startIndex,
                                startIndex + link.string.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            }
        }

        // Shows the spanned text directly through super.setText, so originalText and the helper
        // text are not recomputed.
        super.setText(span, BufferType.SPANNABLE)
    }

    fun setBold(isBold: Boolean) {
        viewModel.isBold = isBold
        setAppearance()
    }

    fun setFormTextLabelAccessibilityDelegate(field: Field?) {
        ViewCompat.setAccessibilityDelegate(this, FormTextLabelAccessibilityDelegate(this, field))
    }

    /**
     * Unhandled touches return false so parents receive them. Labels with links or without a click
     * listener use the TextView's default handling, so spans get the touch.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || !isTappableField) {
            return false
        }

        tdField?.let {
            if ((it.links?.size ?: 0) > 0 || it.clickActionListener == null) {
                return super.onTouchEvent(event)
            }
        }

        // Labels inside these containers also keep default handling, so the pressed color and
        // forwarding below apply only to other parents.
        if (parent is FormTextFieldContainer || parent is FormTextLabelContainer ||
            (parent is RelativeLayout && (parent as RelativeLayout).id == R.id.gardafen_cell_multiple_relative_layout)) {
            return super.onTouchEvent(event)
        }

        // Down and move show the highlight version of the stored color; up and cancel restore it.
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            super.setTextColor(ColorUtils.getHighlightColor(viewModel.labelTextColor))
        } else {
            super.setTextColor(viewModel.labelTextColor)
        }

        // Only the release calls the click listener, so a press that ends in a cancel does not
        // click.
        if (event.action == MotionEvent.ACTION_UP) {
            callOnClick()
        }

        // The event also goes to a FormTextLabel or FooterIconButton parent, passing false to
        // FormTextLabel, so that parent can react to presses on the label.
        if (parent is FormTextLabel) {
            (parent as FormTextLabel).onTouchEvent(event, false)
        } else if (parent is FooterIconButton) {
            (parent as FooterIconButton).onTouchEvent(event)
        }

        return true
    }

    /**
     * Records the color so setAppearance and the pressed-state restore reuse it; internal code
     * calls super.setTextColor to avoid overwriting it.
     */
    override fun setTextColor(color: Int) {
        super.setTextColor(color)
        viewModel.labelTextColor = color
    }

    override fun getField(): Field? = tdField

    override fun conditionalFieldAction() {}

    override fun onConfigurationChanged() {
        setAppearance()
    }

    override fun onCreateContextMenu(menu: ContextMenu) {
        // Under TalkBack, link labels open a menu of every non-bold link plus Close, and the
        // activity records the open menu and saves the focused view.
        if (ApiInstance.isTalkbackEnabled() && (tdField?.links?.size ?: 0) > 0) {
            val base = context as ActivityBase
            base.contextMenuOpen = true
            base.saveAccessibilityFocusView()
            menu.clear()
            val links: MutableList<Link> = ArrayList()
            for (link in tdField!!.links) {
                if (link.url != "http://bold") {
                    links.add(link)
                }
            }
            if (links.isNotEmpty()) {
                menu.setHeaderTitle("Links".localized())
                for (link in links) {
                    menu.add(link.string).setOnMenuItemClickListener {
                        vc!!.openUrl(link.url)
                        true
                    }
                }
                menu.add("Close".localized()).setOnMenuItemClickListener {
                    menu.close()
                    true
                }
            }
            // Announced even when every link was a bold marker and no items were added.
            announceForAccessibility("Links menu open".localized())
        }
        super.onCreateContextMenu(menu)
    }

    override fun onDraw(canvas: Canvas) {
        layoutAwareDelegate.drawLayoutUnder(canvas)
        super.onDraw(canvas)
        layoutAwareDelegate.drawLayoutOver(canvas)
    }

    override fun applyLayout(layout: Layout, animate: Boolean) {
        layoutAwareDelegate.applyLayout(layout, animate)
    }

    /**
     * Only TEXT properties are handled: the text, the field title and a fresh accessibility
     * delegate are updated together; other types return false.
     */
    override fun applyProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            FieldProperty.Type.TEXT -> {
                val s = property.value
                setText(s)
                tdField!!.title = s
                ViewCompat.setAccessibilityDelegate(this, FormTextLabelAccessibilityDelegate(this, tdField))
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Labels report no value and ignore values set on them.
     */
    override fun getFieldValue(): String? {
            return null
        }

    override fun setFieldValue(value: Any?) {}

}
