/*
 * Reads family members from the JSON key member, and the list stays empty when that key is absent.
 */
package com.velrito.wittyedu.net.http.response

import com.google.gson.annotations.SerializedName

/**
 *取得家族所有成员的模型
 */
class MemberResultModel {
    @SerializedName("member")
    var members :List<Member> = listOf()

    data class Member(var user: String = ""
                      , var roleName: String = ""
                      , var avatar: String = "")
}
