/*
 * Shows a stacked bar graph, built with Compose, from the "graph" entry of a Field's data. The
 * view registers itself on its Field when constructed. The graph data is parsed lazily on first
 * composition: it goes through the registered JSONObject deserializer and then through
 * StackedBarGraphData.Factory. The companion's create builds the view and inserts it into the root
 * at the given position, then applies field layout params only for ConstraintLayout roots.
 *
 * Draws a stacked bar chart in Compose: a Canvas paints the axes, optional grid lines, y-axis
 * labels and one two-part bar per column, and a Row over the same padded area places the x-axis
 * labels. Column x positions go into the shared companion list xAxisGridPosition at the start of
 * each draw pass and are cleared at its end. Bar placement therefore depends on that list being
 * built first, from defaultXAxisLabels and numberOfColumns. Bar heights scale each value against
 * labelMax, and DrawXLabel gives each label its own TalkBack text.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.stackedbargraph.StackedBarGraphData
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.views.StackedBarGraph.Companion.xAxisGridPosition
import com.gardafen.ui.NumberUtils
import org.json.JSONObject

/**
 * Stacked Bar Graph implementation.
 */
class StackedBarGraph(context: Context, private val field: Field) : AbstractComposeView(context) {

    init {
        // Runs at construction, so the field points to this view before it is added or composed.
        field.view = this
    }

    /**
     * Parsing runs once, on the first Content call; a null result is cached too, so a failed parse
     * leaves the graph empty for the view's lifetime.
     */
    private val graphData: StackedBarGraphData? by lazy { parseGraphData() }

    @Composable
    override fun Content() {
        graphData?.let { BarGraph(graphData = it) }
    }

    private fun parseGraphData(): StackedBarGraphData? {
        val json = Misc.fieldDataObject(field, GRAPH_DATA)
        // Runs the registered JSONObject deserializer, falling back to the raw object when it is missing or yields null.
        val jsonObject = if (json is JSONObject) {
            val deserializable = runCatching {
                val found = JsonDeserializableContainer.jsonDeserializableMap[JSONObject::class]
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}. " +
                            "It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                    )
                @Suppress("UNCHECKED_CAST")
                found as? JsonDeserializable<JSONObject>
                    ?: throw IllegalStateException("Deserializable [${found::class}] can not be cast to [${JSONObject::class}]")
            }.onFailure {
                Logger.TDLogE(JsonDeserializableContainer, it.message)
            }.getOrNull()
            deserializable?.fromJsonOrNull(json) ?: json
        } else {
            // Absent or non-JSONObject graph data yields null, so nothing is drawn.
            null
        }
        return jsonObject?.let(StackedBarGraphData.Factory::fromJson)
    }

    companion object {
        const val TYPE = "barGraph"
        const val GRAPH_DATA = "graph"
        const val BAR_SPACER_HEIGHT = 5f
        const val BAR_BACKGROUND_COLOR = "0xEFF1F1"
        /**
         * Held in the companion, so every StackedBarGraph instance shares this list, and nothing
         * here clears it.
         */
        val xAxisGridPosition = mutableListOf<Float>()

        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int): Boolean {
            val barGraph = StackedBarGraph(context, field)

            val fieldAdded = UIFactory.Helpers.addFieldWithParams(
                activity = context,
                root = root,
                position = position,
                view = barGraph,
                field = field
            )

            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(activity = context, field = field)
            }

            // Reports only whether the field was added; the layout-param step does not affect the
            // result.
            return fieldAdded
        }
    }
}

