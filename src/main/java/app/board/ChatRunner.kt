package app.board

import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatRun
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a chat through its agent while a live-publisher coroutine applies every
 * queued chat update, in order, to the running chat and hands it to the store.
 */
internal class ChatRunner(
    private val store: BoardStore,
    private val sceneAgent: SceneAgent,
    private val pageAgent: PageAgent,
    private val boardDrawer: BoardDrawer,
) {

    /** A queued chat update; [keep] is handed to the store together with the transformed chat. */
    class Update(val keep: Boolean, val transform: (BoardChat) -> BoardChat)

    suspend fun work(chat: BoardChat, run: ChatRun, stepId: Long): Boolean? {
        /**
         * Unbounded, so trySend never fails while the channel is open and callbacks can queue
         * without suspending; updates queued after close are dropped.
         */
        val channel = Channel<Update>(Channel.UNLIMITED)

        fun queue(keep: Boolean, transform: (BoardChat) -> BoardChat) {
            channel.trySend(Update(keep, transform))
        }

        var drawn: Boolean? = null
        var current = chat
        /**
         * coroutineScope returns only after the publisher coroutine ends, and that loop ends only
         * once the channel is closed.
         */
        coroutineScope {
            launch {
                for (update in channel) {
                    // Only this coroutine writes current, so each transform sees the chat the
                    // store returned for the previous update, in queue order.
                    current = store.touchChat(update.transform(current), update.keep)
                }
            }
            try {
                // Any agent other than scene or page draws on the board.
                drawn = when (run.agent) {
                    "scene" -> runScene(chat, run, stepId, ::queue)
                    "page" -> runPage(chat, run, stepId, ::queue)
                    else -> pageOnBoard(chat, run, stepId, ::queue)
                }
            } finally {
                // Lets the publisher drain the remaining updates and finish.
                channel.close()
            }
        }
        return drawn
    }

    private suspend fun runScene(
        chat: BoardChat,
        run: ChatRun,
        stepId: Long,
        queue: (Boolean, (BoardChat) -> BoardChat) -> Unit,
    ): Boolean {
        return sceneAgent.run(chat, run, SceneChatListener(queue, stepId))
    }

    private suspend fun runPage(
        chat: BoardChat,
        run: ChatRun,
        stepId: Long,
        queue: (Boolean, (BoardChat) -> BoardChat) -> Unit,
    ): Boolean {
        return pageAgent.run(chat, run, stepId, queue)
    }

    private suspend fun pageOnBoard(
        chat: BoardChat,
        run: ChatRun,
        stepId: Long,
        queue: (Boolean, (BoardChat) -> BoardChat) -> Unit,
    ): Boolean {
        // Set by the collector when a draft event arrives; stays false if the flow completes
        // without one.
        val drawn = Ref.BooleanRef()
        boardDrawer.draw(chat, run).collect(BoardEventCollector(queue, stepId, drawn, run))
        return drawn.element
    }

    companion object {
        /** Folds reported board steps into a chat. */
        internal val steps = ChatSteps()
    }
}
