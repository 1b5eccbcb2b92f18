/*
 * Pairs a content string with a lable string, both mutable.
 */
package com.ralvitec.magnifying.jhsjfdj.bean

data class JSSTranslationBean(
    var content: String,
    var lable: String
)
