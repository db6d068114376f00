/*
 * Draws a fixed illustration centered in the view: a tilted page with a shadow and text bars, four
 * corner brackets and a horizontal scan line. Every size is in dp, multiplied by the display
 * density.
 */
package ir.talsanor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class ScannerArt(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val cx = width / 2f
        val cy = height / 2f
        c.save()
        // Only the page group is rotated; the save/restore pair keeps the brackets and scan line
        // axis-aligned.
        c.rotate(-9f, cx, cy)
        p.color = 0x22A693DC
        // This is drawn first and offset down and to the right of the white page, so it shows as a
        // shadow behind it.
        c.drawRoundRect(cx - 41f * d, cy - 45f * d, cx + 49f * d, cy + 51f * d, 9f * d, 9f * d, p)
        p.color = 0xFFFFFFFF.toInt()
        c.drawRoundRect(cx - 47f * d, cy - 50f * d, cx + 43f * d, cy + 46f * d, 9f * d, 9f * d, p)
        p.color = 0xFFD8D0EC.toInt()
        // Four bars, each 4dp tall and 13dp below the previous one.
        repeat(4) { c.drawRoundRect(cx - 30f * d, cy - 20f * d + it * 13f * d, cx + 26f * d, cy - 16f * d + it * 13f * d, 2f * d, 2f * d, p) }
        c.restore()
        p.color = 0xFF7154D8.toInt()
        p.strokeWidth = 3f * d
        p.style = Paint.Style.STROKE
        val l = cx - 64f * d; val t = cy - 47f * d; val r = cx + 64f * d; val b = cy + 47f * d; val arm = 18f * d
        // Each corner gets two inward arms: left corners point right, right corners point left,
        // top corners point down and bottom corners point up.
        for (left in intArrayOf(0, 1)) for (top in intArrayOf(0, 1)) {
            val x = if (left == 0) l else r; val y = if (top == 0) t else b
            c.drawLine(x, y, x + if (left == 0) arm else -arm, y, p)
            c.drawLine(x, y, x, y + if (top == 0) arm else -arm, p)
        }
        p.color = 0xFFA280CD.toInt()
        c.drawLine(cx - 73f * d, cy + 6f * d, cx + 73f * d, cy + 6f * d, p)
        // Restoring fill style lets the next onDraw fill the page shapes again.
        p.style = Paint.Style.FILL
    }
}
