/*
 * Maps the boards table, where deletedAt marks soft-deleted rows.
 */
package app.board

import org.jetbrains.exposed.v1.core.Table

object BoardTable : Table("boards") {
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024).index()
    val title = varchar("title", 200)
    val document = text("document") // CanvasDocument as Json
    val version = long("version")
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")
    /**
     * Null means live; set once by a soft delete.
     */
    val deletedAt = long("deleted_at").nullable()
    override val primaryKey = PrimaryKey(id)
}
