/*
 * Pairs a name with an Int image value, both mutable.
 */
package com.ralvitec.magnifying.jhsjfdj.bean

data class ServiceBean(var name:String,var img:Int)
