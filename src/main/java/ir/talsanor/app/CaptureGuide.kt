/*
 * Passive overlay that outlines a four-corner shape from normalized coordinates given through
 * show. show copies the array, so later changes to the caller's array do not alter what is drawn.
 * It also stores the ready flag and requests a redraw. onDraw scales each x by the view width and
 * each y by its height, then fills, strokes and marks the corners. Passing null clears the
 * overlay.
 */
package ir.talsanor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Transparent overlay that draws the detected page quadrilateral. */
class CaptureGuide(c: Context) : View(c) {
    /**
     * Eight values in order x0,y0 through x3,y3, each a fraction of the view's width or height.
     */
    private var points: DoubleArray? = null
    private var stable = false
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isClickable = false
        contentDescription = "\u06a9\u0627\u062f\u0631 \u0632\u0631\u062f \u062a\u0634\u062e\u06cc\u0635 \u0632\u0646\u062f\u0647\u0654 \u0628\u0631\u06af\u0647"
    }

    fun show(p: DoubleArray?, ready: Boolean) {
        points = p?.copyOf(); stable = ready; invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val p = points ?: return
        val d = resources.displayMetrics.density
        val path = Path()
        // With x = 0.5 on a 1080 px wide view, the point lands at 540 px.
        path.moveTo((p[0] * width).toFloat(), (p[1] * height).toFloat())
        for (i in 1..3) path.lineTo((p[i * 2] * width).toFloat(), (p[i * 2 + 1] * height).toFloat())
        path.close()
        pen.style = Paint.Style.FILL
        pen.color = if (stable) 0x20FFD84D else 0x0FFFD84D
        canvas.drawPath(path, pen)
        pen.style = Paint.Style.STROKE
        // The stroke is 3dp when stable and 2dp otherwise, converted to pixels by the display
        // density.
        pen.strokeWidth = (if (stable) 3 else 2) * d
        pen.color = Palette.YELLOW
        canvas.drawPath(path, pen)
        pen.style = Paint.Style.FILL
        for (i in 0..3) canvas.drawCircle((p[i * 2] * width).toFloat(), (p[i * 2 + 1] * height).toFloat(), 4 * d, pen)
    }
}
