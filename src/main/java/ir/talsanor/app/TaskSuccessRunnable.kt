/*
 * UI-thread end of a successful task: it clears busy, and only while the activity exists does it
 * dismiss the dialog and pass the value to done.
 */
package ir.talsanor.app

import android.app.AlertDialog

internal class TaskSuccessRunnable(private val activity: MainActivity, private val dialog: AlertDialog, private val done: (Any?) -> Unit, private val value: Any?) : Runnable {
    override fun run() {
        activity.busy = false
        if (!activity.isDestroyed) {
            dialog.dismiss()
            done(value)
        }
    }
}
