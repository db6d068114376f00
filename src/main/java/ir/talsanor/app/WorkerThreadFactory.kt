/*
 * Creates named worker threads that drop to background priority before running each task.
 */
package ir.talsanor.app

import java.util.concurrent.ThreadFactory

internal object WorkerThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(PriorityRunnable(r), "TalsaNor-processing")
}
