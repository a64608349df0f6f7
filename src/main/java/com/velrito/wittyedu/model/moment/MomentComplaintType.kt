package com.velrito.wittyedu.model.moment

import com.velrito.wittyedu.net.http.request.ComplaintModel

/**
 * 动态举报类型: the complaint types of ComplaintModel.
 */
typealias MomentComplaintType = ComplaintModel.ComplaintType
