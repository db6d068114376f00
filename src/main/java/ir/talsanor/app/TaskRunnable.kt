/*
 * Runs work on the executing thread and hands either the value or any Throwable to the UI thread
 * through TaskSuccessRunnable or TaskErrorRunnable.
 */
package ir.talsanor.app

import android.app.AlertDialog

internal class TaskRunnable(private val work: () -> Any?, private val activity: MainActivity, private val dialog: AlertDialog, private val done: (Any?) -> Unit) : Runnable {
    override fun run() {
        try {
            val value = work()
            activity.runOnUiThread(TaskSuccessRunnable(activity, dialog, done, value))
        } catch (error: Throwable) {
            activity.runOnUiThread(TaskErrorRunnable(activity, dialog, error))
        }
    }
}
