/*
 * A Gson TypeToken that lets fromJson parse JSON into SupScanBean.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import com.google.gson.reflect.TypeToken
import com.ralvitec.magnifying.jhsjfdj.bean.SupScanBean

class SupScanBeanType : TypeToken<SupScanBean>()
