/*
 * Exposed table that stores uploaded board assets, one file's bytes and media type per row,
 * indexed by board for per-board lookup.
 */
package app.board

import org.jetbrains.exposed.v1.core.Table

internal object BoardAssetsTable : Table("board_assets") {
  val id = varchar("id", 40)
  val boardId = varchar("board_id", 40).index()
  val name = varchar("name", 300)
  val mediaType = varchar("media_type", 100)
  val bytes = blob("bytes")
  val createdAt = long("created_at")
  override val primaryKey = PrimaryKey(id)
}
