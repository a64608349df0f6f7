/*
 * Applies a confirmed change of the repeat switch to the fragment's timetable and then redraws it;
 * the dialog argument is not used. The switch's checked state is read before it flips, so an
 * unchecked switch means repeat is being turned on.
 */
package com.velrito.wittyedu.view.courseTable.fragment

import android.app.Dialog

import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.util.L
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.model.account.copy
import com.velrito.wittyedu.widget.SlideButton

internal class AutoRepeatSwitch(private val fragment: MyCoursePlanFragment) : Function1<Dialog, Unit> {
    override fun invoke(dialog: Dialog) {
        if (!fragment.requireView().findViewById<SlideButton>(R.id.slide_repeat).isChecked()) {
            accountManager.teacherInfo?.timeTableLocal?.let {
                fragment.timeTable = it.copy()
            } ?: run {
                fragment.timeTable.element.clear()
                fragment.timeTable.clock = 0
            }
            fragment.timeTable.autoRepeat = true
            L.d(MyCoursePlanFragment.TAG, "开启自动排班")
        } else {
            // The repeat plan is kept in timeTableLocal so that turning repeat on again restores
            // it instead of starting empty.
            accountManager.teacherInfo?.timeTableLocal = fragment.timeTable.copy()
            fragment.timeTable.element.clear()
            fragment.timeTable.clock = -1
            fragment.timeTable.autoRepeat = false
            L.d(MyCoursePlanFragment.TAG, "关闭自动排班")
        }
        fragment.updateUI()
    }
}
