/*
 * Pairs an ExplanationBoard with a FrameKind as one immutable value object.
 */
package com.altatix.supercanvas.scene

import com.altatix.supercanvas.board.ExplanationBoard
import com.altatix.supercanvas.board.FrameKind

data class BoardSceneRequest(
    val board: ExplanationBoard,
    val frame: FrameKind
)
