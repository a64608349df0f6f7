/*
 * One teacher rank with a numeric level, an id read from _id, and a name.
 */
package com.velrito.wittyedu.net.http.response

import com.google.gson.annotations.SerializedName

class TeacherRank{
    var level = 0
    @SerializedName("_id")
    var id = ""
    var name = ""
}
