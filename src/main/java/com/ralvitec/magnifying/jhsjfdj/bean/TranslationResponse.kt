/*
 * Immutable holder for a translation result; all six fields are non-null.
 */
package com.ralvitec.magnifying.jhsjfdj.bean

data class TranslationResponse(
    val content: List<Content>,
    val from: String,
    val pasteImg: String,
    val sumDst: String,
    val sumSrc: String,
    val to: String
)
