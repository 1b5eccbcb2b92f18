/*
 * A Gson TypeToken that lets fromJson parse JSON into BDTransResult.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.pzfy

import com.google.gson.reflect.TypeToken
import com.ralvitec.magnifying.jhsjfdj.bean.BDTransResult

class BDTransResultType : TypeToken<BDTransResult>()
