package app.board

import com.altatix.ai.session.SessionSkill

/** The skills the agents' tools read. */
interface SkillProvider {
    val skills: List<SessionSkill>

    fun findSkill(id: String): SessionSkill?
}
