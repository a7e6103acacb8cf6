package app.board

import com.altatix.client.Json
import com.altatix.sqlite.SqliteDatabase
import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatEntry
import com.altatix.supercanvas.chat.model.ChatLive
import com.altatix.supercanvas.chat.model.ChatResult
import com.altatix.supercanvas.chat.model.ChatState
import com.altatix.supercanvas.chat.model.ChatSummary

import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

import tools.jackson.core.type.TypeReference

/**
 * SQLite persistence for board chat sessions.
 *
 * Every chat belongs to a workspace and soft-deletes with a `deletedAt` stamp. All
 * reads exclude deleted rows unless noted. The entry list is stored as a JSON blob; the
 * nullable live state likewise. Versions let writes be made conditional on an expected version.
 */
class BoardChatStore(private val database: SqliteDatabase) {

  /** Workspace chat summaries, most recently updated first. */
  fun listByWorkspace(workspace: String): List<ChatSummary> = database.readTransaction {
    // Rows with equal updatedAt come back in no fixed order.
    BoardChatTable.selectAll().where { workspaceActiveFilter(workspace) }
      .orderBy(BoardChatTable.updatedAtColumn, SortOrder.DESC)
      .map { row ->
        val chat = readRow(row)
        ChatSummary(
          id = chat.id,
          title = chat.title,
          state = chat.state,
          made = chat.entries.lastOrNull { it.kind == "result" }?.result?.trimResult(),
          createdAt = chat.createdAt,
          updatedAt = chat.updatedAt,
        )
      }
  }

  /** Full chat in [workspace], or null when missing (or belonging to another workspace). */
  fun findChat(workspace: String, id: String): BoardChat? = database.readTransaction {
    // The workspace condition makes an id from another workspace read as missing.
    BoardChatTable.selectAll().where { findActiveFilter(id, workspace) }
      .firstOrNull()
      ?.let(::readRow)
  }

  fun insertChat(chat: BoardChat): Unit = database.writeTransaction {
    // Inside the insert lambda the table is the receiver, so columns need no prefix. A duplicate
    // id violates the primary key and the insert throws.
    BoardChatTable.insert { row ->
      row[idColumn] = chat.id
      row[workspaceColumn] = chat.workspace
      row[createdAtColumn] = chat.createdAt
      writeFields(row, chat)
    }
  }

  /** Filter for optimistic writes: the active chat, only while it still has the expected version. */
  private val idVersionFilter: (BoardChat, Long) -> Op<Boolean> = { chat, version ->
    (BoardChatTable.idColumn eq chat.id) and
      (BoardChatTable.versionColumn eq version) and
      BoardChatTable.deletedAtColumn.isNull()
  }

  /**
   * True only when exactly one row matched; a stale version, a deleted chat or an unknown id gives
   * false and writes nothing. The stored version becomes chat.version as given: it is not
   * incremented here, so a caller expecting 3 passes a chat carrying 4.
   */
  fun updateIfVersion(chat: BoardChat, version: Long): Boolean = database.writeTransaction {
    BoardChatTable.update(where = { idVersionFilter(chat, version) }) { row ->
      writeFields(row, chat)
    }
  } == 1

  /** Full replacement of an active chat. */
  private val activeIdFilter: (BoardChat) -> Op<Boolean> = { chat ->
    (BoardChatTable.idColumn eq chat.id) and BoardChatTable.deletedAtColumn.isNull()
  }

  /**
   * Ignores version and workspace; any active chat with this id is overwritten.
   */
  fun replaceChat(chat: BoardChat): Boolean = database.writeTransaction {
    BoardChatTable.update(where = { activeIdFilter(chat) }) { row -> writeFields(row, chat) }
  } == 1

