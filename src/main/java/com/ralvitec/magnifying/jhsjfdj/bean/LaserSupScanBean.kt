/*
 * Declares top-level mutable scan properties, so every caller shares one copy.
 */
package com.ralvitec.magnifying.jhsjfdj.bean

var log_id: Long = 0
var words_result_num: Int = 0
var direction: Int = 0
var words_result: List<WordsResultBean>? = null
