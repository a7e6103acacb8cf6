/*
 * Logs one line when a piece of work begins and returns a Progress; that Progress logs how the
 * same work ended (completed, failed or cancelled) through the tracker's log function.
 */
package app.board

import com.altatix.notification.Work

/** Reports each piece of work as it begins and ends, through [log]. */
class ProgressTracker(private val log: (String) -> Unit = { System.err.println(it) }) {

    fun begin(work: Work): Progress {
        log("begin ${work.source}: ${work.title} (${work.root})")
        return Progress(work)
    }

    inner class Progress(private val work: Work) {
        fun complete(summary: String) = log("done ${work.source}: ${work.title}: $summary")
        fun fail(reason: String) = log("failed ${work.source}: ${work.title}: $reason")
        fun cancel() = log("cancelled ${work.source}: ${work.title}")
    }
}
