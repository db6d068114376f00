/*
 * Draws a small stroked line icon picked by a string key, designed on a 24-unit grid and stretched
 * to fit the drawable's bounds. The draw method saves the canvas, maps the grid onto the bounds,
 * draws the shapes for the key, then restores the canvas. A key not matched in the when block
 * draws a circle with two joined strokes inside it. One shared pen holds the stroke style, tint,
 * alpha and colour filter for every shape.
 */
package ir.talsanor.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable

/** Line icons for native controls, drawn on a 24x24 grid. */
class AppIcon(private val kind: String, private val tint: Int = Palette.INK) : Drawable() {
    /**
     * A round cap and join keep short segments and sharp corners smooth. The stroke width is in
     * grid units, so it scales with the bounds.
     */
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.7f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; color = tint
    }
    override fun draw(c: Canvas) {
        c.save()
        // Bounds of 48x48 give a scale of 2, so grid point (12,12) lands 24 px right and 24 px
        // down from the bounds' top-left corner. Bounds that are not square stretch the icon
        // unevenly.
        c.translate(bounds.left.toFloat(), bounds.top.toFloat()); c.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (kind) {
            "camera" -> { c.drawRoundRect(3f, 6f, 21f, 20f, 3f, 3f, pen); line(c, 7f, 6f, 9f, 3f, 15f, 3f, 17f, 6f); c.drawCircle(12f, 13f, 4f, pen) }
            "flash" -> line(c, 13f, 2f, 5f, 13f, 11f, 13f, 10f, 22f, 19f, 10f, 13f, 10f, 13f, 2f)
            "gallery" -> { c.drawRoundRect(3f, 3f, 21f, 21f, 3f, 3f, pen); c.drawCircle(8f, 8f, 1.3f, pen); line(c, 4f, 18f, 9f, 12f, 13f, 16f, 17f, 11f, 21f, 16f) }
            "edit" -> { line(c, 4f, 20f, 5f, 14f, 17f, 2f, 22f, 7f, 10f, 19f, 4f, 20f); line(c, 14f, 5f, 19f, 10f) }
            "adjust" -> { for (x in 0..2) { val px = 5f + x * 7f; line(c, px, 3f, px, 21f); c.drawCircle(px, if (x == 1) 15f else 8f, 2.4f, pen) } }
            "crop" -> { line(c, 7f, 2f, 7f, 17f, 22f, 17f); line(c, 2f, 7f, 17f, 7f, 17f, 22f) }
            "rotate" -> { c.drawArc(4f, 4f, 20f, 20f, 30f, 290f, false, pen); line(c, 14f, 3f, 20f, 3f, 20f, 9f) }
            "auto" -> { line(c, 3f, 8f, 3f, 3f, 8f, 3f); line(c, 16f, 3f, 21f, 3f, 21f, 8f); line(c, 21f, 16f, 21f, 21f, 16f, 21f); line(c, 8f, 21f, 3f, 21f, 3f, 16f); c.drawCircle(12f, 12f, 3f, pen) }
            "back" -> line(c, 15f, 5f, 8f, 12f, 15f, 19f)
            "next" -> line(c, 9f, 5f, 16f, 12f, 9f, 19f)
            "done" -> line(c, 4f, 12f, 9f, 17f, 20f, 6f)
            "pdf" -> { line(c, 6f, 2f, 15f, 2f, 20f, 7f, 20f, 22f, 4f, 22f, 4f, 2f, 6f, 2f); line(c, 14f, 2f, 14f, 8f, 20f, 8f); line(c, 8f, 13f, 16f, 13f); line(c, 8f, 17f, 14f, 17f) }
            "add" -> { line(c, 12f, 4f, 12f, 20f); line(c, 4f, 12f, 20f, 12f) }
            "more" -> { listOf(5f, 12f, 19f).forEach { c.drawCircle(12f, it, 1f, pen) } }
            "send" -> { line(c, 3f, 10f, 21f, 3f, 14f, 21f, 11f, 13f, 3f, 10f); line(c, 11f, 13f, 21f, 3f) }
            else -> { c.drawCircle(12f, 12f, 8f, pen); line(c, 12f, 7f, 12f, 12f, 16f, 14f) }
        }
        // Undoes the translate and scale so the caller's canvas is left as it was.
        c.restore()
    }
    /**
     * Takes flat x,y pairs. It moves to the first pair and draws lines through the rest. The path
     * stays open unless the last pair repeats the first, as "flash" and "pdf" do.
     */
    private fun line(c: Canvas, vararg xy: Float) {
        val p = Path().apply { moveTo(xy[0], xy[1]); var i = 2; while (i < xy.size) { lineTo(xy[i], xy[i+1]); i += 2 } }
        c.drawPath(p, pen)
    }
    /**
     * Alpha and the colour filter are set on the shared pen, so they apply to every shape of the
     * icon.
     */
    override fun setAlpha(alpha: Int) { pen.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { pen.colorFilter = cf }
    /**
     * Only the strokes cover pixels and the rest of the bounds stays transparent, so the drawable
     * reports itself as translucent.
     */
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
