/*
 * Holds only a board's sections, elements and connections, each empty by default.
 */
package com.altatix.supercanvas.compose

data class BoardSnapshot(
    val sections: List<DraftSection> = emptyList(),
    val elements: List<DraftElement> = emptyList(),
    val connections: List<DraftConnection> = emptyList(),
)
