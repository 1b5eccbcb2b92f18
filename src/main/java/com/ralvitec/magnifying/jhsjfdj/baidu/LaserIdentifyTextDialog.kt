/*
 * Shows a list of recognised text results one at a time in an editable box, and lets the user page
 * through them, copy or share the current text, and toggle whether the content area is shown.
 * currentIndex is 1-based and is shared by loading, paging, the page counter and the text watcher,
 * which writes each edit back into the current bean's words so the edit is kept after paging away.
 * The host learns of back, complete, previous and next through the listener codes 0, 1, 3 and 4.
 */
package com.ralvitec.magnifying.jhsjfdj.baidu

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.bean.WordsResultBean
import com.ralvitec.magnifying.jhsjfdj.dialog.CommonFragmentDialog
import com.ralvitec.magnifying.jhsjfdj.util.ToastUtils
import app.magnifier.module.common.ext.hideKeyboard

/**
 * A null or empty resultList leaves the text box empty and the navigation bar hidden, as in the
 * one the system re-creates with no arguments when it restores the screen.
 */
class LaserIdentifyTextDialog(private val activity: Activity? = null, private var resultList: List<WordsResultBean>? = null): CommonFragmentDialog() {
    /**
     * Every lookup subtracts 1, and paging keeps the index within 1..resultList.size.
     */
    private var currentIndex = 1 // 当前显示的图片序号
    private var photoVisible = false // 照片可见性状态

    override fun getLayoutId(): Int {
        return R.layout.dialog_identify_text
    }

    override fun onViewBound(view: View, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    @SuppressLint("SuspiciousIndentation")
    private fun initViews() {
        bindBackButton()
        loadResults()
        bindActionButtons()
        bindCompleteButton()
        // Bound last so that the first setEditText in loadResults does not fire it; after this,
        // every setText, including the ones made while paging, writes the trimmed text back into
        // the current bean.
        bindTextWatcher()
    }

    private fun bindBackButton() {
        // Only reports code 0 and, unlike the complete button, does not dismiss the dialog itself.
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            listener?.onAction(0)
        }
    }

    /**
     * Always shows the first result, since currentIndex is still 1 here. The counter and arrows
     * appear only for two or more results, so a single result has no navigation at all.
     */
    private fun loadResults() {
        resultList?.let { results ->
            if (results.isNotEmpty()) {
                val firstResult = results[currentIndex - 1]
                firstResult.words?.let {
                    setEditText(it)
                }

                if (results.size > 1) {
                    requireView().findViewById<LinearLayout>(R.id.ly_selector_index).visibility = View.VISIBLE
                    updatePhotoNumber()
                    bindPhotoNavListeners()
                }
            }
        }
    }

    /**
     * Redraws after currentIndex changes, in the order text, counter, arrows; results[currentIndex
     * - 1] is not range-checked here, so callers change the index only inside its bounds.
     */
    private fun showCurrentResult() {
        resultList?.let { results ->
            val currentResult = results[currentIndex -1]
            // When words is null the box keeps the previous page's text, and nothing is written
            // back because setText is not called.
            currentResult.words?.let {
                setEditText(it)
            }

            updatePhotoNumber()
            updateNavButtons()
        }
    }

    private fun bindPhotoNavListeners() {
        requireView().findViewById<ImageView>(R.id.iv_back_photo).setOnClickListener { previousPhoto() }
        requireView().findViewById<ImageView>(R.id.iv_next_photo).setOnClickListener { nextPhoto() }
    }

    private fun previousPhoto() {
        // On the first page the tap does nothing and no action is reported.
        if (currentIndex > 1) {
            currentIndex--
            showCurrentResult()
            listener?.onAction(3)
        }
    }

    private fun nextPhoto() {
        resultList?.let {
            // For example, with 3 results a tap at index 2 moves to 3 and reports 4, and at index
            // 3 the tap is ignored.
            if (currentIndex < it.size) {
                currentIndex++
                showCurrentResult()
                listener?.onAction(4)
            }
        }
    }

    private fun bindCompleteButton() {
        requireView().findViewById<LinearLayout>(R.id.ly_complte).setOnClickListener {
            // The host gets code 1 before the dismiss is requested.
            listener?.onAction(1)
            dismiss()
        }
    }

    private fun bindActionButtons() {
        requireView().findViewById<TextView>(R.id.tv_copy).setOnClickListener {
            copyText()
        }

        requireView().findViewById<TextView>(R.id.tv_check_photo).setOnClickListener {
            toggleCheckPhoto()
        }

        requireView().findViewById<TextView>(R.id.tv_share).setOnClickListener {
            // Falls back to requireActivity when no activity was passed in; blank text makes
            // shareText show a toast and return false.
            shareText(activity ?: requireActivity(), requireView().findViewById<EditText>(R.id.et_content).text.toString().trim())
        }
    }

