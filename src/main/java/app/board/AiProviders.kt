/*
 * Holds a fixed, ordered list of AI providers and finds one either by its slug or by matching a
 * set of words against each provider's word set. Slug lookup goes through a map built once from
 * the list. Word lookup scans the list in order and returns the first provider that shares any
 * word, so list order settles which provider wins.
 */
package app.board

import com.altatix.supercanvas.canvas.model.AiProvider

object AiProviders {
  /**
   * Order matters for findByWords: a set holding both "anthropic" and "gpt" yields the OpenAI
   * entry because it comes first.
   */
  val providers: List<AiProvider> = listOf(
    AiProvider("openai", "OpenAI", "GPT", setOf("openai", "gpt", "chatgpt", "o1", "o3", "o4", "dalle", "whisper", "codex")),
    AiProvider("anthropic", "Anthropic", "Claude", setOf("anthropic")),
    AiProvider("claude", "Claude", "Claude", setOf("claude", "opus", "sonnet", "haiku")),
    AiProvider("googlegemini", "Google Gemini", "Gemini", setOf("gemini", "gemma", "vertexai")),
    AiProvider("deepseek", "DeepSeek", "DeepSeek", setOf("deepseek")),
    AiProvider("mistralai", "Mistral AI", "Mistral", setOf("mistral", "mixtral", "codestral")),
    AiProvider("metaai", "Meta AI", "Llama", setOf("llama", "metaai")),
    AiProvider("xai", "xAI", "Grok", setOf("xai", "grok")),
    AiProvider("qwen", "Qwen", "Qwen", setOf("qwen", "tongyi")),
    AiProvider("moonshotai", "Moonshot AI", "Kimi", setOf("moonshot", "kimi")),
    AiProvider("minimax", "MiniMax", "MiniMax", setOf("minimax")),
    AiProvider("zhipu", "Zhipu AI", "GLM", setOf("zhipu", "glm", "chatglm")),
    AiProvider("cohere", "Cohere", "Command", setOf("cohere")),
    AiProvider("perplexity", "Perplexity", "Sonar", setOf("perplexity", "sonar")),
    AiProvider("groq", "Groq", "Groq", setOf("groq")),
    AiProvider("githubcopilot", "GitHub Copilot", "Copilot", setOf("copilot")),
    AiProvider("bedrock", "Amazon Bedrock", "Bedrock", setOf("bedrock")),
    AiProvider("azure", "Azure AI", "Azure OpenAI", setOf("azure")),
    AiProvider("openrouter", "OpenRouter", "OpenRouter", setOf("openrouter")),
    AiProvider("huggingface", "Hugging Face", "Open model", setOf("huggingface")),
    AiProvider("ollama", "Ollama", "Local model", setOf("ollama")),
    AiProvider("lmstudio", "LM Studio", "Local model", setOf("lmstudio")),
    AiProvider("vllm", "vLLM", "Served model", setOf("vllm")),
  )

  /**
   * associateBy keeps the last entry for a repeated slug; the slugs listed above are all distinct.
   */
  private val bySlug = providers.associateBy { it.slug }

  /**
   * Generic model terms that appear in no provider's word set below.
   */
  val modelWords: Set<String> = setOf("llm", "llms", "genai", "embedding", "embeddings")

  /**
   * A null slug returns null without touching the map.
   */
  fun findBySlug(slug: String?): AiProvider? = slug?.let { bySlug[it] }

  /**
   * Matching is exact set membership, so callers must pass words in the same form as listed, such
   * as lowercase "grok"; an empty set returns null.
   */
  fun findByWords(words: Set<String>): AiProvider? =
    providers.firstOrNull { provider -> provider.words.any { it in words } }
}
