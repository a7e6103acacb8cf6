/*
 * Persists canvas boards and their binary assets in SQLite through Exposed, and each data method
 * wraps one private helper in a single read or write transaction. Boards are soft-deleted: a
 * non-null deletedAt hides a row from listing, loading, existence checks, version updates and
 * asset lookups, because each of those conditions requires deletedAt IS NULL. Documents are stored
 * as JSON text, written with Json.write and read back with Json.mapper, so listing parses the full
 * document of every row it returns. Concurrent edits are ordered by comparing the stored version,
 * and an asset is returned only when its board is live in the requested workspace.
 */
package app.board

import com.altatix.client.Json
import com.altatix.sqlite.SqliteDatabase
import com.altatix.supercanvas.canvas.model.CanvasAsset
import com.altatix.supercanvas.canvas.model.CanvasBoard
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasPreviewBox
import com.altatix.supercanvas.canvas.model.CanvasSummary
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.core.statements.UpdateStatement
import org.jetbrains.exposed.v1.core.statements.api.ExposedBlob
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.insertIgnore
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Takes ownership of the given database, which close() closes.
 */
class BoardStore(private val database: SqliteDatabase) : AutoCloseable {

    override fun close() {
        database.close()
    }

    /**
     * Returns the live boards of the workspace, most recently updated first, or an empty list when
     * there are none.
     */
    fun listBoards(workspace: String): List<CanvasSummary> =
        database.readTransaction { queryBoardSummaries(workspace, this@BoardStore, this) }

    /**
     * Null when the id is absent, belongs to another workspace, or has been soft-deleted.
     */
    fun loadBoard(workspace: String, id: String): CanvasBoard? =
        database.readTransaction { queryBoard(this@BoardStore, id, workspace, this) }

    // Inserts the board and, in the same transaction, rebinds the listed assets (first = their current
    // board id, second = asset ids) to the new board id.
    fun saveBoardWithAssets(board: CanvasBoard, assets: Pair<String, Set<String>>?) {
        database.writeTransaction { saveBoardTx(assets, board, this@BoardStore, this) }
    }

    /**
     * False when any row with this id already exists, even a soft-deleted one or one in another
     * workspace, because the conflict is on the primary key.
     */
    fun insertBoardIfAbsent(board: CanvasBoard): Boolean = database.writeTransaction { insertBoardTx(this@BoardStore, board, this) }

    // True only if a live (not soft-deleted) board with this id exists in the workspace.
    fun boardExists(workspace: String, id: String): Boolean =
        database.readTransaction { boardExistsTx(id, workspace, this) }

    /**
     * Copies every column except deletedAt, so a newly inserted board is live; both insert paths
     * use it.
     */
    private fun writeBoardFields(row: UpdateBuilder<*>, board: CanvasBoard) {
        row[BoardTable.id] = board.id
        row[BoardTable.workspace] = board.workspace
        row[BoardTable.title] = board.title
        row[BoardTable.document] = Json.write(board.document)
        row[BoardTable.version] = board.version
        row[BoardTable.createdAt] = board.createdAt
        row[BoardTable.updatedAt] = board.updatedAt
    }

    // Optimistic CAS: only bump the version we read. A concurrent writer winning the update makes
    // this update match no row, so only one writer can advance a given version.
    fun updateBoardVersion(board: CanvasBoard, expectedVersion: Long): Boolean =
        database.writeTransaction { updateBoardTx(board, expectedVersion, this) }

    // Tombstone the board only while it is still alive (deletedAt IS NULL): when no live row matches,
    // nothing is stamped and false is returned, so an existing tombstone keeps its timestamp.
    fun softDeleteBoard(workspace: String, id: String, deletedAt: Long): Boolean =
        database.writeTransaction { softDeleteBoardTx(id, workspace, deletedAt, this) }

    /**
     * Stores the asset under boardId without checking that the board exists or is live; ownership
     * is checked only when the asset is loaded.
     */
    fun saveAsset(boardId: String, asset: CanvasAsset, name: String, createdAt: Long) =
        database.writeTransaction { saveAssetTx(asset, boardId, name, createdAt, this) }

    fun loadAsset(workspace: String, assetId: String): CanvasAsset? =
        database.readTransaction { loadAssetTx(assetId, workspace, this) }

