/*
 * An immutable pair of integer x and y coordinates with value equality.
 */
package com.ralvitec.magnifying.jhsjfdj.bean

data class Point(val x: Int, val y: Int)
