/*
 * Shows a single-line, non-editable text field whose options appear in a popup list that callers
 * open with showPopupWindow, placed relative to the activity's main container. Data flows one way.
 * A tap in the popup goes to onItemSelectedListener and closes the popup, while setSelection,
 * called by callers or by accessibility scroll actions, sets selectedItemPosition and the shown
 * text through the SpinnerValueProvider. To show the popup, the code builds the list, measures
 * every row, takes the width from the ancestors' left offsets, and puts the popup on the side of
 * the field with more room. The open flag set by performClick stays true until performClosedEvent
 * runs. A global layout listener closes the popup when an overlay becomes visible.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.accessibilityLabelOrTitle
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.utils.extensions.setCornerRadius
import com.gardafen.members.sdk.utils.findParentViewGroupWithId
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.views.form.text.utils.screenName
import com.gardafen.ui.NumberUtils

/**
 * A text field that shows its options in a popup list.
 */
class PulseFullWidthSpinner(private val mainAct: ActivityBase, private val field: Field, private val dropDownItems: List<String>, private val selectedValueProvider: SpinnerValueProvider = DefaultSpinnerValueProvider(dropDownItems)) : TDTextView(mainAct, null) {
    /**
     * Gets the popup list as parent when a row is tapped. The popup never changes
     * selectedItemPosition or the text itself, so the listener must call setSelection to show the
     * choice.
     */
    var onItemSelectedListener: AdapterView.OnItemSelectedListener? = null

    private var onSpinnerEventsListener: OnSpinnerEventsListener? = null
    private var adapter: DropDownAdapter? = null
    /**
     * Set by an allowed performClick and cleared only by performClosedEvent; dismissing the popup
     * does not clear it.
     */
    private var isOpenInitiated = false
    /**
     * Starts at 0 and changes only through setSelection, which rejects out-of-range positions.
     */
    var selectedItemPosition = 0
        private set
    /**
     * Put into each row's content description during automated testing, so a row reads as this
     * marker, a bar and its position.
     */
    var accessibilityMarker: String = ""

    init {
        isFocusable = true
        // Focus in touch mode lets the first tap give focus, which onFocusChanged turns into a
        // click.
        isFocusableInTouchMode = true

        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES

        // TODO: if the drop down contains options that needs to be wrapped, we can use multiLine here
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER_VERTICAL
        setPadding(NumberUtils.dpToPx(12), 0, 0, 0)
        setTypography(Typography.Input.DEFAULT)
        setTextColor(Color.BLACK)
        if (ApiInstance.isAutomatedTesting) {
            contentDescription = "_Pulse_FullWidth_" + field.name + "|" + field.screenName()
        }

        // A key event with Enter is consumed and turned into a click, so a hardware keyboard can
        // open the list; every other key falls through to default handling.
        setOnKeyListener { _, _, event ->
            if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    performClick()
                }
                return@setOnKeyListener true
            }
            false
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        // Locked and view-only fields return without calling super, so they neither open the list
        // nor run the base focus handling.
        if (field.params.contains("TDFieldOptionLocked")) {
            return
        }
        if (field?.params?.contains("TDFieldOptionViewOnly") == true) {
            return
        }
        // In touch mode focus comes from a tap, so gaining it counts as a click; with keyboard
        // navigation focus only moves, and Enter is needed to open.
        if (gainFocus && isInTouchMode) {
            performClick()
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun performClick(): Boolean {
        // Same lock checks as onFocusChanged; returning false reports the click as unhandled and
        // leaves the open flag unchanged.
        if (field.params.contains("TDFieldOptionLocked")) {
            return false
        }
        if (field?.params?.contains("TDFieldOptionViewOnly") == true) {
            return false
        }

        // The flag, the opened callback and hiding the activity's error all happen before
        // super.performClick runs any click listener.
        isOpenInitiated = true
        onSpinnerEventsListener?.onSpinnerOpened()
        mainAct.hideError()
        return super.performClick()
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // The base action always runs first, and its result is returned whatever the extra
        // handling below does.
        val result = super.performAccessibilityAction(action, arguments)
        when (action) {
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                // Spoken 100 ms after accessibility focus arrives, so it follows the focus
                // feedback; a titled field is named through FieldUtils.
                mainAct.handler.postDelayed({
                    if (field.title != null && !field.title.isEmpty()) {
                        val fieldTitle = field.accessibilityLabelOrTitle
                        announceForAccessibility("Double tap to change %s dropdown selection.".localized(fieldTitle ?: ""))
                    } else {
                        announceForAccessibility("Double tap to change dropdown selection.".localized())
                    }
                }, 100)
            }
            // Scrolling steps the selection by one without notifying onItemSelectedListener. With
            // 3 items at position 2, forward asks for 3, which lies outside 0..2 and is ignored.
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> setSelection(selectedItemPosition - 1)
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> setSelection(selectedItemPosition + 1)
        }
        return result
    }

