/*
 * Stores explainer pages in the SQLite `pages` table through Exposed, running every read in a read
 * transaction and every write in a write transaction. Deleting a page only stamps `deletedAt`, and
 * the list, lookup, update and delete queries all require `deletedAt` to be null, so soft-deleted
 * rows drop out of them. The `versions` list is kept as JSON text: it is written with `Json.write`
 * and parsed back in `toPage`. Updates are optimistic, so callers pass the version they last read
 * and treat `false` as a lost race or a deleted page.
 */
package app.board

import com.altatix.client.Json
import com.altatix.sqlite.SqliteDatabase
import com.altatix.supercanvas.page.model.ExplainerPage
import com.altatix.supercanvas.page.model.PageSummary
import com.altatix.supercanvas.page.model.PageVersion
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import tools.jackson.core.type.TypeReference

class PageRepository(private val database: SqliteDatabase) {

    /** All live pages in a workspace, ordered newest-updated first. */
    fun listByWorkspace(workspace: String): List<PageSummary> = database.readTransaction {
        // Only the summary columns are selected, so the large `html`, `goal`, `chat` and
        // `versions` values are never loaded for a listing.
        PagesTable
            .select(PagesTable.id, PagesTable.title, PagesTable.summary, PagesTable.createdAt, PagesTable.updatedAt)
            .where { (PagesTable.workspace eq workspace) and PagesTable.deletedAt.isNull() }
            .orderBy(PagesTable.updatedAt, SortOrder.DESC)
            .map { row ->
                PageSummary(
                    id = row[PagesTable.id],
                    title = row[PagesTable.title],
                    summary = row[PagesTable.summary],
                    createdAt = row[PagesTable.createdAt],
                    updatedAt = row[PagesTable.updatedAt],
                )
            }
    }

    /** One live page, or null when missing, soft-deleted, or in a different workspace. */
    fun getPage(workspace: String, id: String): ExplainerPage? = database.readTransaction {
        // Since `id` is the primary key, at most one row can match, and `firstOrNull` yields null
        // when the id is unknown, in another workspace or soft-deleted.
        PagesTable.selectAll()
            .where { (PagesTable.id eq id) and (PagesTable.workspace eq workspace) and PagesTable.deletedAt.isNull() }
            .firstOrNull()
            ?.toPage()
    }

    /** Insert a brand-new page row. */
    fun insertPage(page: ExplainerPage) {
        database.writeTransaction {
            // `deletedAt` is left unset, so the new row starts live; a reused `id` breaks the
            // primary key and the insert fails.
            PagesTable.insert {
                it[id] = page.id
                it[workspace] = page.workspace
                it[title] = page.title
                it[html] = page.html
                it[summary] = page.summary
                it[goal] = page.goal
                it[chat] = page.chat
                // Stored as JSON text; `toPage` parses it back into a `List<PageVersion>`.
                it[versions] = Json.write(page.versions)
                it[version] = page.version
                it[createdAt] = page.createdAt
                it[updatedAt] = page.updatedAt
            }
        }
    }

    /**
     * Optimistic update: applies [page] only when the stored `version` still equals
     * [expectedVersion] and the row is live. Returns `true` on success, `false` on a version
     * mismatch or a missing/deleted row.
     */
    fun updatePageVersion(page: ExplainerPage, expectedVersion: Long): Boolean = database.writeTransaction {
        // Matches on id and version only, not workspace. `goal`, `chat`, `workspace` and
        // `createdAt` are never rewritten. For example, a caller reads version 3, sets
        // `page.version` to 4 and passes 3; if another writer already stored 4, no row matches and
        // the result is `false`.
        val updated = PagesTable.update({
            (PagesTable.id eq page.id) and (PagesTable.version eq expectedVersion) and PagesTable.deletedAt.isNull()
        }) {
            it[title] = page.title
            it[html] = page.html
            it[summary] = page.summary
            it[versions] = Json.write(page.versions)
            it[version] = page.version
            it[updatedAt] = page.updatedAt
        }
        // `id` is the primary key, so the count is either 0 or 1.
        updated == 1
    }

    /** Soft-delete a live page in a workspace. Returns `true` when a row was marked. */
    fun markPageDeleted(workspace: String, id: String, deletedAt: Long): Boolean = database.writeTransaction {
        // The null check makes a repeat delete match nothing and return `false`, which keeps the
        // first timestamp.
        val updated = PagesTable.update({
            (PagesTable.id eq id) and (PagesTable.workspace eq workspace) and PagesTable.deletedAt.isNull()
        }) {
            it[PagesTable.deletedAt] = deletedAt
        }
        updated == 1
    }

    /**
     * Reads every column, so it needs a full row such as the one `getPage` gets from `selectAll`.
     */
    private fun ResultRow.toPage(): ExplainerPage = ExplainerPage(
        id = this[PagesTable.id],
        workspace = this[PagesTable.workspace],
        title = this[PagesTable.title],
        html = this[PagesTable.html],
        summary = this[PagesTable.summary],
        goal = this[PagesTable.goal],
        chat = this[PagesTable.chat],
        versions = Json.mapper.readValue(this[PagesTable.versions], object : TypeReference<List<PageVersion>>() {}),
        version = this[PagesTable.version],
        createdAt = this[PagesTable.createdAt],
        updatedAt = this[PagesTable.updatedAt],
    )
}
