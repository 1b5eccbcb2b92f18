/*
 * Keeps an Activity through WeakHolder; every construction also creates a NetworkBootstrap and
 * discards it.
 */
package app.core.sdk.common.host.activity

import android.app.Activity

import app.magnifier.module.common.ref.WeakHolder

class ActivityCallbacks(context: Activity) : WeakHolder<Any>(context) {

    init {
        // 每次创建都会构造一个 NetworkBootstrap
        NetworkBootstrap()
    }
}
