/*
 * Lays out a field's child views inside a ConstraintLayout and paints a rounded background for
 * them from the field's layout: a fill, an optional drop shadow with space kept free below it, and
 * a solid or dashed border drawn over the children. create adds the container to the root, copies
 * the container's current constraints into the shared constraintSet, and passes the first field
 * layout's containerFields to the UI factory. init sets the paints and padding once. The border
 * rectangle and clip path are rebuilt on the first draw after each layout. Child values are
 * collected into a map keyed by child field name and set back from one, and a shade and a spinner
 * are added on first use to show progress.
 */
package com.gardafen.members.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IndicatorViewActions
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.views.Spinner
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner
import kotlin.math.roundToInt

class Container(context: Context, private val tdField: Field) : ConstraintLayout(context), FieldValueHandler,
    IndicatorViewActions {

    companion object {
        var TYPE = "container"

        fun create(
            context: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int,
            uiFactory: UIFactory
        ): Boolean {
            val container = Container(context, field)
            UIFactory.Helpers.addToRootView(container, root, position)
            container.constraintSet.clone(container)

            UIFactory.Helpers.applyFieldLayoutParams(
                context,
                field
            )

            try {
                // Throws if fieldLayouts is empty or its first entry has no containerFields. The
                // catch only logs, so the container stays in the root with no children.
                val fields = field.fieldLayouts[0].containerFields!!
                uiFactory.setContainerLayout(
                    container,
                    field,
                    fields
                )
            } catch (e: Exception) {
                Logger.TDLogE(this, "setContainerLayout error: ${e.message}")
            }

            // Returns true even when the child layout failed.
            return true
        }
    }

    /**
     * Stroke width stays at the Paint default of 0 unless borderThickness is set, and
     * setBorderRect then insets the border by 0.
     */
    private val paintStroke: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val paintFill: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density: Float = resources.displayMetrics.density
    private val borderRect = RectF()
    private val clippingPath = Path()
    private var dropShadowPaint: Paint? = null
    private var cornerRadius: Float = 0.toFloat()
    val constraintSet = ConstraintSet()

    private val drawFill: Boolean
        get() = (tdField.layout != null && tdField.layout?.backgroundColor != null)

    private val drawStroke: Boolean
        get() = (tdField.layout != null && tdField.layout?.borderThickness != null
                && tdField.layout?.borderThickness != 0.toFloat())

    /**
     * Extra bottom space in pixels for the drop shadow, e.g. 30 px at density 2. It feeds both the
     * bottom padding and the bottom edge of the border rectangle.
     */
    private val bottomOffset: Int
        get() {
            return if (hasDropShadow) (15 * density).roundToInt() else 0
        }

    private val hasDropShadow: Boolean
        get() = (tdField.layout != null && tdField.layout?.backgroundStyle == BackgroundStyle.DROP_SHADOW)

    init {
        tdField.view = this
        // Below API 28, shadow layers on shapes render only in software, so the view switches to a
        // software layer; the setLayerType override below keeps it there.
        if (hasDropShadow && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        val layout = tdField.layout
        if (layout != null) {
            // Clears the not-drawing flag that ViewGroups set by default, since this container
            // paints its own background.
            setWillNotDraw(false)

            if (drawFill) {
                paintFill.color =
                    ColorUtils.colorForColorString(context, tdField.layout?.backgroundColor!!)
            }
            setPadding(0, 0, 0, bottomOffset)
            tdField.layout?.borderThickness?.let {
                val strokeWidth = it * density
                paintStroke.strokeWidth = strokeWidth
                tdField.layout?.borderColor?.let {
                    // borderColor is used as a ready color int, unlike backgroundColor, which goes
                    // through ColorUtils.
                    paintStroke.color = it
                }
                // Padding equals the stroke width so children sit inside the border. For example,
                // thickness 1.5 at density 2 gives a 3 px stroke and 3 px padding, plus
                // bottomOffset at the bottom. This replaces the padding set just above.
                val offset = strokeWidth.toInt()
                setPadding(offset, offset, offset, offset + bottomOffset)

                if (layout.backgroundStyle == BackgroundStyle.DASHED_BORDER) {
                    // Each dash and each gap is 5 dp long.
                    val dashGap = 5 * density
                    paintStroke.pathEffect = DashPathEffect(floatArrayOf(dashGap, dashGap), 0.0f)
                }
            }

            if (layout.backgroundStyle == BackgroundStyle.DROP_SHADOW) {
                // White shape painted under the fill to cast the shadow: blur radius 10 dp,
                // shifted down 3.25 dp, with no horizontal shift.
                dropShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    setShadowLayer(
                        10.0f * density,
                        0.0f,
                        3.25f * density,
                        0x30000000
                    )
                }
            }

            tdField.layout?.cornerRadius?.let {
                // Converted to pixels. It stays 0, which gives square corners, when the layout has
                // no radius.
                cornerRadius = it * density
            }
        }
    }

    /**
     * Built on first access. This adds the spinner as a child and centers it at Spinner.sizePx by
     * pinning all four sides to the parent, and applyTo pushes the whole shared constraintSet to
     * the container.
     */
    private val progressSpinner: TDProgressSpinner by lazy {
        TDProgressSpinner(context).apply {
            id = View.generateViewId()
            this@Container.addView(this)
            constraintSet.constrainWidth(id, Spinner.sizePx(context))
            constraintSet.constrainHeight(id, Spinner.sizePx(context))
            constraintSet.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            constraintSet.applyTo(this@Container)
        }
    }

    /**
     * MATCH_CONSTRAINT width and height with both sides connected make the shade cover the whole
     * container.
     */
    private val progressShade: View by lazy {
        View(context).apply {
            id = View.generateViewId()
            setBackgroundColor(0xDFFFFFFF.toInt())
            // View has no addView, so this call resolves to the container's own addView.
            addView(this)
            constraintSet.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.connect(
                id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            constraintSet.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            constraintSet.connect(
                id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            constraintSet.applyTo(this@Container)
        }
    }

    /**
     * Draw order is shadow shape, fill, children, then border, so the stroke lies over child
     * content at the edges. The rectangle is computed here rather than in layout because onLayout
     * empties it.
     */
    override fun dispatchDraw(canvas: Canvas) {
        if (borderRect.isEmpty) {
            setBorderRect()
        }
        dropShadowPaint?.let {
            borderRect.let {
                // The shadow shape is pulled in 10 dp on each side, so the shadow is narrower than
                // the fill.
                canvas.drawRoundRect(
                    it.left + (10 * density),
                    it.top,
                    it.right - (10 * density),
                    it.bottom,
                    cornerRadius,
                    cornerRadius,
                    dropShadowPaint!!
                )
            }
        }
        if (drawFill) canvas.drawRoundRect(
            borderRect,
            cornerRadius,
            cornerRadius,
            paintFill
        )
        super.dispatchDraw(canvas)
        if (drawStroke) canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paintStroke)
    }

    /**
     * Insets by half the stroke so the centered stroke stays inside the view, and leaves
     * bottomOffset free for the shadow. For example, 200×100 px with a 4 px stroke and a 30 px
     * offset gives (2, 2, 198, 68). The clip path is built from the same rectangle.
     */
    private fun setBorderRect() {
        val inset: Float = paintStroke.strokeWidth / 2.0f
        borderRect.set(
            inset,
            inset,
            (width.toFloat()) - inset,
            (height.toFloat()) - inset - bottomOffset
        )
        clippingPath.addRoundRect(
            borderRect,
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
    }

    override fun drawChild(canvas: Canvas, child: View?, drawingTime: Long): Boolean {
        if (borderRect.isEmpty) {
            setBorderRect()
        }
        // Clips every child, including the progress shade and spinner, to the rounded border
        // shape.
        canvas.clipPath(clippingPath)
        return super.drawChild(canvas, child, drawingTime)
    }

    /**
     * Collects values from direct children only. Children with no field or a null value are left
     * out, and a later child with the same field name overwrites an earlier one. A nested
     * Container adds its own map as its value.
     */
    override fun getFieldValue(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()

        for (view in children) {
            if (view is FieldValueHandler) {
                if (view.field == null) {
                    continue
                }
                val value = view.fieldValue ?: continue
                map[view.field.name] = value
            }
        }

        return map
    }

    override fun getField(): Field {
        return this.tdField
    }

    override fun setFieldValue(value: Any?) {
        // Any value other than a HashMap is ignored.
        if (value !is HashMap<*, *>) {
            return
        }
        // Unchecked cast: the keys are treated as field names.
        val map = value as HashMap<String, Any?>

        for (view in children) {
            if (view is FieldValueHandler) {
                if (view.field == null) {
                    continue
                }
                // Only names present as keys are set. An explicit null value is passed on to that
                // child, while a missing key leaves the child unchanged.
                if (map.containsKey(view.field.name)) {
                    view.fieldValue = map[view.field.name]
                }
            }
        }
    }

    /**
     * Forwards to direct children only; nested containers forward the call further themselves.
     */
    override fun onConfigurationChanged() {
        for (view in children) {
            if (view is FieldValueHandler) {
                view.onConfigurationChanged()
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Empties the rectangle and the path so the next draw rebuilds them for the new size. The
        // path must be reset because addRoundRect appends to it.
        borderRect.setEmpty()
        clippingPath.reset()

        super.onLayout(changed, l, t, r, b)
    }

    /**
     * While a drop shadow is set, any requested layer type is replaced by software below API 28.
     */
    override fun setLayerType(layerType: Int, paint: Paint?) {
        super.setLayerType(
            if (hasDropShadow && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                LAYER_TYPE_SOFTWARE
            } else {
                layerType
            }, paint
        )
    }

    override fun conditionalFieldAction() {
    }

    override fun startActivityIndicatorView() {
        // The shade is touched first, so on first use it is added before the spinner and the
        // spinner draws on top of it.
        progressShade.visibility = View.VISIBLE
        progressSpinner.visibility = View.VISIBLE
    }

    override fun stopActivityIndicatorView() {
        // Calling this before any start creates both views and then hides them.
        progressShade.visibility = View.GONE
        progressSpinner.visibility = View.GONE
    }

    override fun getBottomMargin(): Int {
        return 0
    }
}