@Composable
fun BarGraph(graphData: StackedBarGraphData) {
    // Missing settings fall back to defaults: column names shown, one column, grid on, a scale
    // maximum of 100 and zero steps.
    val showColumnName = graphData.showColumnName ?: true
    val numberOfColumns = graphData.numberOfColumns ?: 1
    val showGrid = graphData.showGrid ?: true
    val labelMax = graphData.label?.labelMax ?: 100
    val steps = graphData.label?.steps
    val numOfSteps = steps ?: 0
    // paddingSize is in dp and is applied to both the Canvas and the label Row, which keeps the
    // labels aligned with the chart area.
    val paddingSize = 32
    val cornerRadius = 10
    // barPadding is a divisor, not a pixel amount: each bar is shifted right from its grid line by
    // a sixth of its width.
    val barPadding = 6

    // Config for position texts in Y Axis
    val paint = android.graphics.Paint()
    // Right alignment makes each y label end at the x passed to drawText, so at -10f the text sits
    // in the left padding, just outside the axis.
    paint.textAlign = android.graphics.Paint.Align.RIGHT
    paint.textSize = NumberUtils.dpToPx(12).toFloat()
    paint.color = Color.Gray.toArgb()

    Canvas(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(paddingSize.dp),

        onDraw = {

            // Y AXIS VERTICAL DRAW
            if(graphData.label != null) {
                // The vertical axis is drawn only when there is a y scale.
                drawLine(Color.Black, Offset(0f, 0f), Offset(0f, size.height))
            }

            // X AXIS HORIZONTAL DRAW
            drawLine(Color.Black, Offset(0f, size.height), Offset(size.width, size.height))

            // Y AXIS LABEL VALUE
            graphData.label?.labelValues?.let { yLabels ->
                yLabels.reversed().forEachIndexed { index, value ->
                    val lineHeight = size.height * index / (if (numOfSteps > 0) numOfSteps else maxOf(yLabels.size - 1, 1))
                    // Values are reversed so the last one is drawn at the top (y = 0); with height
                    // 200 and 4 steps, the five labels fall at 0, 50, 100, 150 and 200.
                    if (showGrid) {
                        drawLine(
                            Color.Gray,
                            Offset(0f, lineHeight),
                            Offset(size.width, lineHeight)
                        )
                    }
                    // The +15f moves each label below its grid line, and the native canvas is used
                    // because the Paint is an android.graphics.Paint.
                    drawContext.canvas.nativeCanvas.drawText(
                        value,
                        -10f,
                        lineHeight + 15f,
                        paint
                    )
                }
            }

            val columns = graphData.columns
            // X LINE AXIS DRAW IN COLUMN/RECT POSITION
            // Guarda las posiciones de las barras del gráfico a partir X=0
            xAxisGridPosition.add(0f)
            graphData.defaultXAxisLabels?.forEachIndexed { index, _ ->
                val stepWidth = size.width * (index + 1) / numberOfColumns
                if (showGrid) {
                    drawLine(Color.Gray, Offset(stepWidth, size.height), Offset(stepWidth, 0f))
                }
                // With width 400 and 4 columns the list becomes 0, 100, 200, 300, 400, so entry
                // index is the left edge of column index.
                xAxisGridPosition.add(stepWidth)
            }

            columns?.forEachIndexed { index, column ->
                // Bar width es el ancho de la barra de columnName en el eje X dependiendo de la cantidad de columnas y el columnName.
                val barWidth =
                    (if (xAxisGridPosition.size > 1) (xAxisGridPosition[1] - xAxisGridPosition[0]) * 3 / 4
                    else 0f).toFloat()
                //Altura para barras de asleep e inBed
                var inBedTop = (column.inBedValue / labelMax.toFloat()) * size.height
                // Heights are fractions of labelMax times the canvas height: with labelMax 100 and
                // height 200, inBed 60 gives 120 and asleep 40 gives 80. Bars take three quarters
                // of the first grid gap, so a 100 px gap gives a 75 px bar offset 12.5 px.
                var asleepTop = (column.asleepValue / labelMax.toFloat()) * size.height

                // Para no romper barra mas alta si valor se a infinito
                if (inBedTop > size.height)
                    // Values above labelMax are capped at the full height so the bar stays inside
                    // the chart.
                    inBedTop = size.height.toFloat()
                if (asleepTop > size.height)
                    asleepTop = size.height.toFloat()

                //Ajuste para padding entre barras
                val barOffsetX = (xAxisGridPosition.getOrElse(index) { size.width * index / numberOfColumns } + (barWidth / barPadding))

                // Dibuja barra superior (inBed del gráfico)
                val cornerRadius = CornerRadius(cornerRadius.toFloat(), cornerRadius.toFloat())
                // cornerSpace is the part of the inBed bar that shows above the asleep bar, and
                // only that part is drawn as the rounded inBed segment.
                val cornerSpace = inBedTop - asleepTop
                // When more than 5 px of inBed shows, its segment is cut 5 px short; in the 120/80
                // example it runs from y 80 to 115, and the asleep bar starts at 120.
                val radiusSpace = if (cornerSpace <= 5f) 0f else 5f

                // Si no hay value dibuja la barra con fondo gris y poder establecer padding entre las barras por columnName
                if (graphData.label == null) {
                    // Without a y scale, each column gets a light full-height track behind its
                    // bars.
                    drawRect(
                        Color(ColorUtils.colorFromHex("0xEFF1F1", 1)),
                        Offset(barOffsetX, 0f),
                        Size(barWidth, size.height)
                    )
                }

                // Dibuja TOP inBed de la barra por componente estetico de bordes redondeados
                val path = Path().apply {
                    // Only the top corners are rounded, so the bar gets a rounded cap while its
                    // lower edge stays square.
                    addRoundRect(
                        RoundRect(
                            Rect(
                                Offset(barOffsetX, size.height - inBedTop),
                                Size(barWidth, cornerSpace - radiusSpace)
                            ), topLeft = cornerRadius, topRight = cornerRadius
                        )
                    )
                }
                drawPath(
                    path, Color(ColorUtils.colorFromHex(column.inBedColor, 1)),
                )

                // The asleep segment runs from its top down to the x axis.
                drawRect(
                    Color(ColorUtils.colorFromHex(column.asleepColor, 1)),
                    Offset(barOffsetX, size.height - asleepTop), Size(barWidth, asleepTop)
                )
            }
            xAxisGridPosition.clear()
        })

    val columnsLabels = graphData.defaultXAxisLabels
    // Column/rectangle names
    if (showColumnName) {
        // The Row mirrors the Canvas padding except at the bottom, where 8 dp places the labels
        // inside the Canvas's bottom padding, below the x axis.
        Row(
            Modifier
                .fillMaxSize()
                .padding(
                    start = paddingSize.dp,
                    top = paddingSize.dp,
                    end = paddingSize.dp,
                    bottom = 8.dp
                ),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Bottom
        ) {
            // Each label entry is split into its visible text and its spoken description.
            columnsLabels?.forEach { (value, textToTalkBack) ->
                DrawXLabel(value = value, textToTalkBack = textToTalkBack)
            }
        }
    }
}

@Composable
fun RowScope.DrawXLabel(value: String, textToTalkBack: String) {
    // Merging and then clearing the semantics makes TalkBack announce only textToTalkBack, not the
    // visible value. weight(1f) gives every label an equal share of the row.
    Box(
        Modifier
            .semantics(mergeDescendants = true) {}
            .clearAndSetSemantics { contentDescription = textToTalkBack }
            .fillMaxHeight()
            .weight(1f),
        contentAlignment = Alignment.TopStart
    ) {
        // The text sits at the bottom center of its full-height cell.
        Text(
            value,
            Modifier.align(Alignment.BottomCenter)
        )
    }
}
