// Stand-in for Umeng's analytics agent (MobclickAgent): does nothing, since analytics would send data off this machine.
package com.umeng.analytics

object MobclickAgent {
    enum class PageMode { AUTO }

    @JvmStatic
    fun setPageCollectionMode(mode: PageMode) {}
}
