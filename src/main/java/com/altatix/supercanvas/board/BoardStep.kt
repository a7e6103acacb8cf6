package com.altatix.supercanvas.board

/**
 * One step with its title, summary and state.
 */
data class BoardStep(val id: String, val title: String, val summary: String = "", val state: StepState = StepState.DONE)
