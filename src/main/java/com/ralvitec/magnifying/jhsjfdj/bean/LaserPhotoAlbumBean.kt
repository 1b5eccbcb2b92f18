package com.ralvitec.magnifying.jhsjfdj.bean

class LaserPhotoAlbumBean {
    var name: String?=null//文件名称
    var path: String?=null//文件路径
    var time: String?=null//创建时间
    var format: String?=null//文件格式
    /**
     * Selection starts off, while the selection marker starts visible.
     */
    var isChoose: Boolean = false//是否选中
    var isShowChoose: Boolean = true//是否显示选择状态
}
