/*
 * Holds a scan reply's log id, result count, direction and words list, which defaults to null.
 */
package com.ralvitec.magnifying.jhsjfdj.bean

data class SupScanBean(
    var log_id: Long = 0,
    var words_result_num: Int = 0,
    var direction: Int = 0,
    var words_result: List<WordsResultBean>? = null
)
