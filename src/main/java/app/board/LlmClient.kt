package app.board

import com.altatix.ai.ModelChoice
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.CancellationException

/**
 * The model the app talks to: an OpenAI-compatible endpoint through langchain4j. Without
 * [settings] AI is off.
 */
class LlmClient(private val settings: Settings?) {

    data class Settings(val url: String, val model: String, val key: String)

    data class Status(val available: Boolean, val model: String?)

    private val chatModel: ChatModel? = settings?.let {
        OpenAiChatModel.builder().baseUrl(it.url).apiKey(it.key.ifBlank { "none" }).modelName(it.model).build()
    }

    fun status(): Status = Status(chatModel != null, settings?.model)

    /** The same endpoint with the chosen model, or null when AI is off or no model is chosen. */
    fun forChoice(choice: ModelChoice): LlmClient? {
        val base = settings ?: return null
        return choice.model?.takeIf { it.isNotBlank() }?.let { LlmClient(base.copy(model = it)) }
    }

    /** Sends one request; [model] names the caller in failures. */
    suspend fun chat(model: String, request: ChatRequest): ChatResponse {
        val client = chatModel ?: throw ModelException("Turn on AI to use $model.")
        return try {
            runInterruptible(Dispatchers.IO) { client.chat(request) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw ModelException("The model could not answer ($model): ${error.message ?: error::class.simpleName}")
        }
    }
}
