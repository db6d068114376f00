/*
 * Shows a bitmap fitted inside the view and lets the user drag four corners, stored in corners as
 * fractions of the bitmap's size. Each onDraw recomputes the fit, then draws the bitmap, a dark
 * mask outside the quadrilateral, the outline and the handles. While a corner is held, it also
 * draws a magnifier. onTouchEvent picks the nearest corner on down and moves it on move. A move is
 * kept only if ScanEngine.valid accepts the new shape. Up or cancel ends the drag.
 */
package ir.talsanor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/** Touch-draggable perspective editor. */
class CropView(context: Context, val bitmap: Bitmap, initial: DoubleArray) : View(context) {
    /**
     * Readable from outside. A drag replaces the whole array with a new one instead of changing it
     * in place.
     */
    var corners: DoubleArray = initial.copyOf()
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val density = resources.displayMetrics.density
    private val rect = RectF()
    /**
     * Index 0..3 of the corner being dragged, or -1 when no drag is active.
     */
    private var active = -1
    /**
     * Screen pixels per bitmap pixel, set by fit.
     */
    private var scale = 1f
    init { setLayerType(LAYER_TYPE_SOFTWARE, null); contentDescription = "\u0686\u0647\u0627\u0631 \u06af\u0648\u0634\u0647 \u062a\u0635\u0648\u06cc\u0631\u061b \u062f\u0633\u062a\u06af\u06cc\u0631\u0647\u200c\u0647\u0627 \u0631\u0627 \u0628\u0647 \u06af\u0648\u0634\u0647\u200c\u0647\u0627\u06cc \u0628\u0631\u06af\u0647 \u0628\u06a9\u0634\u06cc\u062f" }

    private fun fit() {
        // Keeps a 16dp margin on every side. Example: a 1080x1600 view at density 3 with a
        // 2000x3000 bitmap gives min(984/2000, 1504/3000) = 0.492. The image is then 984x1476,
        // placed at left 48, top 62.
        scale = minOf((width - 32 * density) / bitmap.width, (height - 32 * density) / bitmap.height)
        val w = bitmap.width * scale; val h = bitmap.height * scale
        rect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c); fit()
        c.drawColor(Palette.CARD)
        pen.style = Paint.Style.FILL; pen.color = 0xFFFFFFFF.toInt(); c.drawBitmap(bitmap, null, rect, pen)
        val p = FloatArray(8); for (i in 0..7) p[i] = if (i % 2 == 0) rect.left + corners[i].toFloat() * rect.width() else rect.top + corners[i].toFloat() * rect.height()
        // Even-odd fill leaves the area inside both the rect and the quadrilateral unfilled, so
        // only the image outside the selection is darkened.
        val mask = Path().apply { fillType = Path.FillType.EVEN_ODD; addRect(rect, Path.Direction.CW); moveTo(p[0], p[1]); for (i in 1..3) lineTo(p[i * 2], p[i * 2 + 1]); close() }
        pen.color = 0x88000000.toInt(); c.drawPath(mask, pen)
        val edge = Path().apply { moveTo(p[0], p[1]); for (i in 1..3) lineTo(p[i * 2], p[i * 2 + 1]); close() }
        pen.color = Palette.YELLOW; pen.style = Paint.Style.STROKE; pen.strokeWidth = 2 * density; c.drawPath(edge, pen)
        for (i in 0..3) { pen.style = Paint.Style.FILL; pen.color = 0xFFFFFFFF.toInt(); c.drawCircle(p[i * 2], p[i * 2 + 1], 11 * density, pen); pen.color = Palette.YELLOW; c.drawCircle(p[i * 2], p[i * 2 + 1], 6 * density, pen) }
        if (active >= 0) {
            val r = 52 * density
            // The magnifier goes on the horizontal side away from the dragged corner, so the
            // finger does not cover it.
            val cx = if (p[active * 2] < width / 2) width - r - 16 * density else r + 16 * density
            val cy = r + 16 * density
            c.save(); val clip = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }; c.clipPath(clip)
            c.drawColor(0xFFFFFFFF.toInt())
            val zoom = scale * 2.5f
            // Moves the canvas so that, after zooming by 2.5 times the on-screen scale, the
            // corner's bitmap point sits at the magnifier's centre.
            c.translate(cx - corners[active * 2].toFloat() * bitmap.width * zoom, cy - corners[active * 2 + 1].toFloat() * bitmap.height * zoom)
            c.scale(zoom, zoom); c.drawBitmap(bitmap, 0f, 0f, pen); c.restore()
            pen.color = Palette.YELLOW; pen.style = Paint.Style.STROKE; pen.strokeWidth = 2 * density; c.drawCircle(cx, cy, r, pen)
            c.drawLine(cx - 12 * density, cy, cx + 12 * density, cy, pen); c.drawLine(cx, cy - 12 * density, cx, cy + 12 * density, pen)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Picks the corner closest in screen distance, with no distance limit, so any touch
            // grabs some corner. It also asks the parent not to intercept the rest of the gesture.
            MotionEvent.ACTION_DOWN -> { active = (0..3).minByOrNull { Math.hypot((e.x - (rect.left + corners[it * 2] * rect.width())).toDouble(), (e.y - (rect.top + corners[it * 2 + 1] * rect.height())).toDouble()) } ?: 0; parent?.requestDisallowInterceptTouchEvent(true); invalidate(); return true }
            MotionEvent.ACTION_MOVE -> {
                if (active >= 0) {
                    // Converts the touch back to fractions of the image and clamps them to 0..1,
                    // so a corner cannot leave the image.
                    val next = corners.copyOf(); next[active * 2] = ((e.x - rect.left) / rect.width()).toDouble().coerceIn(0.0, 1.0); next[active * 2 + 1] = ((e.y - rect.top) / rect.height()).toDouble().coerceIn(0.0, 1.0)
                    // A rejected shape leaves the corner at its last valid position. The redraw
                    // runs either way.
                    if (ScanEngine.valid(next)) corners = next; invalidate()
                }; return true
            }
            // Clears the drag so the magnifier disappears, and reports a click for accessibility.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { active = -1; invalidate(); performClick(); return true }
        }
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }
}
