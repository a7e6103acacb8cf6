package com.altatix.supercanvas.chat

import com.altatix.supercanvas.canvas.model.BoardStory

/**
 * A told scene: the optional art ([story]) to draw it with, plus its [title],
 * [summary], the [problems] it points out and the [answer] that follows.
 */
data class SceneTold(
    val story: BoardStory?,
    /** The scene's title. */
    val title: String = "",
    /** Prose retelling of the scene picture. */
    val summary: String = "",
    /** Readable problem bullets. */
    val problems: List<String> = emptyList(),
    /** The answer given after the scene. */
    val answer: String = "",
)
