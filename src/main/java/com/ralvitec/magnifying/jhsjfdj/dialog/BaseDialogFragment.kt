package com.ralvitec.magnifying.jhsjfdj.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Base for dialogs that take their layout, enter animation and width share from subclasses and can
 * be shown or dismissed after state is saved.
 */
abstract class BaseDialogFragment : DialogFragment() {

    var displayMetrics: DisplayMetrics? = null
    var windowWidth = 0
    /**
     * Whether the dialog is up. Written by dismiss(), onDismiss() and showAllowingStateLoss() under
     * lock, and read by showAllowingStateLoss() to decide whether to add the fragment.
     */
    private var showing = false
    lateinit var mRootView: View

    // 宽的比例
    private var widthPercent = 1.0f
    /**
     * Serialises dismiss() and showAllowingStateLoss() so that showing is not read while it is
     * being written.
     */
    private val lock = Any()
    private val activityClassNames = arrayOf("Activity", "FragmentActivity")
    private var fragmentsObject: Any? = null
    private var noteStateNotSavedMethod: Method? = null
    abstract fun isFullScreen(): Boolean
    abstract fun onViewBound(rootView: View, bundle: Bundle?)
    abstract fun getLayoutId(): Int
    abstract fun getAnimationResId(): Int
    abstract fun getWidthPercent(): Float
    /**
     * Uses the state-loss variant so a dismiss after onSaveInstanceState does not throw; a
     * failed dismiss keeps it marked as showing.
     */
    override fun dismiss() {
        synchronized(lock) {
            showing = try {
                super.dismissAllowingStateLoss()
                false
            } catch (ex: Exception) {
                true
            }
        }
    }

    /** The dialog closed, whichever way (back press, outside tap, dismiss()): it may be shown again. */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        synchronized(lock) { showing = false }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every dialog, full screen or not, takes its width share from these metrics in onStart.
        if (!isFullScreen() && dialog != null) {
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        displayMetrics = this.activity!!.resources.displayMetrics
        // A layout id of 0 cannot be inflated, so fail early with a clear message.
        if (getLayoutId() == 0) {
            throw RuntimeException("需要设置布局文件")
        }
        return inflater.inflate(getLayoutId(), container, false)
    }

    /**
     * After the state is saved, mark the host's fragment state as not saved so that later commits
     * can still go through.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        markStateNotSaved()
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val dialogWindow =
                dialog!!.window // 取得Fragment对应的对话框。getDialog()可能会返回null，所以必须要做null检查
            if (dialogWindow != null) {
                // 设置背景为透明，清除DialogFragment默认的边框
                dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // A share of 0 means wrap content; otherwise, for example, 1080 px * 0.8 gives a
                // width of 864 px.
                widthPercent = getWidthPercent()
                windowWidth = if (widthPercent == 0f) {
                    WindowManager.LayoutParams.WRAP_CONTENT
                } else {
                    (displayMetrics!!.widthPixels * widthPercent).toInt()
                }
                val lp = dialogWindow.attributes
                lp.width = windowWidth
                dialogWindow.attributes = lp
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subclasses bind their views before mRootView is assigned, so they must use rootView and
        // not mRootView.
        onViewBound(view, savedInstanceState)
        this.mRootView = view
        // An animation id of 0 means no enter animation.
        if (getAnimationResId() != 0) {
            mRootView.startAnimation(
                AnimationUtils.loadAnimation(
                    activity,
                    getAnimationResId()
                )
            )
        }
    }

    /**
     * The remove is committed before any add, so a fragment that is already added is taken out
     * first.
     */
    fun showAllowingStateLoss(manager: FragmentManager) {
        // Applies isCancelable() to the dialog (CommonFragmentDialog answers false).
        isCancelable = isCancelable
        synchronized(lock) {
            manager.beginTransaction().remove(this).commitAllowingStateLoss()
            if (!showing) {
                try {
                    if (isAdded) {
                        dismiss()
                    }
                    if (!isAdded) {
                        val ft = manager.beginTransaction()
                        // The fixed tag is shared by every subclass.
                        ft.add(this, "BaseDialogFragment")
                        ft.commitAllowingStateLoss()
                        showing = true
                    }
                } catch (ex: Exception) {
                    showing = false
                }
            }
        }
    }

    /**
     * The remove and addToBackStack are put on their own transaction, while showing goes through
     * showAllowingStateLoss.
     */
    fun showWithBackStack(fragmentManager: FragmentManager) {
        val transaction = fragmentManager.beginTransaction()
        val fragment = fragmentManager.findFragmentByTag(tag)
        if (fragment != null) {
            transaction.remove(fragment)
        }
        transaction.addToBackStack(null)
        showAllowingStateLoss(fragmentManager)
    }

    /**
     * Finds the host Activity's mFragments field by reflection and calls its noteStateNotSaved();
     * the Method and the target object are cached after the first lookup.
     */
    open fun markStateNotSaved() {
        // API levels below 11 return without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return
        try {
            if (noteStateNotSavedMethod != null && fragmentsObject != null) {
                noteStateNotSavedMethod!!.invoke(fragmentsObject)
                return
            }
            // 向上查找名为 Activity 或 FragmentActivity 的父类
            var superClass: Class<*>? = activity!!.javaClass
            // Walks up from the host activity's class until the simple name is Activity or
            // FragmentActivity.
            do {
                superClass = superClass!!.superclass
            } while (activityClassNames[0] != superClass!!.simpleName && activityClassNames[1] != superClass.simpleName)
            // 获取 mFragments 成员变量
            val fragmentsField = findField(superClass, "mFragments")
            // 获取 mFragments 成员变量值
            fragmentsObject = fragmentsField[activity]
            noteStateNotSavedMethod = if (fragmentsObject == null) null else findMethod(
                fragmentsObject!!,
                "noteStateNotSaved"
            )
            // 调用 mFragments 的 noteStateNotSaved 方法
            if (noteStateNotSavedMethod != null) {
                noteStateNotSavedMethod!!.invoke(fragmentsObject)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Searches the class and then its superclasses for a declared method, stopping before Any; it
     * returns null if nothing matches.
     */
    open fun findMethod(
        `object`: Any,
        methodName: String,
        vararg parameterTypes: Class<*>?
    ): Method? {
        var clazz: Class<*>? = `object`.javaClass
        while (clazz != Any::class.java) {
            try {
                return clazz!!.getDeclaredMethod(methodName, *parameterTypes)
            } catch (ex: Exception) {
                // 找不到时到其父类中找
                clazz = clazz!!.superclass
            }
        }
        return null
    }

    /**
     * Only c itself is searched; the superclass call in finally has no effect on the result.
     */
    @Throws(NoSuchFieldException::class)
    open fun findField(c: Class<*>, fieldName: String): Field {
        try {
            val f = c.getDeclaredField(fieldName)
            // 允许访问此 field
            f.isAccessible = true
            return f
        } finally {
            c.superclass
        }
    }
}
