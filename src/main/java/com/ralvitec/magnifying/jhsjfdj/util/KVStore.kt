package com.ralvitec.magnifying.jhsjfdj.util

import com.tencent.mmkv.MMKV

/** Key-value settings kept across starts; the privacy agreement flag is one of them. */
object KVStore {
    private const val KEY_AGREED = "isAgreePrivacy"

    fun put(key: String, value: Boolean) = MMKV.defaultMMKV().encode(key, value)

    fun put(key: String, value: String) = MMKV.defaultMMKV().encode(key, value)

    fun isAgreed(): Boolean = MMKV.defaultMMKV().decodeBool(KEY_AGREED, false)

    fun setAgreed(agreed: Boolean) = put(KEY_AGREED, agreed)
}
