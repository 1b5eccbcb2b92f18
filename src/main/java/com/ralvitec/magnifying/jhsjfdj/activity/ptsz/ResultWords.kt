/*
 * Maps a recognised line to its text; a null text throws.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import com.ralvitec.magnifying.jhsjfdj.bean.WordsResultBean

object ResultWords : (WordsResultBean) -> CharSequence {
    override fun invoke(it: WordsResultBean): CharSequence = it.words!!
}