  /**
   * Marks a chat deleted. Idempotent: returns false (and changes nothing) when the chat is
   * unknown, already deleted, or not in the given workspace.
   */
  private val softDeleteFilter: (String, String) -> Op<Boolean> = { id, workspace ->
    (BoardChatTable.idColumn eq id) and
      (BoardChatTable.workspaceColumn eq workspace) and
      BoardChatTable.deletedAtColumn.isNull()
  }

  fun softDeleteChat(workspace: String, id: String, now: Long): Boolean = database.writeTransaction {
    BoardChatTable.update(where = { softDeleteFilter(id, workspace) }) { row ->
      row[deletedAtColumn] = now
    }
  } == 1

  /** Active chats currently WORKING. */
  private val runningFilter: Op<Boolean> =
    (BoardChatTable.stateColumn eq ChatState.WORKING.id) and BoardChatTable.deletedAtColumn.isNull()

  private val idFilter: (BoardChat) -> Op<Boolean> = { chat -> BoardChatTable.idColumn eq chat.id }

  /**
   * Marks every WORKING chat FAILED, appends a note with [message], and bumps its version.
   * Returns how many chats were marked.
   */
  fun failRunningChats(message: String, now: Long): Int = database.writeTransaction {
    val running = BoardChatTable.selectAll().where { runningFilter }.map(::readRow)
    for (chat in running) {
      // Stop any entry still marked running, then append the failure note.
      val entries = chat.entries.map { if (it.running == true) it.copy(running = false) else it } +
        ChatEntry.newNote(chat.nextEntry, message, isError = true)
      // Matches by id alone because the WORKING and not-deleted conditions were already applied by
      // the select in this same transaction.
      BoardChatTable.update(where = { idFilter(chat) }) { row ->
        writeFields(row, chat.copy(entries = entries, state = ChatState.FAILED, version = chat.version + 1, updatedAt = now))
      }
    }
    // Counts the rows selected, not the rows the updates reported.
    running.size
  }

  /**
   * Keeps the element type, so Jackson builds ChatEntry objects rather than maps.
   */
  private val entryListType = object : TypeReference<List<ChatEntry>>() {}

  /** Summaries carry the result without its detail. */
  private fun ChatResult.trimResult(): ChatResult = copy(draft = null)

  /**
   * Leaves id, workspace, createdAt and deletedAt untouched, so updates never move a chat to
   * another workspace or undelete it.
   */
  private fun writeFields(row: UpdateBuilder<*>, chat: BoardChat) {
    row[BoardChatTable.titleColumn] = chat.title
    row[BoardChatTable.entriesColumn] = Json.write(chat.entries)
    row[BoardChatTable.liveColumn] = chat.live?.let(Json::write)
    row[BoardChatTable.stateColumn] = chat.state.id
    row[BoardChatTable.versionColumn] = chat.version
    row[BoardChatTable.updatedAtColumn] = chat.updatedAt
  }

  private fun readRow(row: ResultRow): BoardChat = BoardChat(
    id = row[BoardChatTable.idColumn],
    workspace = row[BoardChatTable.workspaceColumn],
    title = row[BoardChatTable.titleColumn],
    entries = Json.mapper.readValue(row[BoardChatTable.entriesColumn], entryListType),
    state = ChatState.findById(row[BoardChatTable.stateColumn]),
    live = row[BoardChatTable.liveColumn]?.let { Json.mapper.readValue(it, ChatLive::class.java) },
    version = row[BoardChatTable.versionColumn],
    createdAt = row[BoardChatTable.createdAtColumn],
    updatedAt = row[BoardChatTable.updatedAtColumn],
  )

  companion object {
    private fun workspaceActiveFilter(workspace: String): Op<Boolean> =
      (BoardChatTable.workspaceColumn eq workspace) and BoardChatTable.deletedAtColumn.isNull()

    private fun findActiveFilter(id: String, workspace: String): Op<Boolean> =
      (BoardChatTable.idColumn eq id) and
        (BoardChatTable.workspaceColumn eq workspace) and
        BoardChatTable.deletedAtColumn.isNull()
  }
}
