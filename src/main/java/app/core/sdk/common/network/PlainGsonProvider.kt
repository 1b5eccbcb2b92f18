/*
 * Each invoke call builds a new Gson, so callers never share a cached instance.
 */
package app.core.sdk.common.network

import com.google.gson.Gson

/** 提供默认配置（未格式化）的 [Gson]。 */
internal object PlainGsonProvider : () -> Gson {
    override fun invoke(): Gson = Gson()
}
