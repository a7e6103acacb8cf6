package app.board

import com.altatix.sqlite.SqliteDatabase
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.canvas.model.CanvasCreate
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatBoard
import com.altatix.supercanvas.chat.model.ChatCreate
import com.altatix.supercanvas.chat.model.ChatEntry
import com.altatix.supercanvas.chat.model.ChatPicture
import com.altatix.supercanvas.chat.model.ChatResult
import com.altatix.supercanvas.chat.model.ChatSave
import com.altatix.supercanvas.chat.model.ChatState
import com.altatix.supercanvas.chat.model.ChatSummary
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Board chats, guarded. A mutation against a chat the agent is still working on is refused.
 */
class BoardChatService(
    private val repository: BoardChatStore,
    private val canvasApi: CanvasBoardApi,
    private val workspaceProvider: () -> String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
) {
    /** Live copies of chats, checked before the stored rows. */
    private val liveChats = BoardChatCache()

    /** Serializes opening chat results as boards. */
    private val chatLock = Mutex()

    /** The open folder's chats. */
    suspend fun listChats(): List<ChatSummary> {
        val workspace = requireWorkspace()
        val summaries = runIo { repository.listByWorkspace(workspace) }
        return summaries.map { summary ->
            val working = liveChats.getChat(summary.id)
            // Live state and time override the stored row while the agent holds a copy.
            if (working != null) summary.copy(state = working.state, updatedAt = working.updatedAt)
            else summary
        }
    }

    /** One chat, or a 404 when it is not in the open folder. */
    suspend fun getChat(id: String): BoardChat {
        val workspace = requireWorkspace()
        // A live copy only counts when it belongs to the open folder; otherwise the lookup falls
        // through to the store, which is scoped to that folder.
        liveChats.getChat(id)?.let { if (it.workspace == workspace) return it }
        return runIo { repository.findChat(workspace, id) }
            ?: throw ApiException(404, "That board chat is not in this folder.")
    }

    /** Start an empty chat in the open folder. */
    suspend fun createChat(create: ChatCreate): BoardChat {
        val workspace = requireWorkspace()
        val now = clock()
        val chat = BoardChat(
            id = idGenerator(),
            workspace = workspace,
            title = normalizeTitle(create.title),
            entries = emptyList(),
            state = ChatState.IDLE,
            live = null,
            version = 1,
            createdAt = now,
            updatedAt = now,
        )
        runIo { repository.insertChat(chat) }
        return chat
    }

    /** Persist a chat the UI edited — its entries and title — unless the agent is mid-turn. */
    suspend fun saveChat(id: String, save: ChatSave): BoardChat {
        val chat = getChat(id)
        // Checked before the version, so a working chat reports the agent rather than a conflict.
        if (chat.state == ChatState.WORKING) {
            throw ApiException(409, "The agent is still working on this chat. Stop it, or wait for it to finish.")
        }
        if (save.version != chat.version) {
            throw ApiException(409, "This chat changed in another window. It shows the latest now; try again.")
        }
        // Runs before anything is written, so a bad entry list leaves the chat untouched.
        validateEntries(save.entries)
        val saved = chat.copy(
            title = save.title?.let(::normalizeTitle) ?: chat.title,
            entries = save.entries,
            version = chat.version + 1,
            updatedAt = clock(),
        )
        // Conditional on the version read above. A save of version 3 writes version 4 only if the
        // row is still at 3; otherwise another writer won and nothing is stored.
        if (!runIo { repository.updateIfVersion(saved, chat.version) }) {
            throw ApiException(409, "This chat changed in another window. It shows the latest now; try again.")
        }
        liveChats.updateChat(saved)
        return saved
    }

    /** Delete a chat from the open folder, unless the agent is working on it. */
    suspend fun deleteChat(id: String) {
        val workspace = requireWorkspace()
        // Only the live copy is checked. A chat with no live copy goes straight to the soft
        // delete, whose false result becomes a 404.
        if (liveChats.getChat(id)?.state == ChatState.WORKING) {
            throw ApiException(409, "The agent is still working on this chat. Stop it, or wait for it to finish.")
        }
        if (!runIo { repository.softDeleteChat(workspace, id, clock()) }) {
            throw ApiException(404, "That board chat is not in this folder.")
        }
    }

    /** Upload a picture into this chat. */
    suspend fun addPicture(chatId: String, upload: CanvasAssetUpload): ChatPicture {
        val chat = getChat(chatId)
        // getChat above scopes the upload to a chat in the open folder.
        val asset = canvasApi.uploadAsset(chat.id, upload)
        return ChatPicture(
            asset = asset.id,
            name = upload.name.ifBlank { "picture" },
            mediaType = upload.mediaType.lowercase(),
        )
    }

    /**
     * Open a chat result as a board in the folder. A result that already has a board
     * leaves the chat unchanged.
     */
    suspend fun saveBoardResult(chatId: String, save: ChatBoard): BoardChat {
        // Held across read, board creation and write, so a second open of the same result re-reads
        // the chat after the first has written its board id and returns at the check below.
        chatLock.withLock {
            val chat = getChat(chatId)
            if (chat.state == ChatState.WORKING) {
                throw ApiException(409, "The agent is still working on this chat. Stop it, or wait for it to finish.")
            }
            val entry = save.entry
            val result = if (entry != null) {
                chat.entries.firstOrNull { it.id == entry && it.kind == "result" }
                    ?: throw ApiException(404, "That chat has no such result.")
            } else null
            // An already-opened result returns before the view is checked, so a repeat with any
            // view still succeeds.
            if (result?.result?.boardId != null) return chat
            if (save.view !in listOf("board", "scene")) {
                throw ApiException(400, "A board opens as a board or as a scene.")
            }
            val board = canvasApi.createBoard(
                chat.workspace,
                CanvasCreate(title = save.title, document = save.document),
                provenanceChatId = chat.id,
            )
            val saved = chat.copy(
                entries = if (result == null) {
                    // A new result entry takes the latest question as its summary, or an empty one
                    // when the chat has none.
                    val question = chat.entries.findLast { it.kind == "you" }?.text ?: ""
                    chat.entries + ChatEntry(
                        id = chat.nextEntry,
                        kind = "result",
                        result = ChatResult(
                            title = board.title,
                            view = save.view,
                            summary = question,
                            boardId = board.id,
                        ),
                    )
                } else {
                    // Only the matching result entry changes; the others keep their position and
                    // content.
                    chat.entries.map {
                        if (it.id == result.id) {
                            // The board now holds the result; its title and id replace the old ones.
                            it.copy(result = it.result!!.let { old ->
                                old.copy(title = board.title, boardId = board.id, draft = null)
                            })
                        } else it
                    }
                },
                version = chat.version + 1,
                updatedAt = clock(),
            )
            if (!runIo { repository.updateIfVersion(saved, chat.version) }) {
                throw ApiException(409, "This chat changed in another window. It shows the latest now; try again.")
            }
            liveChats.updateChat(saved)
            return saved
        }
    }

    /** Follow one chat's updates. */
    fun observeChat(id: String): Flow<BoardChat> = flow {
        // The flow is cold, so getChat runs on each collection, and a 404 surfaces to the
        // collector, not to this call.
        emitAll(liveChats.observe(getChat(id)))
    }

    /**
     * Start an agent turn: apply the caller's change, hold the chat `working`, and hand back
     * the state to act on. Refuses a chat that is already working.
     */
    suspend fun updateChat(id: String, build: (BoardChat) -> BoardChat): BoardChat {
        val chat = getChat(id)
        if (chat.state == ChatState.WORKING) {
            throw ApiException(409, "The agent is still working on this chat. Stop it, or wait for it to finish.")
        }
        // Whatever build sets for state, version or time is overwritten; the turn always starts
        // working at version + 1.
        val working = build(chat).copy(
            state = ChatState.WORKING,
            version = chat.version + 1,
            updatedAt = clock(),
        )
        if (!runIo { repository.updateIfVersion(working, chat.version) }) {
            throw ApiException(409, "This chat changed in another window. It shows the latest now; try again.")
        }
        // Stored only after the conditional write succeeds, so a refused turn leaves no working
        // copy.
        liveChats.storeChat(working)
        return working
    }

    /** Bump a chat's version, persist it when asked, and publish it. */
    suspend fun touchChat(chat: BoardChat, persist: Boolean): BoardChat {
        // No version check here: the stored row is replaced outright, e.g. version 7 becomes 8
        // whatever the row held.
        val next = chat.copy(version = chat.version + 1, updatedAt = clock())
        if (persist) runIo { repository.replaceChat(next) }
        liveChats.updateChat(next)
        return next
    }

    /** End an agent turn: persist the chat and release its live copy. */
    suspend fun stopChat(chat: BoardChat): BoardChat {
        // Persisted and published before release, so watchers see the final state.
        val stopped = touchChat(chat, persist = true)
        liveChats.release(chat.id)
        return stopped
    }

    /** Create a board in the folder, linked back to the chat. */
    suspend fun createBoard(chat: BoardChat, title: String, document: CanvasDocument): String {
        val board = canvasApi.createBoard(
            workspace = chat.workspace,
            create = CanvasCreate(title = title, document = document),
            provenanceChatId = chat.id,
        )
        return board.id
    }

    private fun requireWorkspace(): String =
        workspaceProvider().ifBlank {
            // A blank folder path counts as no open folder.
            throw ApiException(409, "Open a folder first.")
        }

    private fun normalizeTitle(title: String): String =
        TitleFormatter.shortenTitle(title).ifEmpty {
            // A title that shortens to nothing is refused rather than stored empty.
            throw ApiException(400, "Say what the board should explain.")
        }

    private fun validateEntries(entries: List<ChatEntry>) {
        // 2000 entries pass; 2001 are refused.
        if (entries.size > 2000) {
            throw ApiException(400, "A board chat holds up to 2000 entries.")
        }
        val ids = HashSet<Long>()
        entries.forEach { entry ->
            if (entry.kind !in ChatEntry.KINDS) {
                throw ApiException(400, "A chat entry is a question, a card, steps, a note or a result, not ${entry.kind}.")
            }
            // add returns false on the second occurrence, so the first repeated id is named.
            if (!ids.add(entry.id)) {
                throw ApiException(400, "Two chat entries share the id ${entry.id}.")
            }
        }
    }

    /** Runs blocking store work on the IO dispatcher. */
    private suspend fun <T> runIo(block: () -> T): T =
        runInterruptible(Dispatchers.IO) { block() }

    companion object {
        fun create(
            db: SqliteDatabase,
            api: CanvasBoardApi,
            workspaceProvider: () -> String,
        ): BoardChatService {
            // Runs once, before the service exists, so no live copy can still hold these chats.
            val repository = BoardChatStore(db)
            // A process that dies mid-turn leaves chats `working`; mark them failed.
            repository.failRunningChats(
                message = "The app stopped while the agent was working. Ask again to start over.",
                now = System.currentTimeMillis(),
            )
            return BoardChatService(repository, api, workspaceProvider)
        }
    }
}
