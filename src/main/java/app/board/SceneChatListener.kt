/*
 * Feeds a scene agent's callbacks into the chat update queue. Wrapped tools report each step into
 * the steps entry with keep true, scenes update the live view with keep true, and scripts update
 * it with keep false. A scene and a script each replace only their own field of the live view.
 * Each carries the other field over from whatever live view the chat holds when the transform
 * runs.
 */
package app.board

import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatLive

/**
 * SceneHandler that queues chat updates for tool steps, scenes and scripts.
 */
internal class SceneChatListener(
    private val queue: (keep: Boolean, transform: (BoardChat) -> BoardChat) -> Unit,
    private val stepId: Long,
) : SceneHandler {
    override fun transformItems(items: List<AgentTool>): List<AgentTool> {
        return BoardStepTool.wrapAll(items) { step -> queueStep(queue, stepId, step) }
    }

    override fun handleScene(scene: Scene) {
        queue(true) { chat -> withScene(scene, chat) }
    }

    override fun handleScript(script: SceneScript) {
        queue(false) { chat -> withScript(script, chat) }
    }

    private fun applyStep(
        entryId: Long,
        step: BoardStep,
        chat: BoardChat,
    ): BoardChat {
        return ChatRunner.steps.withStep(chat, entryId, step)
    }

    private fun queueStep(
        queue: (keep: Boolean, transform: (BoardChat) -> BoardChat) -> Unit,
        stepId: Long,
        step: BoardStep,
    ) {
        queue(true) { chat -> applyStep(stepId, step, chat) }
    }

    private fun withScene(scene: Scene, chat: BoardChat): BoardChat {
        val live = chat.live
        // With no live view yet, the cast starts as null.
        return chat.copy(live = ChatLive("scene", scene = scene, cast = live?.cast))
    }

    private fun withScript(script: SceneScript, chat: BoardChat): BoardChat {
        val live = chat.live
        return chat.copy(live = ChatLive("scene", scene = live?.scene, cast = script))
    }
}
