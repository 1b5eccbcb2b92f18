/*
 * Mutable settings holder whose four properties all default to null.
 */
package com.ralvitec.magnifying.jhsjfdj.bean

class ZNAgreementqConfig {
    var protocolType: Int? = null
    var protocolUrl: String? = null
    var channel: String? = null
    var appSource: String? = null
}
