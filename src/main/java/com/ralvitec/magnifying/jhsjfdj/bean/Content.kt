/*
 * Holds source and translated text with its points, rect and image.
 */
package com.ralvitec.magnifying.jhsjfdj.bean

data class Content(
    val dst: String,
    val lineCount: Int,
    val pasteImg: String,
    val points: List<Point>,
    val rect: String,
    val src: String
)
