/*
 * Minimal course entry with its id read from _id, a name, and a teachable flag that defaults to
 * true.
 */
package com.velrito.wittyedu.net.http.response

import com.google.gson.annotations.SerializedName

data class SimpleCourseModel(@SerializedName("_id") var id:String
                             , var name:String
                             , var teachable:Boolean = true
)
