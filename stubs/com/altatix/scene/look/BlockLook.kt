// Stand-in for the app's scene library: how a block looks.
package com.altatix.scene.look

data class BlockLook(val tone: String, val shape: String = "box")
