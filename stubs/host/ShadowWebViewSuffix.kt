// Stands in for Android's app process: under the JVM, /proc/self/cmdline holds the java command line
// (with '/'), not a process name, and WebView would refuse it as a data-directory suffix.
package standin

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowWebViewSuffix : ShadowWebView() {
    companion object {
        @JvmStatic
        @Implementation
        fun setDataDirectorySuffix(suffix: String) {
        }
    }
}
