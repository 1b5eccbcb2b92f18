package com.ralvitec.magnifying.jhsjfdj.util

import androidx.lifecycle.MutableLiveData

/** Keyed events; observers watch with(key). */
object EventBus {
    private val channels = HashMap<String, MutableLiveData<Any>>()

    fun with(key: String): MutableLiveData<Any> = channels.getOrPut(key) { MutableLiveData() }

    fun post(key: String, value: Any) = with(key).postValue(value)
}
