package app.board

import org.jetbrains.exposed.v1.core.Table

/**
 * One board chat session per row. The [entriesColumn] transcript is a JSON blob; [stateColumn]
 * stores the state id. [liveColumn] is the nullable live state (`ChatLive` JSON);
 * [versionColumn] fences optimistic writes; [deletedAtColumn] is null until soft-deleted.
 */
object BoardChatTable : Table("board_chats") {
  val idColumn = varchar("id", 40)
  /**
   * Indexed for the per-workspace listing.
   */
  val workspaceColumn = varchar("workspace", 1024).index()
  val titleColumn = varchar("title", 200)
  val entriesColumn = text("entries")
  val liveColumn = text("live").nullable()
  val stateColumn = varchar("state", 20)
  val versionColumn = long("version")
  val createdAtColumn = long("created_at")
  val updatedAtColumn = long("updated_at")
  /**
   * Null means active; this store only stamps it and never removes rows.
   */
  val deletedAtColumn = long("deleted_at").nullable()
  override val primaryKey: PrimaryKey = PrimaryKey(idColumn)
}
