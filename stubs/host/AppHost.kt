// Stands in for the phone: runs the app under Robolectric as Android would, and drives its screens from a script.
package standin

import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.SeekBar
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * Start: mvn test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false [-Dhost.script=FILE] [-Dcamera.frame=PICTURE]
 * Script commands, one a line: launch (the app's icon again) | tap ID | item RECYCLER-ID POSITION [CHILD-ID] | link ID N (the Nth link in a text) | type ID TEXT | back | wait MS
 * | grant [PERMISSION...] | deny | shot NAME | show | seek ID VALUE (a slider) | album FILE (a picture into the phone's album)
 * | drag ID DY (a finger drags the view DY px down, up if negative) | rotate (the phone turns: the top screen is recreated).  Output: the console and target/host/NAME.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppHost {
    /** One screen of the task: an activity of the app, or (no controller) a screen of another app. */
    private class Screen(val controller: ActivityController<out Activity>?, val intent: Intent, val requestCode: Int)

    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<Screen>()
    private val answered = HashSet<ShadowActivity.PermissionsRequest>()
    private var lastToast: Toast? = null
    private val out = File("target/host").apply { mkdirs() }

    @Test
    fun run() {
        // the phone's shared storage (Pictures etc.), fresh on every run
        val sdcard = File(out, "sdcard").absoluteFile.apply { deleteRecursively(); mkdirs() }.toPath()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.setExternalStorageDirectory(sdcard)
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard)
        ShadowEnvironment.addExternalDir("sdcard")
        // all-files access (Android 11+) follows its permission, not given until `grant MANAGE_EXTERNAL_STORAGE`
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(launcher, -1)
        settle()
        val script = System.getProperty("host.script")
        if (script == null) {
            show()
            shot("shot-0")
            return
        }
        for (line in File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val w = line.split(Regex("\\s+"))
            when (w[0]) {
                "launch" -> start(launcher, -1)
                "tap" -> find(w[1])?.performClick()
                "item" -> item(w[1], w[2].toInt(), w.getOrNull(3))
                "link" -> link(w[1], w[2].toInt())
                "type" -> (find(w[1]) as? TextView)?.text = line.substringAfter(w[1]).trim()
                "back" -> back()
                "wait" -> pass(w[1].toLong())
                "grant" -> answer(w.drop(1).map { if ('.' in it) it else "android.permission.$it" })
                "deny" -> answer(null)
                "shot" -> shot(w[1])
                "seek" -> (find(w[1]) as? SeekBar)?.progress = w[2].toInt()
                "album" -> album(File(w[1]))
                "drag" -> find(w[1])?.let { drag(it, w[2].toFloat()) }
                "show" -> show()
                "rotate" -> rotate()
                else -> println("[host] unknown command")
            }
            settle()
        }
    }

    private fun activity(): Activity? = stack.lastOrNull()?.controller?.get()

    private fun dialog(): Dialog? {
        val top = activity() ?: return null
        return ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && (it.ownerActivity ?: top) === top }
    }

    private fun idOf(name: String) = app.resources.getIdentifier(name, "id", app.packageName)
        .takeIf { it != 0 } ?: app.resources.getIdentifier(name, "id", "android")

    /** The visible view of that id, looked for in the showing dialog first, then in the activity. */
    private fun find(name: String): View? {
        val id = idOf(name)
        val view = listOfNotNull(dialog()?.window?.decorView, activity()?.window?.decorView)
            .firstNotNullOfOrNull { w -> if (id == 0) null else shown(w, id) }
        if (view == null) println("[host] no visible view '$name'")
        return view
    }

    /** The first shown view of that id (hidden fragments may hold views of the same id). */
    private fun shown(v: View, id: Int): View? {
        if (!v.isShown) return null
        if (v.id == id) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) shown(v.getChildAt(i), id)?.let { return it }
        return null
    }

    private fun item(list: String, position: Int, child: String?) {
        val rv = find(list) as? RecyclerView ?: return
        rv.scrollToPosition(position)
        idle()
        val holder = rv.findViewHolderForAdapterPosition(position) ?: return println("[host] no item $position")
        val view = if (child == null) holder.itemView else holder.itemView.findViewById<View>(idOf(child))
        view?.performClick() ?: println("[host] no '$child' in item $position")
    }

    /** A finger goes down on the view's middle, moves DY px in ten slow steps, rests and lifts, through its window. */
    private fun drag(v: View, dy: Float) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val x = at[0] + v.width / 2f
        val y = at[1] + v.height / 2f
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int, rest: Long = 0) {
            val e = MotionEvent.obtain(start, start + i * 50L + rest, action, x, y + dy * i / 10, 0)
            v.rootView.dispatchTouchEvent(e)
            e.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, i)
        for (rest in 100L..300L step 100) send(MotionEvent.ACTION_MOVE, 10, rest)
        send(MotionEvent.ACTION_UP, 10, 300)
    }

    private fun link(name: String, n: Int) {
        val tv = find(name) as? TextView ?: return
        val text = tv.text as? Spanned
        val spans = text?.getSpans(0, text.length, ClickableSpan::class.java)?.sortedBy { text.getSpanStart(it) }
        spans?.getOrNull(n)?.onClick(tv) ?: println("[host] no link $n in '$name'")
    }

    private fun back() {
        val target: Window.Callback? = dialog() ?: activity()
        if (target == null) {  // another app's screen: leave it
            stack.lastOrNull()?.let { stack.remove(it); resumeTop(it, Activity.RESULT_CANCELED, null) }
            return
        }
        target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** Time passes, for the app's timers (the main looper's clock) and its worker threads (the real clock). */
    private fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 100L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The phone turns between portrait and landscape; the top screen is recreated from its saved state, as Android does. */
    private fun rotate() {
        val land = app.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        RuntimeEnvironment.setQualifiers(if (land) "+port" else "+land")
        stack.lastOrNull()?.controller?.configurationChange()?.visible()
    }

    /** Grants the given permissions (none given: all the pending request asks for), then answers the pending request. */
    private fun answer(grant: List<String>?) {
        val a = activity()
        val request = a?.let { shadowOf(it).lastRequestedPermission }?.takeIf { it !in answered }
        val perms = if (grant != null && grant.isEmpty()) request?.requestedPermissions?.toList().orEmpty() else grant.orEmpty()
        if (perms.isNotEmpty()) shadowOf(app).grantPermissions(*perms.toTypedArray())
        if (a == null || request == null) return
        answered.add(request)
        val results = request.requestedPermissions.map {
            if (a.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // as the system does when it hands the answer back: the activity may ask again afterwards
        ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false)
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
    }

    /** Runs what is due, starts what the app started, closes what it finished; then tells what a person would notice. */
    private fun settle() {
        while (true) {
            idle()
            val started = shadowOf(app).nextStartedActivityForResult
            if (started != null) {
                // the system's permission prompt is no screen of its own here: grant / deny answer it
                if (started.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) start(started.intent, started.requestCode)
                continue
            }
            val finishing = stack.indexOfLast { it.controller?.get()?.isFinishing == true }
            if (finishing < 0) break
            close(finishing)
        }
        val toast = ShadowToast.getLatestToast()
        if (toast != null && toast !== lastToast) println("[host] toast: ${ShadowToast.getTextOfLatestToast()}")
        lastToast = toast
        activity()?.let { a ->
            shadowOf(a).lastRequestedPermission?.takeIf { it !in answered }
                ?.let { println("[host] the system asks for: ${it.requestedPermissions.joinToString()}") }
        }
        println("[host] top: " + (stack.lastOrNull()?.let { name(it) } ?: "none, the app is closed"))
    }

    private fun name(s: Screen) = s.controller?.get()?.javaClass?.name?.removePrefix(app.packageName)
        ?: "another app: ${s.intent.toUri(0)}"

    private fun start(intent: Intent, requestCode: Int) {
        val below = stack.lastOrNull()?.controller
        below?.pause()
        val cls = intent.component?.takeIf { it.packageName == app.packageName }?.className
        val controller = cls?.let { Robolectric.buildActivity(app.classLoader.loadClass(it).asSubclass(Activity::class.java), intent).setup() }
        stack.add(Screen(controller, intent, requestCode))
        below?.stop()
        if (controller == null) println("[host] the app opens ${name(stack.last())}")
    }

    private fun close(index: Int) {
        val screen = stack.removeAt(index)
        val wasTop = index == stack.size
        val a = screen.controller!!.get()
        screen.controller.close()
        if (wasTop) resumeTop(screen, shadowOf(a).resultCode, shadowOf(a).resultIntent)
    }

    /** The screen below the one that closed comes back, with the closed one's result if it was asked for. */
    private fun resumeTop(closed: Screen, resultCode: Int, data: Intent?) {
        val below = stack.lastOrNull()?.controller ?: return
        below.restart()
        if (closed.requestCode >= 0) shadowOf(below.get()).receiveResult(closed.intent, resultCode, data)
        below.resume().topActivityResumed(true)
    }

    /** Puts a picture into the phone's album as a camera app would: a MediaStore row, then its bytes. */
    private fun album(picture: File) {
        val row = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, picture.name)
            put(MediaStore.Images.Media.MIME_TYPE, if (picture.extension.lowercase() == "png") "image/png" else "image/jpeg")
        })!!
        app.contentResolver.openOutputStream(row)!!.use { it.write(picture.readBytes()) }
    }

    private fun show() {
        println("[host] screen: " + (stack.lastOrNull()?.let { name(it) } ?: "none"))
        activity()?.let { texts(it.window.decorView, "  ") }
        dialog()?.let { d ->
            println("  dialog ${d.javaClass.simpleName}:")
            texts(d.window!!.decorView, "    ")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("  latest toast: $it") }
    }

    private fun texts(v: View, indent: String) {
        if (!v.isShown) return
        val id = if (v.id == View.NO_ID) "" else runCatching { "[" + app.resources.getResourceEntryName(v.id) + "] " }.getOrDefault("")
        val text = if (v is TextView) v.text.toString().ifBlank { v.hint?.let { "($it)" } ?: "" } else ""
        if (v is WebView) println("$indent$id(web page ${v.url})")
        if (text.isNotBlank()) println("$indent$id$text")
        else if (v.hasOnClickListeners() && id.isNotEmpty()) println("$indent$id(tappable ${v.javaClass.simpleName})")
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), indent)
    }

    /** The activity's window with the showing dialog's window drawn over it, as target/host/NAME.png. */
    private fun shot(name: String) {
        val a = activity() ?: return println("[host] no screen of the app to shoot")
        val decor = a.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialog()?.window?.let { w ->
            val d = w.decorView
            val lp = w.attributes
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            val y = when (lp.gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> 0
                Gravity.BOTTOM -> bitmap.height - d.height
                else -> (bitmap.height - d.height) / 2
            }
            canvas.save()
            canvas.translate((bitmap.width - d.width) / 2f, y.toFloat())
            d.draw(canvas)
            canvas.restore()
        }
        val file = File(out, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[host] screenshot ${file.path}")
    }

    companion object {
        private var server: StandInServer? = null

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer.start().also { System.setProperty("api.host", "127.0.0.1:${it.port}") }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.stop()
        }
    }
}
