/*
 * Defines a dialog fragment that shows a spinner, a progress bar and a count text in combinations
 * picked by ProgressStyle. onViewBound wires the close icon and then applies the style by toggling
 * widget visibility, so the view must exist before any show method runs. updateProgress can be
 * called afterwards to push values into the bar and count text, and does nothing while no view
 * exists.
 */
package com.ralvitec.magnifying.jhsjfdj.baidu

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.dialog.CommonFragmentDialog

/**
 * Progress dialog whose visible widgets depend on the chosen ProgressStyle; the style is fixed at
 * construction and applied once the view is bound. The system re-creates a shown one with no
 * arguments (DEFAULT) when it restores the screen.
 */
class LaserProgressDialog(val mcontext: Context? = null, val type: ProgressStyle = ProgressStyle.DEFAULT) :
    CommonFragmentDialog() {
    /**
     * The value field is not read by the Int constructor, which maps the integer literals itself.
     */
    enum class ProgressStyle(val value: Int) {
        DEFAULT(0),
        CIRCLE_ONLY(1),
        CIRCLE_WITH_BAR(2),
        FORMAT_CONVERTING(3)
    }

    /**
     * Maps 1, 2 and 3 to their styles and any other integer, such as 0 or 7, to DEFAULT.
     */
    constructor(context: Context, styleValue: Int) : this(context, when(styleValue) {
        1 -> ProgressStyle.CIRCLE_ONLY
        2 -> ProgressStyle.CIRCLE_WITH_BAR
        3 -> ProgressStyle.FORMAT_CONVERTING
        else -> ProgressStyle.DEFAULT
    })

    override fun getWidthPercent(): Float {
        return 0.8f
    }

    override fun getLayoutId(): Int {
        return R.layout.laser_progress_dialog
    }

    /**
     * Looks the views up again on each call. The count text reads progress/max, so 3 and 10 give
     * 3/10, though the styles with a bar set that text to GONE.
     */
    fun updateProgress(progress: Int, max: Int) {
            val progressBar = view?.findViewById<ProgressBar>(R.id.scan_progressbar)
            if (progressBar != null) {
                // Max is set before progress, so a progress above the old max is not clamped to it.
                progressBar.max = max
                progressBar.progress = progress
            }

            val tvCurrentProgress = view?.findViewById<TextView>(R.id.tv_current_progress)
            if (tvCurrentProgress != null) {
                tvCurrentProgress.text = "$progress/$max"
            }
    }

    override fun onViewBound(view: View, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindClickListeners()
        applyStyle()
    }

    private fun applyStyle() {
        when (type) {
            ProgressStyle.FORMAT_CONVERTING -> showFormatConverting()
            ProgressStyle.CIRCLE_ONLY -> showCircleOnly()
            ProgressStyle.CIRCLE_WITH_BAR -> showCircleWithBar()
            ProgressStyle.DEFAULT -> showDefault()
        }
    }

    private fun showFormatConverting() {
        showCircleWithBar()
        // Same layout as CIRCLE_WITH_BAR, with the tip text replaced by a fixed conversion
        // message.
        requireView().findViewById<TextView>(R.id.tv_tip).text="图片格式转化中.."
    }

    private fun showCircleWithBar() {
        requireView().findViewById<ProgressBar>(R.id.progressBar_cirle).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.scan_progressbar).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_current_progress).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_title).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_tip).visibility = View.VISIBLE
        // Uses the constructor context when one was given, otherwise the fragment's own, to make
        // the content background transparent.
        requireView().findViewById<LinearLayout>(R.id.ly_content)!!
            .setBackgroundColor((mcontext ?: requireContext()).resources.getColor(R.color.transparent))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun bindClickListeners() {
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Unlike CIRCLE_WITH_BAR, it leaves the title, tip and background as the layout defines them.
     */
    private fun showCircleOnly() {
        requireView().findViewById<ProgressBar>(R.id.progressBar_cirle).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.scan_progressbar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_current_progress).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
    }

    /**
     * DEFAULT changes nothing, so every widget keeps the visibility set in the layout.
     */
    private fun showDefault() {
    }
}
