// Stand-in for the app's scene library: a group of blocks told together in one step.
package com.altatix.scene.story

data class StoryGroup(val title: String?, val blocks: List<String>, val words: List<String> = emptyList())