    /**
     * Rebuilds a full board from a selectAll row; the deletedAt stamp is not carried into the
     * model.
     */
    private fun rowToBoard(row: ResultRow): CanvasBoard = CanvasBoard(
        id = row[BoardTable.id],
        workspace = row[BoardTable.workspace],
        title = row[BoardTable.title],
        document = rowToDocument(row),
        version = row[BoardTable.version],
        createdAt = row[BoardTable.createdAt],
        updatedAt = row[BoardTable.updatedAt],
    )

    private fun rowToDocument(row: ResultRow): CanvasDocument = Json.mapper.readValue(
        row[BoardTable.document],
        CanvasDocument::class.java,
    )

    private fun workspaceActiveCondition(workspace: String) =
        (BoardTable.workspace eq workspace) and BoardTable.deletedAt.isNull()

    /**
     * Each row's document is decoded to derive the element count, the preview and the scene flag,
     * so cost grows with document size.
     */
    private fun queryBoardSummaries(workspace: String, store: BoardStore, transaction: JdbcTransaction): List<CanvasSummary> =
        BoardTable.selectAll().where { workspaceActiveCondition(workspace) }
            .orderBy(BoardTable.updatedAt, SortOrder.DESC)
            .map { row ->
                val board = store.rowToDocument(row)
                // Element count falls back from nodes to story blocks: 5 nodes gives 5; 0 nodes
                // with a 3-block script gives 3 and scene true; 0 nodes and no story gives 0 and
                // scene false.
                CanvasSummary(
                    id = row[BoardTable.id],
                    title = row[BoardTable.title],
                    elements = board.nodes.size.takeIf { it > 0 } ?: board.story?.script?.blocks?.size ?: 0,
                    createdAt = row[BoardTable.createdAt],
                    updatedAt = row[BoardTable.updatedAt],
                    preview = CanvasPreviewBox.buildPreviews(board),
                    scene = board.nodes.isEmpty() && board.story != null,
                )
            }

    private fun boardKeyCondition(id: String, workspace: String) =
        (BoardTable.id eq id) and (BoardTable.workspace eq workspace) and BoardTable.deletedAt.isNull()

    /**
     * id is the primary key, so at most one row can match and firstOrNull takes it.
     */
    private fun queryBoard(store: BoardStore, id: String, workspace: String, transaction: JdbcTransaction): CanvasBoard? =
        BoardTable.selectAll().where { boardKeyCondition(id, workspace) }.firstOrNull()?.let { store.rowToBoard(it) }

    /**
     * Matches only assets still attached to the source board, so ids owned by other boards are
     * left alone.
     */
    private fun assetIdsCondition(assets: Pair<String, Set<String>>) =
        (BoardAssetsTable.boardId eq assets.first) and (BoardAssetsTable.id inList assets.second)

    private fun BoardAssetsTable.setAssetBoardId(board: CanvasBoard, it: UpdateStatement) {
        it[boardId] = board.id
    }

    private fun BoardTable.writeBoardInsert(store: BoardStore, board: CanvasBoard, it: InsertStatement<Number>) {
        store.writeBoardFields(it, board)
    }

    private fun saveBoardTx(assets: Pair<String, Set<String>>?, board: CanvasBoard, store: BoardStore, transaction: JdbcTransaction) {
        // A null pair or an empty id set skips the asset update.
        if (assets != null && assets.second.isNotEmpty()) {
            BoardAssetsTable.update({ assetIdsCondition(assets) }) { setAssetBoardId(board, it) }
        }
        // The board row is inserted after the assets are rebound, inside the same write
        // transaction.
        BoardTable.insert { writeBoardInsert(store, board, it) }
    }

    private fun BoardTable.writeBoardRow(store: BoardStore, board: CanvasBoard, it: UpdateBuilder<*>) {
        store.writeBoardFields(it, board)
    }

    /**
     * insertIgnore reports zero inserted rows on a key conflict instead of failing, which becomes
     * false here.
     */
    private fun insertBoardTx(store: BoardStore, board: CanvasBoard, transaction: JdbcTransaction): Boolean =
        BoardTable.insertIgnore { writeBoardRow(store, board, it) }.insertedCount > 0

