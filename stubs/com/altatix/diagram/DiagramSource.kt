// Stand-in for the app's diagram library: a cited span of source lines.
package com.altatix.diagram

data class DiagramSource(
    val file: String,
    val startLine: Int,
    val endLine: Int = startLine,
    val symbol: String? = null,
)