    override fun sendAccessibilityEvent(eventType: Int) {
        // Selection events are dropped; every other event type passes to super.
        if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            return
        }
        super.sendAccessibilityEvent(eventType)
    }

    interface OnSpinnerEventsListener {
        fun onSpinnerOpened()

        fun onSpinnerClosed()
    }

    fun setSpinnerEventsListener(listener: OnSpinnerEventsListener?) {
        onSpinnerEventsListener = listener
    }

    /**
     * Callers report closing here; the popup's own dismissal never calls it.
     */
    fun performClosedEvent() {
        isOpenInitiated = false
        onSpinnerEventsListener?.onSpinnerClosed()
    }

    fun hasBeenOpened(): Boolean {
        return isOpenInitiated
    }

    /**
     * A negative or too-large position, or any position when there are no items, leaves both the
     * position and the text unchanged.
     */
    fun setSelection(position: Int) {
        if (position in dropDownItems.indices) {
            selectedItemPosition = position
            text = selectedValueProvider.provideValueFor(position)
        }
    }

    /**
     * Holds the latest popup; createPopupWindow dismisses the old one before replacing it, so at
     * most one is shown.
     */
    private var popupWindow: PopupWindow? = null

    fun showPopupWindow() {
        // The parent's visible rectangle, not this view's, is the area the popup must not cover.
        val usableAreaRect = Rect().apply {
            (parent as View).getGlobalVisibleRect(this)
        }
        val screenRect = Rect().apply {
            mainAct.mainLayoutContainer.getGlobalVisibleRect(this)
        }

        // The list is built first because calculatePopupHeight measures its adapter rows.
        val popupContentView = createListView()
        val popupWidth = calculatePopupWidth(screenRect, calculateHorizontalPadding = true)
        val popupHeight = calculatePopupHeight(popupWidth, usableAreaRect, screenRect, popupContentView)
        val anchor = getPopupAnchor()
        val gravity = getPopupGravity()
        val verticalOffset = calculatePopupVerticalOffset(usableAreaRect, screenRect, popupHeight)

        popupWindow = createPopupWindow(
            contentView = popupContentView,
            popupWidth = popupWidth,
            popupHeight = popupHeight
        )
        popupWindow?.showAtLocation(anchor, gravity, 0, verticalOffset)
        // Registered after the popup exists, because the dismiss listener is attached to that
        // popup.
        addViewTreeObserverForAutoDismiss()
    }

    /**
     * The adapter is only assigned in createListView, so before the first showPopupWindow both
     * calls do nothing.
     */
    fun updateOptions(items: List<String>) {
        adapter?.clear()
        adapter?.addAll(items)
    }

    private fun createPopupWindow(
        contentView: ListView,
        popupWidth: Int,
        popupHeight: Int
    ): PopupWindow {
        // Ensure there is no popup open
        popupWindow?.dismiss()

        return PopupWindow(
            popupWidth,
            popupHeight,
        ).apply {
            // Focusable so the popup receives key events such as Back; with a background set it
            // also closes on outside touches.
            isFocusable = true
            elevation = 24f
            setBackgroundDrawable(
                AppCompatResources.getDrawable(context, R.drawable.gardafen_drop_down_background)
            )
            // The listener is told first, then the popup is dismissed, which also removes the
            // layout listener.
            contentView.setOnItemClickListener { parent, view, position, id ->
                onItemSelectedListener?.onItemSelected(parent, view, position, id)
                dismiss()
            }
            this.contentView = contentView
        }
    }

    private fun createListView(): ListView {
        return ListView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.WHITE)
            setCornerRadius(NumberUtils.dpToPx(8f))
            divider = AppCompatResources.getDrawable(context, R.drawable.gardafen_divider_with_paddings)
            dividerHeight = NumberUtils.dpToPx(1)
            choiceMode = AbsListView.CHOICE_MODE_SINGLE
            // Each new list's adapter is also stored in the field, so updateOptions reaches the
            // newest list.
            adapter = DropDownAdapter(mainAct, R.layout.gardafen_spinner_dropdown_item_2021, dropDownItems).also {
                this@PulseFullWidthSpinner.adapter = it
            }
        }
    }

    private fun calculatePopupWidth(screenRect: Rect, calculateHorizontalPadding: Boolean) : Int {
        // The same offset is taken off both sides, so with centre gravity the popup lines up with
        // the form's left edge. With a 1080 px screen and a 48 px left offset, the width is 1080 -
        // 48 - 48 = 984. Without an offset, 16 dp is used on each side.
        val horizontalOffset = if (calculateHorizontalPadding)
            calculateLeftOffset(this) ?: POPUP_HORIZONTAL_OFFSET
        else
            POPUP_HORIZONTAL_OFFSET

        return screenRect.width() - horizontalOffset - horizontalOffset
    }

    private fun calculateLeftOffset(view: View): Int? {
        // Walks up the ancestors, adding each level's left position. An unknown parent type ends
        // the walk with null; at the outermost level that counts as 0, but directly above this
        // view it makes the whole result null.
        val parent = (view.parent as? ViewGroup) ?: return null

        val myOffset = when {
            // A horizontal LinearLayout uses its first child's left edge; a vertical one uses this
            // view's.
            parent is LinearLayout -> (if (parent.orientation == LinearLayout.HORIZONTAL) parent.getChildAt(0) else view).left
            parent is FormCellWithCheckMultiple -> view.left
            // The parent always has at least this view as a child, so minOf never sees an empty
            // sequence.
            parent is FrameLayout || parent is RelativeLayout || parent is ConstraintLayout ->
                parent.children.minOf { it.left }
            else -> return null
        }

        val parentOffset = calculateLeftOffset(parent)

        return myOffset + (parentOffset ?: 0)
    }

    private fun calculatePopupHeight(popupWidth: Int, usableAreaRect: Rect, screenRect: Rect, contentView: ListView): Int {
        val requiredHeight = calculateRequiredHeight(contentView, popupWidth)

        val spaceAboveInput = usableAreaRect.top - screenRect.top
        val spaceBelowInput = screenRect.bottom - usableAreaRect.bottom
        val offset = POPUP_TO_SCREEN_EDGE_OFFSET + POPUP_TO_INPUT_FIELD_OFFSET

        // The popup uses the larger gap minus both margins. With 300 px above, 900 below and
        // margins of 60 px, the cap is 840, so a list needing 1200 px is 840 px tall.
        val maxAvailableSpace = (maxOf(spaceAboveInput, spaceBelowInput) - offset)
        return minOf(requiredHeight, maxAvailableSpace)
    }

    private fun calculateRequiredHeight(listView: ListView, width: Int) : Int {
        val adapter: ListAdapter = listView.adapter
        // Each row is measured at the exact inner width with unbounded height, so wrapped text
        // counts fully; passing no convertView inflates a fresh row every time.
        val desiredWidth = View.MeasureSpec.makeMeasureSpec(width - listView.paddingStart - listView.paddingEnd, View.MeasureSpec.EXACTLY)
        var totalHeight = 0
        val count: Int = adapter.count
        for (i in 0 until count) {
            val listItem: View = adapter.getView(i, null, listView)
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            totalHeight += listItem.measuredHeight
        }

        // One divider falls between each pair of rows. Four 150 px rows with 3 px dividers give
        // 600 + 9, plus the list's top and bottom padding.
        return (
                totalHeight +
                        (listView.dividerHeight * (adapter.count - 1)) +
                        listView.paddingTop +
                        listView.paddingBottom
                )
    }

    private fun calculatePopupVerticalOffset(usableAreaRect: Rect, screenRect: Rect, popupHeight: Int) : Int {
        // Ties go below. This matches the larger-gap choice in calculatePopupHeight, so the
        // popup's height fits the side it lands on.
        val popupPlacementBelow = (usableAreaRect.top - screenRect.top) <= (screenRect.bottom - usableAreaRect.bottom)
        return if (popupPlacementBelow) {
            // With TOP gravity this y is taken from the top of the anchor's window, which is why
            // it comes from global rectangles.
            usableAreaRect.bottom + POPUP_TO_INPUT_FIELD_OFFSET
        } else {
            usableAreaRect.top - popupHeight - POPUP_TO_INPUT_FIELD_OFFSET
        }
    }

    private fun getPopupAnchor(): View {
        // showAtLocation uses the anchor only to find the window; the position comes from gravity
        // and offsets.
        return mainAct.mainLayoutContainer ?: this
    }

    private fun getPopupGravity() : Int {
        // Horizontal centring relies on calculatePopupWidth leaving equal space on both sides.
        return Gravity.CENTER_HORIZONTAL or Gravity.TOP
    }

    fun forceCloseDropdown() {
        popupWindow?.dismiss()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dismissing here keeps a popup from outliving the window this view belonged to.
        popupWindow?.dismiss()
    }

    private fun addViewTreeObserverForAutoDismiss() {
        // Each show adds a new layout listener, and the popup's dismissal removes it, however the
        // dismissal happens, so listeners do not pile up over repeated opens.
        viewTreeObserver?.let { observer ->
            val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                // Close the popup once an overlay covers the screen
                if (isOverlaid()) {
                    popupWindow?.dismiss()
                }
            }
            val onDismissListener = PopupWindow.OnDismissListener {
                observer.removeOnGlobalLayoutListener(globalLayoutListener)
            }
            observer.addOnGlobalLayoutListener(globalLayoutListener)
            popupWindow?.setOnDismissListener(onDismissListener)
        }
    }

    private fun isOverlaid() : Boolean {
        // Without that root ancestor the field is never treated as covered.
        val gardafenActivityRoot = findParentViewGroupWithId(this, R.id.gardafen_activity_root) ?: return false
        val isDialogParentVisible = gardafenActivityRoot.findViewById<View>(R.id.dialog_parent)!!.visibility == VISIBLE
        val gardafenAuthOverlayVisible = gardafenActivityRoot.findViewById<View>(R.id.gardafen_auth_overlay)!!.visibility == VISIBLE
        val gardafenBlockingScreenPlaceholderVisible = gardafenActivityRoot.findViewById<View>(R.id.gardafen_blocking_screen_placeholder)!!.visibility == VISIBLE
        val gardafenErrorViewVisible = gardafenActivityRoot.findViewById<View>(R.id.gardafen_error_view)!!.visibility == VISIBLE
        val alertViewVisible = gardafenActivityRoot.findViewById<View>(R.id.alert_view)!!.visibility == VISIBLE

        return isDialogParentVisible || gardafenAuthOverlayVisible || gardafenBlockingScreenPlaceholderVisible || gardafenErrorViewVisible || alertViewVisible
    }

    /**
     * Shares the layout resource for both row kinds and adds labels for accessibility and testing.
     */
    inner class DropDownAdapter(
        context: Context,
        @LayoutRes
        resource: Int,
        objects: List<String>) : ArrayAdapter<String?>(context, resource, objects) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            // Ensure that view has an accessibility label if the item title is empty.
            if (position == 0 && view is TextView && TextUtils.isEmpty(view.text)) {
                view.contentDescription = "No option selected".localizedOrEmpty()
            }
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            // Ensure that view has an accessibility label if the item title is empty.
            view.contentDescription = if (position == 0 && view is TextView && TextUtils.isEmpty(view.text)) {
                "No option selected".localizedOrEmpty()
            } else {
                null
            }
            // Test ids join the spinner's accessibilityMarker and the row position.
            if (ApiInstance.isAutomatedTesting) {
                view.contentDescription =
                    "_PickerOption_" + accessibilityMarker + "|" + position
            }
            return view
        }
    }

    private companion object {
        /**
         * Pixel values are computed once, when the companion object is first used.
         */
        private val POPUP_TO_SCREEN_EDGE_OFFSET = NumberUtils.dpToPx(16)
        private val POPUP_HORIZONTAL_OFFSET = NumberUtils.dpToPx(16)
        private val POPUP_TO_INPUT_FIELD_OFFSET = NumberUtils.dpToPx(4)
    }
}
