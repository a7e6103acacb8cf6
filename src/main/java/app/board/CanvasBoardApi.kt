/*
 * Board, template and picture operations over BoardStore, scoped to the workspace that
 * workspaceProvider names. Each refusal is an ApiException whose status follows its cause: 400 for
 * bad input, 404 for anything missing or outside the folder, and 409 for no open folder or a
 * version conflict. Saves are optimistic: the caller's version is checked against the stored
 * board, then the store only writes if the row still has that version. Times and ids come from the
 * injected clock and idGenerator.
 */
package app.board

import com.altatix.supercanvas.canvas.CanvasTemplate
import com.altatix.supercanvas.canvas.model.CanvasAsset
import com.altatix.supercanvas.canvas.model.CanvasAssetRef
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.canvas.model.CanvasBoard
import com.altatix.supercanvas.canvas.model.CanvasCreate
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasSave
import com.altatix.supercanvas.canvas.model.CanvasSummary
import java.util.Base64
import java.util.UUID

/** The canvas boards of the open folder, their templates and their pictures. */
class CanvasBoardApi(
    private val store: BoardStore,
    private val workspaceProvider: () -> String,
    private val clock: () -> Long = System::currentTimeMillis,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
) {
    // A blank workspace throws 409 before the store is queried; the store returns only live
    // boards, most recently updated first.
    fun listBoards(): List<CanvasSummary> = store.listBoards(requireWorkspace())

    fun templates(): List<CanvasTemplate> = CanvasTemplates.templates

    // A missing board, a soft-deleted one and one in another workspace all give the same 404.
    fun openBoard(id: String): CanvasBoard =
        store.loadBoard(requireWorkspace(), id) ?: throw ApiException(404, "That board is not in this folder.")

    /**
     * A new board, blank, from a template or from a document. The pictures a chat uploaded and the
     * document shows move to the new board.
     */
    fun createBoard(workspace: String, create: CanvasCreate, provenanceChatId: String? = null): CanvasBoard {
        // An unknown template name fails with 404 before anything is stored.
        val template = create.template?.let {
            CanvasTemplates.findById(it) ?: throw ApiException(404, "There is no template named $it.")
        }
        // An explicit document wins over the template's, which wins over an empty one; the
        // template still supplies the fallback title.
        val document = create.document ?: template?.document ?: CanvasDocument()
        checkDocument(document)
        // One clock reading serves both times, so a new board has createdAt equal to updatedAt.
        val now = clock()
        // The workspace is the argument, not workspaceProvider, so no open-folder check runs here;
        // a blank title falls back to the template title, then to "Untitled board".
        val board = CanvasBoard(
            id = idGenerator(),
            workspace = workspace,
            title = checkTitle(create.title.ifBlank { template?.title ?: "Untitled board" }),
            document = document,
            version = 1,
            createdAt = now,
            updatedAt = now,
        )
        // With a chat id the pair is (chat id, distinct asset ids the nodes show), and the store
        // moves only assets still bound to that chat id; without one nothing moves.
        val pictures = provenanceChatId?.let { chat -> chat to document.nodes.mapNotNull { it.asset }.toSet() }
        store.saveBoardWithAssets(board, pictures)
        return board
    }

    /** Saves the title or document, only over the version the caller read. */
    fun saveBoard(id: String, save: CanvasSave): CanvasBoard {
        val board = openBoard(id)
        // Saving version 3 over a stored 4 fails here without writing.
        if (save.version != board.version) throw ApiException(409, "This board changed in another window. Reload it to see the latest.")
        save.document?.let(::checkDocument)
        // An absent title or document keeps the stored one, and the version rises by one, e.g. 4
        // to 5.
        val saved = board.copy(
            title = save.title?.let(::checkTitle) ?: board.title,
            document = save.document ?: board.document,
            version = board.version + 1,
            updatedAt = clock(),
        )
        // A write landing between openBoard and here leaves no row at the read version, giving the
        // same 409.
        if (!store.updateBoardVersion(saved, board.version)) {
            throw ApiException(409, "This board changed in another window. Reload it to see the latest.")
        }
        return saved
    }

    fun deleteBoard(id: String) {
        // Only a live board in the workspace is stamped, so a second delete of the same id answers
        // 404.
        if (!store.softDeleteBoard(requireWorkspace(), id, clock())) throw ApiException(404, "That board is not in this folder.")
    }

    /** Stores a picture under [ownerId], a board or a chat, and answers where it is served. */
    fun uploadAsset(ownerId: String, upload: CanvasAssetUpload): CanvasAssetRef {
        // Lowercased so "Image/PNG" passes the prefix check and is stored as "image/png".
        val mediaType = upload.mediaType.lowercase()
        if (!mediaType.startsWith("image/")) throw ApiException(400, "A picture is an image.")
        val bytes = try {
            // Text after the first "base64," is decoded, so "data:image/png;base64,AAAA" and bare
            // base64 both work; text without the marker is decoded whole.
            Base64.getDecoder().decode(upload.data.substringAfter("base64,"))
        } catch (bad: IllegalArgumentException) {
            throw ApiException(400, "The picture's data is not base64.")
        }
        val asset = CanvasAsset(idGenerator(), mediaType, bytes)
        // The owner id is stored unchecked; a blank name becomes "picture", and names are cut to
        // 300 characters.
        store.saveAsset(ownerId, asset, upload.name.ifBlank { "picture" }.take(300), clock())
        return CanvasAssetRef(asset.id, "/api/supercanvas/assets/${asset.id}")
    }

    // An asset whose owner is not a live board in this workspace gives the same 404 as an unknown
    // id.
    fun loadAsset(id: String): CanvasAsset =
        store.loadAsset(requireWorkspace(), id) ?: throw ApiException(404, "That picture is not on a board in this folder.")

    // The document's own IllegalArgumentException becomes a 400 carrying its message.
    private fun checkDocument(document: CanvasDocument) {
        try {
            document.check()
        } catch (bad: IllegalArgumentException) {
            throw ApiException(400, bad.message ?: "The board is not valid.")
        }
    }

    private fun checkTitle(title: String): String {
        // Trimmed first, so "  Plan  " is stored as "Plan"; an empty result or more than 200
        // characters gives 400.
        val name = title.trim()
        if (name.isEmpty() || name.length > 200) throw ApiException(400, "A board's title has 1 to 200 characters.")
        return name
    }

    // Whitespace-only counts as blank and also gives 409.
    private fun requireWorkspace(): String = workspaceProvider().ifBlank { throw ApiException(409, "Open a folder first.") }
}
