/*
 * Wraps the list of teacher ranks, which stays empty when rankName is absent.
 */
package com.velrito.wittyedu.net.http.response

/**
 *取得老师等级相关的名称
 */
class TeacherRankResultModel {
    var rankName :List<TeacherRank> = listOf()
}
