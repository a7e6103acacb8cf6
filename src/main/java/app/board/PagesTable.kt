/*
 * Declares the Exposed schema of the `pages` table, keyed by `id`, with `versions` held as JSON
 * text and `version` serving as the optimistic-update counter.
 */
package app.board

import org.jetbrains.exposed.v1.core.Table

object PagesTable : Table("pages") {
    val id = varchar("id", 40)
    /**
     * Indexed because every listing and lookup filters on workspace.
     */
    val workspace = varchar("workspace", 1024).index()
    val title = varchar("title", 200)
    val html = text("html")
    val summary = text("summary")
    val goal = text("goal")
    val chat = varchar("chat", 40).nullable()
    val versions = text("versions")
    val version = long("version")
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")
    /** Null while the page is live; set once the page is soft-deleted. */
    val deletedAt = long("deleted_at").nullable()

    override val primaryKey = PrimaryKey(id)
}
