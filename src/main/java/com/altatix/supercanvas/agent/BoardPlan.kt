/*
 * Checks a plan against a catalog of frames and returns, in plan order, the catalog frame for each
 * planned kind, copied with the plan's title, caption and stages. Any failed check throws
 * IllegalArgumentException, so no partial list is returned.
 */
package com.altatix.supercanvas.agent

import com.altatix.supercanvas.board.BoardFrame

/** A planned set of frames that is validated and applied to a frame catalog. */
data class BoardPlan(
    val summary: String,
    val frames: List<FramePlan>,
) {
    fun applyTo(catalog: List<BoardFrame>): List<BoardFrame> {
        require(summary.isNotBlank() && frames.isNotEmpty()) {
            "Supply a summary and at least one frame."
        }
        require(frames.distinctBy { it.kind }.size == frames.size) {
            "Use each frame kind once."
        }
        // If the catalog repeats a kind, associateBy keeps the last frame.
        val catalogByKind = catalog.associateBy { it.kind }
        return frames.map { plan ->
            val frame = catalogByKind[plan.kind]
                ?: throw IllegalArgumentException("Unavailable frame: ${plan.kind}.")
            val catalogIds = frame.items.map { it.id }.toSet()
            require(plan.title.isNotBlank() && plan.caption.isNotBlank()) {
                "Give each frame a title and caption."
            }
            val nonEmpty = plan.stages.all { it.title.isNotBlank() && it.items.isNotEmpty() }
            // Item IDs must belong to this frame and appear once across its stages: stages [a, b]
            // and [b] give 2 distinct IDs against 3 in total, so the check fails.
            val valid = nonEmpty &&
                plan.stages.all { stage -> stage.items.all(catalogIds::contains) } &&
                plan.stages.flatMap { it.items }.distinct().size ==
                plan.stages.sumOf { it.items.size }
            require(valid) {
                "Stages must refer to distinct item IDs within their frame."
            }
            frame.copy(
                title = plan.title,
                caption = plan.caption,
                stages = plan.stages,
            )
        }
    }
}
