/*
 * Keeps the pages of the open folder in a PageRepository and handles listing, opening, creating,
 * hand-saving, undoing, removing and AI rewrites of whole pages. Every change reads the page,
 * checks the caller's version against it, then writes through updatePage, which stores the new
 * page only if the stored version still matches, so two windows cannot overwrite each other
 * silently. Each write pushes the old title and HTML onto a bounded thread that undoPage pops.
 * Blocking store calls run through onIo, and streamChanges reports its progress as a Flow of
 * PageEvent.
 */
package app.board

import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.StepState
import com.altatix.supercanvas.chat.PageAsk
import com.altatix.supercanvas.chat.PageMade
import com.altatix.supercanvas.page.model.ExplainerPage
import com.altatix.supercanvas.page.model.PageChange
import com.altatix.supercanvas.page.model.PageEvent
import com.altatix.supercanvas.page.model.PageSave
import com.altatix.supercanvas.page.model.PageSaved
import com.altatix.supercanvas.page.model.PageSummary
import com.altatix.supercanvas.page.model.PageVersion
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * The pages kept in the open folder.
 *
 * A page is one whole version, overwritten whole by every change, with a short thread of earlier
 * versions to undo to and an optimistic version on every save.
 */
class PageService(
    private val store: PageRepository,
    private val folderPath: () -> String,
    /** Who builds the page. Null means changes need AI, and saving by hand still works. */
    val assistant: ChatSession? = null,
    /** Checks a hand-edited page by its title and HTML and returns the problems found. */
    private val problemChecker: suspend (String, String) -> List<String> = { _, _ -> emptyList() },
    private val clock: () -> Long = System::currentTimeMillis,
    private val idSupplier: () -> String = { UUID.randomUUID().toString() },
) {
    // ---------- folder operations, run off the caller thread ----------

    suspend fun listPages(): List<PageSummary> = onIo { store.listByWorkspace(requireFolder()) }

    // Fails with 409 when no folder is open and 404 when the id is not in it.
    suspend fun openPage(id: String): ExplainerPage = onIo { findPage(requireFolder(), id) }

    /** Stores a new page in [workspace], built from what was made. */
    suspend fun createPage(
        workspace: String,
        made: PageMade,
        defaultTitle: String,
        author: String,
    ): ExplainerPage =
        onIo {
            val now = clock()
            val id = idSupplier()
            // A blank made title falls back to defaultTitle, and either one is trimmed and
            // length-checked.
            val title = checkTitle(made.title.ifBlank { defaultTitle })
            // A new page starts at version 1 with an empty undo thread, and both timestamps take
            // the same clock reading.
            val page =
                ExplainerPage(
                    id,
                    workspace,
                    title,
                    made.html ?: "",
                    made.summary,
                    defaultTitle,
                    author,
                    emptyList(),
                    1,
                    now,
                    now,
                )
            store.insertPage(page)
            page
        }

    /** Rename and hand edits, optimistic like every change to a page. */
    suspend fun savePage(id: String, save: PageSave): PageSaved {
        val page = openPage(id)
        // This early check only compares the caller's version with the page just read; the store
        // guard in updatePage still catches a write that lands between this read and the save.
        if (save.version != page.version) {
            throw ApiException(
                409,
                "This page was changed from another window. Reload it to see the latest version.",
            )
        }
        // A null html means a rename only, so the stored HTML is kept.
        val html = save.html ?: page.html
        if (html.isBlank()) throw ApiException(400, "A page needs its HTML.")
        // The limit is on the string length in characters against PAGE_LIMIT.
        if (html.length > PAGE_LIMIT) throw ApiException(413, "A page holds up to 200 KB of HTML.")
        val title = save.title?.let { checkTitle(it) } ?: page.title
        // Nothing changed, so no version is spent and no thread entry is pushed.
        if (html == page.html && title == page.title) return PageSaved(page)

        val saved =
            onIo {
                updatePage(
                    page,
                    title,
                    html,
                    page.summary,
                    "you",
                    if (html == page.html) "Renamed" else "Edited the HTML",
                )
            }
        // Only changed HTML goes through problemChecker. It runs after the save, so the problems
        // it finds are reported but never block the write.
        if (html == page.html) return PageSaved(saved, emptyList())
        return PageSaved(saved, problemChecker(title, html))
    }

    suspend fun undoPage(id: String, version: Long): ExplainerPage =
        onIo {
            val page = findPage(requireFolder(), id)
            if (version != page.version) {
                throw ApiException(
                    409,
                    "This page was changed from another window. Reload it to see the latest version.",
                )
            }
            // An empty thread means nothing to undo.
            val last = page.versions.lastOrNull() ?: throw ApiException(409, "There is nothing to undo.")
            // The popped entry becomes the current page, and the state it replaces is not pushed
            // anywhere. Undo therefore shortens the thread by one, and the version still rises by
            // one.
            val restored =
                page.copy(
                    title = last.title,
                    html = last.html,
                    versions = page.versions.dropLast(1),
                    version = page.version + 1,
                    updatedAt = clock(),
                )
            // The guard is on the version read above. A save that lands in between makes this
            // return false.
            if (!store.updatePageVersion(restored, page.version)) {
                throw ApiException(
                    409,
                    "This page was changed from another window. Reload it to see the latest version.",
                )
            }
            restored
        }

    suspend fun removePage(id: String) {
        onIo {
            // A false result means no page with this id in the folder was marked.
            if (!store.markPageDeleted(requireFolder(), id, clock())) {
                throw ApiException(404, "That page is not in this folder.")
            }
        }
    }

    /** Has AI write one whole new version of the page, streaming its steps as it goes. */
    fun streamChanges(id: String, change: PageChange): Flow<PageEvent> = callbackFlow {
        // The work runs in a child coroutine so that awaitClose can cancel it when the collector
        // stops.
        val job =
            launch {
                // trySend does not suspend, so it can be called from the assistant's callbacks.
                // When the channel buffer is full it drops the step note, while page and error
                // events go through send and wait.
                fun note(text: String, state: StepState = StepState.RUNNING) =
                    trySend(PageEvent.ofStep(BoardStep("page", "Changing the page", text, state)))

                try {
                    // Every failure in this block, including these checks, ends up as one error
                    // event through the catch below and is not thrown to the collector.
                    val chat = assistant ?: throw ApiException(409, "Pages are changed by AI, which is off.")
                    val instruction = change.instruction.trim()
                    // Checked after trimming, so an instruction of only spaces is empty.
                    if (instruction.isEmpty() || instruction.length > MESSAGE_LIMIT) {
                        throw ApiException(400, "Say what to change, in up to 8,000 characters.")
                    }
                    val page = openPage(id)
                    if (change.version != page.version) {
                        throw ApiException(
                            409,
                            "This page was changed from another window. Reload it to see the latest version.",
                        )
                    }
                    note("Written whole again, then checked in a browser: a minute or two")
                    // The tools handed to the assistant are wrapped so that each step they report
                    // is sent as a PageEvent.
                    val made =
                        chat.answerPage(
                            PageAsk(
                                goal = instruction,
                                model = change.model,
                                thinking = change.thinking,
                                current = page.html,
                                conversation = change.conversation,
                            ),
                            { tools -> BoardStepTool.wrapAll(tools) { step -> trySend(PageEvent.ofStep(step)) } },
                            { text: String -> note(text) },
                        )
                    val html = made.html
                    // A null html means no page the assistant made passed its checks, and the
                    // stored page is left untouched.
                    if (html != null) {
                        val saved =
                            onIo {
                                // Re-read the page so a page deleted meanwhile answers 404; the overwrite
                                // is guarded on the version the assistant started from, so a save made
                                // while it wrote fails with a conflict.
                                val fresh = findPage(page.workspace, id)
                                // A blank summary from the assistant keeps the stored one.
                                val summary = made.summary.ifBlank { fresh.summary }
                                // Writes over the page read before the assistant ran, so the guard
                                // is on that version and a hand save made meanwhile fails with
                                // 409.
                                updatePage(page, page.title, html, summary, "ai", instruction)
                            }
                        note("Changed", StepState.DONE)
                        send(PageEvent.ofPage(saved))
                    } else {
                        // Only the first problem is shown, with a fixed reason when the list is
                        // empty.
                        val reason = made.problems.firstOrNull() ?: "no page passed its checks"
                        note(reason, StepState.FAILED)
                        send(PageEvent.ofError("The page was left as it was: $reason"))
                    }
                } catch (failure: CancellationException) {
                    // Rethrown so that cancellation stops the coroutine and is not sent as an
                    // error event.
                    throw failure
                } catch (failure: Exception) {
                    send(PageEvent.ofError(failure.message ?: "Could not change the page."))
                }
                // Closing the channel ends the flow for the collector after the one page or error
                // event.
                close()
            }
        awaitClose { job.cancel() }
    }

    // ---------- helpers ----------

    /** Overwrite, push the old version to the thread, and guard on the version we read. */
    private fun updatePage(
        page: ExplainerPage,
        title: String,
        html: String,
        summary: String,
        author: String,
        reason: String,
    ): ExplainerPage {
        // The pushed entry holds the old title and HTML, but the author and reason of the change
        // being made now.
        val previous =
            PageVersion(title = page.title, html = page.html, by = author, said = reason, at = clock())
        val updated =
            page.copy(
                title = title,
                html = html,
                summary = summary,
                versions = (page.versions + previous).takeLast(PAGE_THREAD),
                version = page.version + 1,
                updatedAt = clock(),
            )
        if (!store.updatePageVersion(updated, page.version)) {
            throw ApiException(409, "This page was changed from another window. Reload it to see the latest version.")
        }
        return updated
    }

    // A blank folder path counts the same as no open folder.
    private fun requireFolder(): String = folderPath().takeIf { it.isNotBlank() } ?: throw ApiException(409, "Open a folder first.")

    private fun findPage(
        workspace: String,
        id: String,
    ): ExplainerPage = store.getPage(workspace, id) ?: throw ApiException(404, "That page is not in this folder.")

    private fun checkTitle(title: String): String {
        val name = title.trim()
        if (name.isEmpty()) throw ApiException(400, "Give the page a name.")
        if (name.length > 200) throw ApiException(400, "A page name has up to 200 characters.")
        return name
    }

    /** Runs blocking folder work on the IO dispatcher, interruptible on cancellation. */
    private suspend fun <T> onIo(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

    companion object {
        /**
         * A bound on the trimmed change instruction, in characters.
         */
        private const val MESSAGE_LIMIT = 8_000
        /**
         * Internal, so code elsewhere in the module can check against the same HTML limit.
         */
        internal const val PAGE_LIMIT = 200_000

        /** Pushed versions a page keeps to undo to; older ones fall off so a page cannot grow without bound. */
        private const val PAGE_THREAD = 30
    }
}
