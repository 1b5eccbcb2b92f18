/*
 * Builds one language list and fills the source wheel with it, while the target wheel gets a copy
 * without the auto-detect entry. Each wheel's reported index is stored in fromIndex or toIndex,
 * and on confirm those indexes are read back into the two lists before the dialog closes. Views
 * come from a cache that onDestroyView empties. The activity is the constructor argument or, when
 * that is null, the fragment's host.
 */
package com.ralvitec.magnifying.jhsjfdj.translate

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.bean.JSSTranslationBean
import com.ralvitec.magnifying.jhsjfdj.dialog.CommonFragmentDialog

/**
 * Dialog with two wheels for picking source and target language; the confirm button hands the
 * chosen labels and codes to the callback. The system re-creates a shown one with no arguments
 * when it restores the screen.
 */
class JSSTranslationDialog(private val mContext: FragmentActivity? = null) : CommonFragmentDialog() {

    private var callback: TranslationCallback? = null
    /**
     * Both indexes start at 1, so confirming without moving either wheel sends the auto-detect
     * entry as source and, since the target list drops that entry, English as target.
     */
    var toIndex: Int = 1
        private set
    var fromIndex: Int = 1
        private set
    var toList: MutableList<JSSTranslationBean> = mutableListOf()
        private set
    var fromList: MutableList<JSSTranslationBean> = mutableListOf()
        private set
    /**
     * Keyed by view id and holding views of the current view hierarchy only, so it is emptied
     * whenever the view is destroyed.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    fun setCallback(callback: TranslationCallback?) {
        this.callback = callback
    }

    interface TranslationCallback {
        fun onTranslate(fromLabel: String, toLabel: String, fromContent: String, toContent: String)
    }

    override fun getLayoutId(): Int {
        return R.layout.jss_dialog_translation
    }

    override fun onViewBound(view: View, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    /**
     * 初始化语种
     */
    fun createLanguages(): List<JSSTranslationBean> {
        // 22 entries, with a blank one at each end; the confirm handler indexes straight into the
        // lists built from this one.
        val languageList = arrayListOf<JSSTranslationBean>()
        languageList.add(JSSTranslationBean("", ""))
        languageList.add(JSSTranslationBean("自动检测", "auto"))
        languageList.add(JSSTranslationBean("英语", "en"))
        languageList.add(JSSTranslationBean("中文", "zh"))
        languageList.add(JSSTranslationBean("日语", "jp"))
        languageList.add(JSSTranslationBean("韩语", "kor"))
        languageList.add(JSSTranslationBean("葡萄牙语", "pt"))
        languageList.add(JSSTranslationBean("法语", "fra"))
        languageList.add(JSSTranslationBean("德语", "de"))
        languageList.add(JSSTranslationBean("意大利语", "it"))
        languageList.add(JSSTranslationBean("西班牙", "spa"))
        languageList.add(JSSTranslationBean("俄语", "ru"))
        languageList.add(JSSTranslationBean("荷兰语", "nl"))
        languageList.add(JSSTranslationBean("马来语", "may"))
        languageList.add(JSSTranslationBean("瑞典语", "swe"))
        languageList.add(JSSTranslationBean("印尼语", "id"))
        languageList.add(JSSTranslationBean("波兰语", "pl"))
        languageList.add(JSSTranslationBean("罗马尼亚语", "rom"))
        languageList.add(JSSTranslationBean("土耳其语", "tr"))
        languageList.add(JSSTranslationBean("希腊语", "el"))
        languageList.add(JSSTranslationBean("匈牙利语", "hu"))
        languageList.add(JSSTranslationBean("", ""))
        return languageList
    }

    fun initViews() {
        // Fresh lists on each call, so building the views again does not append the languages a
        // second time.
        fromList = mutableListOf()
        toList = mutableListOf()
        val languageList = createLanguages()
        (findViewCached(R.id.ry_form) as JSSWheelView).let {
            it.setSelectedTextColor(getParentActivity().resources.getColor(R.color.fontMain))
            fromList.addAll(languageList)
            it.setItems(fromList)
        }
        (findViewCached(R.id.ry_to) as JSSWheelView).let {
            it.setSelectedTextColor(getParentActivity().resources.getColor(R.color.fontMain))
            toList.addAll(languageList)
            // The target list has no "auto detect" entry
            toList.removeAt(1)
            it.setItems(toList)
        }
        (findViewCached(R.id.ry_form) as JSSWheelView).setOnWheelViewListener { index, content ->
            fromIndex = index
        }
        (findViewCached(R.id.ry_to) as JSSWheelView).setOnWheelViewListener { index, content ->
            toIndex = index
        }
        (findViewCached(R.id.tv_cancle) as TextView).setOnClickListener {
            dismiss()
        }
        (findViewCached(R.id.iv_down) as ImageView).setOnClickListener {
            dismiss()
        }
        (findViewCached(R.id.tv_confirm) as TextView).setOnClickListener {
            // With no callback set, confirm only dismisses; labels are passed before codes,
            // matching the parameter order of onTranslate.
            callback?.run {
                if (!fromList.isNullOrEmpty() && !toList.isNullOrEmpty()) {
                    onTranslate(
                        fromList[fromIndex].lable,
                        toList[toIndex].lable,
                        fromList[fromIndex].content,
                        toList[toIndex].content
                    )
                }
            }
            dismiss()
        }
    }

    fun getParentActivity(): FragmentActivity {
        // mContext is null after the system re-creates the dialog, so requireActivity is used,
        // which throws when the fragment is not attached.
        return mContext ?: requireActivity()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    fun clearViews() {
        viewCache.clear()
    }

    /**
     * Returns a cached view when present; otherwise searches the current root view and caches only
     * a non-null result, so a lookup before the view exists or for a missing id returns null and
     * is tried again next time.
     */
    fun findViewCached(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById<View>(id)
            if (cached != null) {
                viewCache[id] = cached
            }
        }
        return cached
    }

}
