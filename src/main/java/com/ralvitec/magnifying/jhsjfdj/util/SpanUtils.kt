package com.ralvitec.magnifying.jhsjfdj.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/**
 * Builds a spanned text into the TextView; each style call applies to the text appended just before it.
 */
class SpanUtils private constructor(private val textView: TextView) {
    private val builder = SpannableStringBuilder()
    private var start = 0

    fun append(text: CharSequence): SpanUtils {
        start = builder.length
        builder.append(text)
        return this
    }

    fun setForegroundColor(color: Int): SpanUtils {
        builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun setClickSpan(span: ClickableSpan): SpanUtils {
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.movementMethod = LinkMovementMethod.getInstance()
        return this
    }

    fun create(): SpannableStringBuilder {
        textView.text = builder
        return builder
    }

    fun build(): SpannableStringBuilder = create()

    companion object {
        fun with(textView: TextView): SpanUtils = SpanUtils(textView)
    }
}
