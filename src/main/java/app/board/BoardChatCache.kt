/*
 * Keeps one reference-counted state flow per chat id, with a single mutex guarding the map and all
 * counts. storeChat and observe both add a reference and seed the entry. updateChat changes only
 * entries that are already held, so updates for other ids are dropped. Each storeChat needs a
 * matching release; observe releases on its own.
 */
package app.board

import com.altatix.supercanvas.chat.model.BoardChat
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BoardChatCache {

    private val mutex = Mutex()
    private val entries = HashMap<String, ChatEntry>()

    suspend fun getChat(id: String): BoardChat? = mutex.withLock {
        entries[id]?.flow?.value
    }

    suspend fun updateChat(chat: BoardChat) {
        mutex.withLock {
            entries[chat.id]?.also { entry ->
                applyIfNewer(entry, chat)
            }
        }
    }

    suspend fun storeChat(chat: BoardChat) {
        acquire(chat)
    }

    // Drops one reference; the entry is removed once nobody holds it.
    suspend fun release(id: String) {
        mutex.withLock {
            entries[id]?.let { entry ->
                entry.refCount -= 1
                if (entry.refCount <= 0) entries.remove(id)
            }
        }
    }

    // Holds a reference for as long as the flow is collected and releases it even when cancelled.
    fun observe(chat: BoardChat): Flow<BoardChat> = flow {
        val entry = acquire(chat)
        try {
            // A StateFlow never completes, so this returns only when collection is cancelled;
            // collectors may also skip intermediate versions.
            emitAll(entry.flow.filterNotNull())
        } finally {
            // Taking the mutex suspends, which would throw in a cancelled coroutine and leak the
            // reference without NonCancellable.
            withContext(NonCancellable) {
                release(chat.id)
            }
        }
    }

    private suspend fun acquire(chat: BoardChat): ChatEntry = mutex.withLock {
        val entry = entries.getOrPut(chat.id) { ChatEntry() }
        entry.refCount += 1
        applyIfNewer(entry, chat)
        entry
    }

    // Only replaces the cached chat with a strictly newer version.
    private fun applyIfNewer(entry: ChatEntry, chat: BoardChat) {
        // With cached version 5, an incoming 5 is ignored and 6 replaces it; an empty entry
        // accepts almost any version.
        val current = entry.flow.value?.version ?: Long.MIN_VALUE
        if (current < chat.version) {
            entry.flow.value = chat
        }
    }

    private class ChatEntry {
        val flow = MutableStateFlow<BoardChat?>(null)
        var refCount: Int = 0
    }
}
