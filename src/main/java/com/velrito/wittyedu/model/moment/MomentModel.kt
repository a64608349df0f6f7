package com.velrito.wittyedu.model.moment

import com.google.gson.annotations.SerializedName
import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.model.account.AccountModel
import com.velrito.wittyedu.net.http.response.MomentReplyInfo

/**
 * 动态 (老师风采): category 2 is a teacher moment; contents[0] is its video with the cover in image.
 */
class MomentModel {
    @SerializedName("_id")
    var id: String = ""

    //发布者
    var user: String = ""

    //发布者信息
    var userInfo: AccountModel? = null

    var category: Int = 0

    var text: String? = null

    var contents: ArrayList<NetMediaModel>? = null

    //点赞与评论
    var info: MomentReplyInfo = MomentReplyInfo()

    var shareCount: Int = 0

    var createdTime: Long = 0
}
