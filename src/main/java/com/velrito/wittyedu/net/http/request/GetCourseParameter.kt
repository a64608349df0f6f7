/*
 * Paging query for courses, with an optional level filter that may be null.
 */
package com.velrito.wittyedu.net.http.request

data class GetCourseParameter(var level:Int?,var limit:Int,var mode:Int,var timestamp:Long)
