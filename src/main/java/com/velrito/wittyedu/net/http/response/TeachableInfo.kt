/*
 * Describes a teachable item whose id is its name followed by its remark.
 */
package com.velrito.wittyedu.net.http.response

class TeachableInfo{
    val id:String
        get() = name + remark
    var createdTime = 0L
    var rewardPrice = 0
    var name = ""
    var remark = ""
    var teachable = true
}