    private fun boardVersionCondition(board: CanvasBoard, expectedVersion: Long) =
        (BoardTable.id eq board.id) and (BoardTable.version eq expectedVersion) and BoardTable.deletedAt.isNull()

    /**
     * Leaves id, workspace, createdAt and deletedAt untouched; board.version is the new value,
     * chosen by the caller.
     */
    private fun BoardTable.setBoardUpdate(board: CanvasBoard, it: UpdateStatement) {
        it[title] = board.title
        it[document] = Json.write(board.document)
        it[version] = board.version
        it[updatedAt] = board.updatedAt
    }

    /**
     * With stored version 4, expectedVersion 4 and board.version 5 update one row and return true;
     * a second call still expecting 4 matches nothing and returns false.
     */
    private fun updateBoardTx(board: CanvasBoard, expectedVersion: Long, transaction: JdbcTransaction): Boolean =
        BoardTable.update({ boardVersionCondition(board, expectedVersion) }) { setBoardUpdate(board, it) } == 1

    private fun boardDeleteCondition(id: String, workspace: String) =
        (BoardTable.id eq id) and (BoardTable.workspace eq workspace) and BoardTable.deletedAt.isNull()

    private fun BoardTable.setDeletedAt(deletedAt: Long, it: UpdateStatement) {
        // this.deletedAt names the column, because the parameter shadows it.
        it[this.deletedAt] = deletedAt
    }

    /**
     * At most one live row matches the primary key, so == 1 means this call stamped the tombstone.
     */
    private fun softDeleteBoardTx(id: String, workspace: String, deletedAt: Long, transaction: JdbcTransaction): Boolean =
        BoardTable.update({ boardDeleteCondition(id, workspace) }) { setDeletedAt(deletedAt, it) } == 1

    private fun BoardAssetsTable.writeAssetInsert(asset: CanvasAsset, boardId: String, name: String, createdAt: Long, it: InsertStatement<Number>) {
        it[BoardAssetsTable.id] = asset.id
        it[BoardAssetsTable.boardId] = boardId
        it[BoardAssetsTable.name] = name
        it[BoardAssetsTable.mediaType] = asset.mediaType
        // Asset bytes are wrapped as a blob for the binary column.
        it[BoardAssetsTable.bytes] = ExposedBlob(asset.bytes)
        it[BoardAssetsTable.createdAt] = createdAt
    }

    private fun saveAssetTx(asset: CanvasAsset, boardId: String, name: String, createdAt: Long, transaction: JdbcTransaction) {
        BoardAssetsTable.insert { writeAssetInsert(asset, boardId, name, createdAt, it) }
    }

    private fun assetIdCondition(assetId: String) =
        BoardAssetsTable.id eq assetId

    /**
     * The board condition is built from the boardId stored on the asset row.
     */
    private fun assetBoardCondition(row: ResultRow, workspace: String) =
        (BoardTable.id eq row[BoardAssetsTable.boardId]) and
            (BoardTable.workspace eq workspace) and
            BoardTable.deletedAt.isNull()

    private fun loadAssetTx(assetId: String, workspace: String, transaction: JdbcTransaction): CanvasAsset? {
        // The asset is found by id alone; the workspace is checked by a second query against its
        // board.
        val row = BoardAssetsTable.selectAll().where { assetIdCondition(assetId) }.firstOrNull() ?: return null
        // The asset is only returned when its board is live and belongs to the given workspace.
        val owned = BoardTable.selectAll().where { assetBoardCondition(row, workspace) }.count() > 0
        // An unowned asset and an unknown id both give null, so callers cannot tell them apart.
        return if (owned) {
            CanvasAsset(
                id = row[BoardAssetsTable.id],
                mediaType = row[BoardAssetsTable.mediaType],
                bytes = row[BoardAssetsTable.bytes].bytes,
            )
        } else null
    }

    private fun boardExistsCondition(id: String, workspace: String) =
        (BoardTable.id eq id) and (BoardTable.workspace eq workspace) and BoardTable.deletedAt.isNull()

    /**
     * Only the id column is selected, since just the count matters.
     */
    private fun boardExistsTx(id: String, workspace: String, transaction: JdbcTransaction): Boolean =
        BoardTable.select(BoardTable.id).where { boardExistsCondition(id, workspace) }.count() > 0
}
