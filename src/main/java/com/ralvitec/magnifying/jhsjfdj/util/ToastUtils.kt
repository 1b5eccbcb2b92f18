package com.ralvitec.magnifying.jhsjfdj.util

import android.widget.Toast
import com.ralvitec.magnifying.jhsjfdj.base.BaseApp

object ToastUtils {
    fun show(msg: String) {
        Toast.makeText(BaseApp.CONTEXT, msg, Toast.LENGTH_SHORT).show()
    }
}
