/*
 * Holds the app's colour constants and code-built drawables and layouts. dp converts
 * density-independent units to pixels. surface builds the diagonal-gradient rounded rectangle that
 * dark and decorate reuse. root installs its own content view, so it replaces a setContentView
 * call.
 */
package ir.talsanor.app

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.widget.LinearLayout

object Palette {
    const val INK = 0xFF31263F.toInt()
    const val MUTED = 0xFF796C89.toInt()
    const val BG = 0xFFF4F0FA.toInt()
    const val LIGHT = 0xFFF8F2FF.toInt()
    const val SOFT = 0xFFE9DDF8.toInt()
    const val DIM = 0xFFCABBDD.toInt()
    const val PURPLE = 0xFF8659CB.toInt()
    const val CARD = 0xFF30253F.toInt()
    const val CARD_END = 0xFF453254.toInt()
    const val YELLOW = 0xFFFFD84D.toInt()

    /**
     * The result is truncated. For example, 1 at density 2.75 gives 2 px.
     */
    fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()
    /**
     * The border is darker only when the gradient starts at CARD, which is how dark() gets its
     * outline.
     */
    fun surface(c: Context, from: Int = 0xFFFEFCFF.toInt(), to: Int = 0xFFF4EBFF.toInt(), radius: Int = 18) = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(from, to)).apply { cornerRadius = dp(c, radius).toFloat(); setStroke(dp(c, 1), if (from == CARD) 0xFF594468.toInt() else 0xFFDCD0EA.toInt()) }
    /**
     * A screen's content: a vertical right-to-left column on BG under light system bars, padded
     * clear of them.
     */
    fun root(a: Activity): LinearLayout {
        fun dp(n: Int) = dp(a, n)
        a.window.statusBarColor = BG
        a.window.navigationBarColor = BG
        a.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(BG)
            setPadding(dp(12), dp(6), dp(12), dp(8))
            // Padding is rebuilt from the base values plus the system insets on every dispatch, so
            // repeated dispatches do not stack padding. The insets are consumed, so children are
            // not padded again.
            setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(dp(12) + insets.systemWindowInsetLeft, dp(6) + insets.systemWindowInsetTop,
                    dp(12) + insets.systemWindowInsetRight, dp(8) + insets.systemWindowInsetBottom)
                insets.consumeSystemWindowInsets()
            }
        }
        a.setContentView(root)
        // This forces an insets dispatch so the listener runs for the view that was just attached.
        root.requestApplyInsets()
        return root
    }
    fun dark(c:Context)=surface(c,CARD,CARD_END,20)
    fun decorate(v: View, primary: Boolean = false, dark: Boolean = false) {
        val c = v.context
        // Non-primary views pass the same colour twice, giving a flat fill. With no mask, the
        // translucent ripple is clipped to the rounded background.
        val ripple = RippleDrawable(ColorStateList.valueOf(0x338C6BBE), if (primary) surface(c, 0xFFCFB2F0.toInt(), 0xFFBE9BE5.toInt(), 12) else surface(c, if (dark) 0xFF49345E.toInt() else 0xFFFDF9FF.toInt(), if (dark) 0xFF49345E.toInt() else 0xFFFDF9FF.toInt(), 12), null)
        v.background = ripple; v.elevation = if (primary) dp(c, 1).toFloat() else 0f
    }
}
