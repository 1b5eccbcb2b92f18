package app.core.sdk.common.host.activity

import android.app.Activity

import app.core.sdk.common.holder.ActivityHolder

class ActivityCallbacks(context: Activity) : ActivityHolder<Any>(context) {

    init {
        // 每次创建都会构造一个 NetworkBootstrap
        NetworkBootstrap()
    }
}
