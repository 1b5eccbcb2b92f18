/*
 * Holds a translation reply with its error code, message and response payload.
 */
package com.ralvitec.magnifying.jhsjfdj.bean

data class BDTransResult(
    val error_code: Int,
    val error_msg: String,
    var data: TranslationResponse
)