    private fun toggleCheckPhoto() {
        photoVisible = !photoVisible
        // When true, ly_content is hidden, the icon switches to the hide image and the keyboard is
        // closed; when false, all three are reversed except the keyboard.
        if (photoVisible) {
            requireView().findViewById<TextView>(R.id.tv_check_photo).setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                resources.getDrawable(R.mipmap.ic_photo_hide),
                null
            )
            requireView().findViewById<TextView>(R.id.tv_check_photo).text = "隐藏图片"
            requireView().findViewById<LinearLayout>(R.id.ly_content).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_check_photo).hideKeyboard()
        } else {
            requireView().findViewById<TextView>(R.id.tv_check_photo).setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                resources.getDrawable(R.mipmap.ic_photo_show),
                null
            )
            requireView().findViewById<TextView>(R.id.tv_check_photo).text = "校验图片"
            requireView().findViewById<LinearLayout>(R.id.ly_content).visibility = View.VISIBLE
        }
    }

    private fun copyText(){
        val clipboard =
            (activity ?: requireActivity()).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the trimmed text even when it is empty, and the success toast still shows.
        val clipData = ClipData.newPlainText("文字识别", requireView().findViewById<EditText>(R.id.et_content).text.toString().trim())
        clipboard.setPrimaryClip(clipData)
        ToastUtils.show("复制成功")
    }

    private fun setEditText(content: String) {
        requireView().findViewById<EditText>(R.id.et_content).setText(content)
    }

    // 更新页码显示
    private fun updatePhotoNumber() {
        resultList?.let {
            // For example, index 2 of 5 results shows 2/5.
            requireView().findViewById<TextView>(R.id.tv_photo_number).text = "$currentIndex/${it.size}"
        }
    }

    /**
     * Only the enabled flags differ between the branches, and the images are set to the same
     * resources each time. With two results, index 1 takes the first branch and index 2 the
     * second; the else branch is reached only with three or more.
     */
    private fun updateNavButtons() {
        resultList?.let { results ->
            when {
                currentIndex == 1 -> {
                    requireView().findViewById<ImageView>(R.id.iv_back_photo).isEnabled = false
                    requireView().findViewById<ImageView>(R.id.iv_back_photo).setImageResource(R.mipmap.ic_photo_previous)
                    requireView().findViewById<ImageView>(R.id.iv_next_photo).isEnabled = true
                    requireView().findViewById<ImageView>(R.id.iv_next_photo).setImageResource(R.mipmap.ic_photo_next)
                }
                currentIndex == results.size -> {
                    requireView().findViewById<ImageView>(R.id.iv_back_photo).isEnabled = true
                    requireView().findViewById<ImageView>(R.id.iv_back_photo).setImageResource(R.mipmap.ic_photo_previous)
                    requireView().findViewById<ImageView>(R.id.iv_next_photo).isEnabled = false
                    requireView().findViewById<ImageView>(R.id.iv_next_photo).setImageResource(R.mipmap.ic_photo_next)
                }
                else -> {
                    requireView().findViewById<ImageView>(R.id.iv_back_photo).isEnabled = true
                    requireView().findViewById<ImageView>(R.id.iv_back_photo).setImageResource(R.mipmap.ic_photo_previous)
                    requireView().findViewById<ImageView>(R.id.iv_next_photo).isEnabled = true
                    requireView().findViewById<ImageView>(R.id.iv_next_photo).setImageResource(R.mipmap.ic_photo_next)
                }
            }
        }
    }

    private fun bindTextWatcher() {
        requireView().findViewById<EditText>(R.id.et_content).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: android.text.Editable?) {
                resultList?.let { results ->
                    if (currentIndex in 1..results.size) {
                        val currentResult = results[currentIndex - 1]
                        // Stored trimmed, so leading and trailing whitespace typed by the user is
                        // not kept in the bean.
                        currentResult.words = s.toString().trim()
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Returns true once the chooser is started, and false on null or empty content (after a toast)
     * or when starting the activity throws.
     */
    fun shareText(context: Context, content: String?): Boolean {
        return try {
            if (content.isNullOrEmpty()){
                Toast.makeText(context, "分享文件不存在", Toast.LENGTH_SHORT).show()
                return false
            }else{
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    setType("text/plain") // 根据需求设置 MIME 类型
                    putExtra(Intent.EXTRA_TEXT, content)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK // 如果 context 来自非 Activity 环境则需要
                    // Comes after the flags assignment so that the read grant is added alongside
                    // NEW_TASK and is not overwritten.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(shareIntent, "分享文件"))
                true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    interface OnActionListener{
        // 0 返回
        // 1 完成
        // 3 上一张
        // 4 下一张
        fun onAction(action: Int)
    }

    /**
     * Set by the host after construction; while it is null, actions are not reported, but paging
     * still works and the complete button still dismisses.
     */
    var listener: OnActionListener? = null
}
