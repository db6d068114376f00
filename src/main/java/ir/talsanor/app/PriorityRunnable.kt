package ir.talsanor.app

import android.os.Process

/** Wraps each task so its thread runs at background priority. */
internal class PriorityRunnable(private val task: Runnable) : Runnable {
    override fun run() {
        // Set inside run so it lowers the worker thread itself, not the creating thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        task.run()
    }
}
