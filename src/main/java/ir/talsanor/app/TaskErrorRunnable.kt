/*
 * UI-thread end of a failed background task. It always clears busy, and only if the activity still
 * exists does it dismiss the dialog and show an alert.
 */
package ir.talsanor.app

import android.app.AlertDialog

internal class TaskErrorRunnable(private val activity: MainActivity, private val dialog: AlertDialog, private val error: Throwable) : Runnable {
    override fun run() {
        activity.busy = false
        if (!activity.isDestroyed) {
            dialog.dismiss()
            // OutOfMemoryError gets its own message, and other errors show their message or a
            // generic fallback.
            activity.alert(if (error is OutOfMemoryError) "حافظه کافی نیست؛ عکس کوچک‌تری انتخاب کنید." else "عملیات انجام نشد: ${error.message ?: "لطفاً دوباره تلاش کنید"}")
        }
    }
}
