// Stand-in for the app's notification library: a unit of work and the link back to where it started.
package com.altatix.notification

data class Link(val kind: String, val id: String) {
    companion object {
        fun chat(id: String) = Link("chat", id)
    }
}

data class Work(val source: String, val title: String, val root: String, val link: Link? = null)
