/*
 * Holds one page of moments plus paging numbers, and page stays all zeros if they are not parsed.
 */
package com.velrito.wittyedu.net.http.response

import com.velrito.wittyedu.model.moment.MomentModel

/**
 * 分页过的数据与页面信息
 */

class MomentPageResult {

    var page = Page(0, 0, 0)

    var data: List<MomentModel> = listOf()

    data class Page(var total: Int, var index: Int, var pageSize: Int)
}
