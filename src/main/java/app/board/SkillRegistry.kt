package app.board

import com.altatix.ai.session.SessionSkill
import com.altatix.client.Json

/**
 * Skills read from files in the `supercanvas/skills/` resources.
 *
 * Each file holds a header of `key: value` lines, a line holding just `---`, then the playbook.
 * `index.json` names the skills to load, in order; a skill's file is its id followed by `.md`.
 */
object SkillRegistry : SkillProvider {

    /** The resource directory on the runtime classpath, always with a trailing slash. */
    private const val RESOURCE_DIR = "/supercanvas/skills/"

    /** All skills, loaded once. */
    override val skills: List<SessionSkill> by lazy { loadSkills() }

    /** The skill with this id, or null. */
    override fun findSkill(id: String): SessionSkill? = skills.find { it.id == id }

    /** One line per skill — `- <id>: <description>` — in index order. */
    fun describeSkills(): String =
        skills.joinToString("\n") { "- ${it.id}: ${it.description}" }

    private fun loadSkills(): List<SessionSkill> {
        val index = readResource("index.json")
        // index.json must be a JSON array of ids, and skills keep its order.
        val names: List<String> = Json.mapper.readValue(index, List::class.java) as List<String>
        return names.map(::parseSkill)
    }

    private fun parseSkill(id: String): SessionSkill {
        val raw = readResource("$id.md")
        // Only the first separator splits header from playbook; later ones stay in the playbook.
        val separator = raw.indexOf("\n---\n")
        // The --- line needs a newline before and after it, so it cannot open the file.
        require(separator >= 0) { "Skill $id needs a --- line between its header and its playbook." }
        val header = raw.substring(0, separator)
        val playbook = raw.substring(separator + "\n---\n".length).trim()

        // Header lines without a colon are skipped. A value keeps any later colons, and a repeated
        // key keeps its last value.
        val fields = header.lines()
            .filter { ':' in it }
            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }

        // tools is a comma-separated list. Blank entries are dropped, and a missing field gives an
        // empty list.
        return SessionSkill(
            id = id,
            description = requireNotNull(fields["description"]) { "Skill $id has no description." },
            prompt = playbook,
            tools = fields["tools"].orEmpty()
                .split(",")
                .map(String::trim)
                .filter(String::isNotEmpty),
            trigger = Regex(Regex.escape(id)),
        )
    }

    /**
     * A missing file throws here, so a bad index fails on the first read of skills.
     */
    private fun readResource(name: String): String =
        SkillRegistry::class.java.getResourceAsStream(RESOURCE_DIR + name)
            ?.use { it.readAllBytes().toString(Charsets.UTF_8) }
            ?: throw IllegalArgumentException("Skill file $name is missing.")
}
