/*
 * Creating an instance has no lasting effect, because the lazy delegate is never read and
 * GsonBuilder never runs.
 */
package app.core.sdk.common.host.activity

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

class NetworkBootstrap {
    init {
        // 创建格式化 Gson 的延迟实例并解析类型令牌，结果均不保留
        lazy { GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create() }
        object : TypeToken<List<String>>() {}.type
    }
}
