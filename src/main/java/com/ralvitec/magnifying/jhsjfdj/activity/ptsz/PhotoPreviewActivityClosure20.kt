package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import com.ralvitec.magnifying.jhsjfdj.bean.WordsResultBean

object PhotoPreviewActivityClosure20 : (WordsResultBean) -> CharSequence {
    override fun invoke(it: WordsResultBean): CharSequence = it.words!!
}
