/*
 * Holds at most one value through a weak reference, so it never keeps that value from garbage
 * collection. set replaces it and clear drops it.
 */
package app.magnifier.module.common.ref

import android.app.Activity
import java.lang.ref.Reference
import java.lang.ref.WeakReference

open class WeakHolder<V>(mContext: Activity) {

    private var reference: Reference<V>? = null

    fun clear() {
        reference?.let {
            it.clear()
            reference = null
        }
    }

    fun set(t: V) {
        reference = WeakReference(t)
    }

}
