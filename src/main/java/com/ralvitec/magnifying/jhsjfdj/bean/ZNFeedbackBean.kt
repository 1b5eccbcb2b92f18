/*
 * Mutable feedback payload; feedbackType defaults to 1, while every other property starts null.
 */
package com.ralvitec.magnifying.jhsjfdj.bean

class ZNFeedbackBean {
    var feedbackType: Int = 1
    var appSource: String? = null
    var appVersion: String? = null
    var contactInformation: String? = null
    var content: String? = null
    var deviceId: String? = null
}
