package com.altatix.supercanvas.chat

/** A produced page: its HTML, title, summary, height and any problems. */
data class PageMade(
    val html: String?,
    val title: String = "",
    val summary: String = "",
    val height: Int = 0,
    val problems: List<String> = emptyList(),
)
