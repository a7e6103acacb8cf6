package app.board

import com.altatix.supercanvas.board.BoardEvent
import kotlinx.coroutines.channels.ProducerScope

class CountLinesTaskB(
    private val cacheMap: HashMap<String, Int?>,
    private val producerScope: ProducerScope<BoardEvent>,
    private val manager: SupercanvasManager
) {
    suspend fun countLines(label: String): Int? {
        // A cached null is not a hit, so failed labels are fetched again.
        cacheMap[label]?.let {
            return it
        }

        // Any fetch or decode failure becomes null.
        val count = runCatching {
            String(manager.workspaceOf().fetchBytes(label), Charsets.UTF_8).lines().size
        }.getOrNull()
        cacheMap[label] = count
        return count
    }
}
