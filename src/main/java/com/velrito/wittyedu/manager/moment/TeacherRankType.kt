/*
 * Gson type token describing a nullable list of nullable TeacherRank entries.
 */
package com.velrito.wittyedu.manager.moment

import com.google.gson.reflect.TypeToken
import com.velrito.wittyedu.net.http.response.TeacherRank

class TeacherRankType : TypeToken<List<TeacherRank?>?>()
