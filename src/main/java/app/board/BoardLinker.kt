package app.board

import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardLink
import com.altatix.supercanvas.board.FrameKind

/**
 * Adds a conservative bridge from declaration to activity when the index has the
 * class response needed to prove the containment edge.
 */
internal class BoardLinker(
    private val repository: ChatClient
) {
    /** When the activity start is a member of an indexed class, link the class item to it. */
    suspend fun linkDeclaration(frames: List<BoardFrame>): List<BoardFrame> {
        val activity = frames.firstOrNull { it.kind == FrameKind.ACTIVITY } ?: return frames
        // The first item that is either a start or carries the activity subject's id anchors the
        // link.
        val activityStart = activity.items.firstOrNull {
            it.kind == "start" || it.id == activity.subject
        } ?: return frames
        val classes = frames.firstOrNull { it.kind == FrameKind.CLASSES } ?: return frames
        // Of the classes whose line range in the same file covers the start line, the narrowest
        // wins, so a nested class beats its outer class.
        val member = classes.items
            .filter {
                it.source.file == activityStart.source.file &&
                    it.source.startLine <= activityStart.source.startLine &&
                    activityStart.source.startLine <= it.source.endLine
            }
            .minByOrNull { it.source.endLine - it.source.startLine }
            ?: return frames
        val detail = repository.fetchClass(member.id) ?: return frames
        // A null member list, or no member matching the subject, leaves the frames unchanged.
        if (detail.members?.any { it.id == activity.subject } != true) return frames
        val link = BoardLink(
            from = member.id,
            to = activityStart.id,
            evidence = "declares",
            label = "Indexed class member",
            source = activityStart.source,
            toFrame = activity.kind
        )
        // Only the classes frame gains the link; the rest pass through as they are.
        return frames.map { frame -> if (frame == classes) frame.copy(links = frame.links + link) else frame }
    }
}
