/*
 * Shows a toast only if the activity has not been destroyed, so a late callback does nothing.
 */
package ir.talsanor.app

internal class PreviewFailedRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        if (!activity.isDestroyed) {
            activity.toast("پیش‌نمایش آماده نشد؛ دوباره حالت رنگ را انتخاب کنید")
        }
    }
}
