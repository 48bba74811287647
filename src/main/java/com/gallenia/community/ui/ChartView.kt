/*
 * Draws one or more float series either as filled line charts or as bars, all scaled against the
 * largest value across every series. onDraw computes the padding and plot area, then draws four
 * grid lines with value labels, thinned x-axis labels and an optional legend. It then passes the
 * same geometry to drawLines or drawBars. The public properties are read on every draw, and
 * assigning them does not redraw by itself. The number of x slots n is taken from the first
 * series.
 */
package com.gallenia.community.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * 自定义图表控件，支持折线图（填充）和柱状图
 */
class ChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class Mode { LINE, BAR }

    var mode = Mode.LINE
    /**
     * Each inner list is one series, and index i of every series falls in x slot i.
     */
    var series: List<List<Float>> = emptyList() // 多系列数据
    var labels: List<String> = emptyList()
    /**
     * Series pick their color by index modulo the list size, so a fourth series reuses the first
     * color.
     */
    var colors: List<Int> = listOf(
        Color.rgb(124, 77, 255), Color.rgb(0, 188, 212), Color.rgb(255, 145, 0)
    )
    var showLegend = false

    private val axisPaint = Paint().apply { color = Color.rgb(180, 180, 180); strokeWidth = 2f; isAntiAlias = true }
    private val textPaint = Paint().apply { color = Color.rgb(120, 120, 120); textSize = 26f; isAntiAlias = true }
    private val legendPaint = Paint().apply { textSize = 26f; isAntiAlias = true }
    private val fillPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        // The top padding grows when the legend is shown, because the legend text is drawn at y =
        // 36.
        val padL = 50f; val padR = 20f; val padT = if (showLegend) 70f else 30f; val padB = 40f
        val cw = w - padL - padR; val ch = h - padT - padB
        val allMax = series.flatMap { it }.maxOrNull() ?: 0f
        // The floor of 1 keeps every division by maxV defined when all values are zero or
        // negative.
        val maxV = maxOf(allMax, 1f)
        val n = series.firstOrNull()?.size ?: 0
        if (n == 0) return

        // Y 轴网格
        for (i in 0..3) {
            val y = padT + ch * i / 3f
            canvas.drawLine(padL, y, w - padR, y, Paint(axisPaint).apply { color = Color.rgb(235, 235, 235) })
            // Grid lines run from top (i = 0) to baseline (i = 3), each labelled maxV*(3-i)/3. For
            // example, maxV 300 gives labels 300, 200, 100 and 0.
            val v = maxV * (3 - i) / 3f
            // Values of 10000 or more are shown in units of 10000 with a "w" suffix and truncated,
            // so 25000 becomes "2w".
            val label = if (v >= 10000) "${(v / 10000).toInt()}w" else v.toInt().toString()
            canvas.drawText(label, 4f, y + 8f, textPaint)
        }

        // X 轴标签
        if (labels.isNotEmpty()) {
            val step = cw / n
            // Only every labelEvery-th label is drawn. For example, n = 20 gives 3, so labels at
            // 0, 3, …, 18 are drawn, seven in all.
            val labelEvery = maxOf(1, n / 6)
            for (i in labels.indices) {
                if (i % labelEvery == 0) {
                    // Centers the text under the midpoint of slot i.
                    val x = padL + step * i + step / 2 - textPaint.measureText(labels[i]) / 2
                    canvas.drawText(labels[i], x, h - 10f, textPaint)
                }
            }
        }

        // 图例
        if (showLegend) {
            // Legend entries run left to right, each advanced by its text width plus a 30px gap.
            var lx = padL
            series.indices.forEach { si ->
                val c = colors[si % colors.size]
                legendPaint.color = c
                canvas.drawText("系列${si + 1}", lx, 36f, legendPaint)
                lx += legendPaint.measureText("系列${si + 1}") + 30f
            }
        }

        when (mode) {
            Mode.LINE -> drawLines(canvas, padL, padT, cw, ch, maxV, n)
            Mode.BAR -> drawBars(canvas, padL, padT, cw, ch, maxV, n)
        }
    }

    private fun drawLines(canvas: Canvas, left: Float, top: Float, cw: Float, ch: Float, maxV: Float, n: Int) {
        // Each point sits at the center of its slot of width cw/n.
        val step = cw / n
        series.forEachIndexed { si, values ->
            val line = Paint().apply { color = colors[si % colors.size]; strokeWidth = 4f; style = Paint.Style.STROKE; isAntiAlias = true }
            // The fill uses the series color at alpha 40 of 255. It is drawn before the stroke so
            // the line stays on top.
            fillPaint.color = colors[si % colors.size]; fillPaint.alpha = 40
            val linePath = Path()
            val fillPath = Path()
            values.forEachIndexed { i, v ->
                val x = left + step * i + step / 2
                // The y axis is inverted: v = maxV maps to top, and v = 0 maps to the baseline
                // top+ch.
                val y = top + ch - (v / maxV) * ch
                // The fill path starts on the baseline under the first point and then follows the
                // line. After the loop it drops back to the baseline under the last slot and
                // closes, enclosing the area under the curve.
                if (i == 0) { linePath.moveTo(x, y); fillPath.moveTo(x, top + ch); fillPath.lineTo(x, y) }
                else { linePath.lineTo(x, y); fillPath.lineTo(x, y) }
                // 数据点
                canvas.drawCircle(x, y, 6f, Paint(line).apply { style = Paint.Style.FILL })
            }
            fillPath.lineTo(left + step * (n - 1) + step / 2, top + ch); fillPath.close()
            canvas.drawPath(fillPath, fillPaint)
            canvas.drawPath(linePath, line)
        }
    }

    private fun drawBars(canvas: Canvas, left: Float, top: Float, cw: Float, ch: Float, maxV: Float, n: Int) {
        val step = cw / n
        // Each bar is half a slot wide, and series are shifted by barW/series.size each. For
        // example, step 100 and two series give offsets 0 and 25 with 40px-wide bars, so the bars
        // overlap by 15px.
        val barW = step * 0.5f
        series.forEachIndexed { si, values ->
            val bar = Paint().apply { color = colors[si % colors.size]; style = Paint.Style.FILL; isAntiAlias = true }
            val offset = (barW / series.size) * si
            values.forEachIndexed { i, v ->
                val x = left + step * i + step / 2 - barW / 2 + offset
                // Bar height is proportional to v/maxV and rises from the baseline.
                val barH = (v / maxV) * ch
                canvas.drawRoundRect(x, top + ch - barH, x + barW * 0.8f, top + ch, 4f, 4f, bar)
            }
        }
    }
}
