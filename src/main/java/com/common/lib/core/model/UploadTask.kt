package com.common.lib.core.model

/** A saved record: its title, time, progress, retry limit and data (the file paths as JSON). */
class UploadTask {
    private var retry = false
    private var title = ""
    private var time = 0L
    private var progress = 0
    private var limit = 0
    private var data = ""

    fun setRetry(retry: Boolean) { this.retry = retry }
    fun setTitle(title: String) { this.title = title }
    fun setTime(time: Long) { this.time = time }
    fun setProgress(progress: Int) { this.progress = progress }
    fun setLimit(limit: Int) { this.limit = limit }
    fun setData(data: String) { this.data = data }
}
