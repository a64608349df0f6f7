/*
 * Lets the user pick a complaint category and type a reason, then sends a complaint about a moment
 * to the server. Callers start it through the companion launch functions, which put the complaint
 * type and ids into the intent. onCreate reads them back, from saved state after recreation, fills
 * the category list and wires the listeners. The adapter's selectPosition and the edit text
 * together decide whether the submit button is enabled, and submit reads both to build the
 * request.
 */
package com.velrito.wittyedu.view.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.maxLength
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.common.impl.SimpleTextWatcher
import com.velrito.wittyedu.model.moment.MomentComplaintType
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.complaintMoment
import com.velrito.wittyedu.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_complaint.*
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ComplaintActivity : BaseActivity() {
    /**
     * Lazy so it is only built when initView first touches it, after setContentView.
     */
    private val adapter by lazy { TypeAdapter() }
    enum class Type {
        COMPLAINT_MOMENT,
        COMPLAINT_TEACHER
    }
    /**
     * Falls back to the moment type whenever the launch or saved value is missing or not a Type.
     */
    private var type: Type = Type.COMPLAINT_MOMENT
    private var momentId: String? = null
    private var teacherId: String? = null
    private var lessonId: String? = null
    private var lessonIndex: Int = 0
    private var finishedTime: Long = 0
    private var courseName: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)
        initParams(savedInstanceState)
        initView()
        initListener()
    }

    /**
     * Copies the original launch extras, not the current fields, into the saved state, so
     * initParams reads the same keys after recreation as it would from the intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        intent.extras?.let(outState::putAll)
    }

    private fun initParams(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // The safe cast plus elvis turns a missing or foreign value into COMPLAINT_MOMENT
            // instead of throwing.
            type = savedInstanceState.getSerializable(EXTRA_COMPLAINT_TYPE) as? Type ?: Type.COMPLAINT_MOMENT
            momentId = savedInstanceState.getString(EXTRA_MOMENT_ID)
            teacherId = savedInstanceState.getString(EXTRA_TEACHER_ID)
            lessonId = savedInstanceState.getString(EXTRA_LESSON_ID)
            lessonIndex = savedInstanceState.getInt(EXTRA_LESSON_INDEX)
            finishedTime = savedInstanceState.getLong(EXTRA_FINISHED_TIME, 0L)
            courseName = savedInstanceState.getString(EXTRA_COURSE_NAME)
        } else {
            type = intent?.getSerializableExtra(EXTRA_COMPLAINT_TYPE) as? Type ?: Type.COMPLAINT_MOMENT
            momentId = intent.getStringExtra(EXTRA_MOMENT_ID)
            teacherId = intent.getStringExtra(EXTRA_TEACHER_ID)
            lessonId = intent.getStringExtra(EXTRA_LESSON_ID)
            lessonIndex = intent.getIntExtra(EXTRA_LESSON_INDEX, 0)
            finishedTime = intent.getLongExtra(EXTRA_FINISHED_TIME, 0L)
            courseName = intent.getStringExtra(EXTRA_COURSE_NAME)
        }
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // No item animator, so the full rebind done on every selection changes rows without
        // animating them.
        recyclerView.itemAnimator = null
        when (this.type) {
            // Each list item is an Int category code; MomentComplaintType.desc turns it into the
            // label in convert.
            Type.COMPLAINT_MOMENT -> adapter.setList(MomentComplaintType.enums())
            Type.COMPLAINT_TEACHER -> {

            }
        }
        btn_ok.setOnClickListener { submit() }
    }

    private fun initListener() {
        title_bar.setLeftClickListener { finish() }
        edit.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                checkBtnEnable()
                // Shows the current length against the field's limit; with 12 characters and a
                // limit of 100 it reads "12/100".
                tv_count.text = "${edit.text.length}/${edit.maxLength()}"
            }
        })
    }

    /**
     * Both conditions are needed: a category must be chosen (selectPosition is -1 until then) and
     * the trimmed text must be non-blank. It runs on every text change and on every selection
     * change.
     */
    private fun checkBtnEnable() {
        btn_ok.isEnabled =
            adapter.selectPosition >= 0 && edit.text.toString().trim().isNotEmpty()
    }

    private fun submit() {
        val text = edit.text.toString().trim()
        // Checked again here because whitespace-only input is trimmed to empty.
        if (text.isEmpty()) {
            toast("内容不能为空")
            return
        }
        when (this.type) {
            Type.COMPLAINT_MOMENT -> {
                // Without a moment id the submit returns silently, with no loading shown.
                val momentId = momentId ?: return
                showLoading()
                // Relies on the button being enabled only once a category is picked, so
                // selectPosition is a valid index here.
                val id = adapter.getItem(adapter.selectPosition)
                ApiHelper.INSTANCE.complaintMoment(lifecycleScope, momentId, text, listOf(id)) { result ->
                    withContext(Dispatchers.Main) {
                        dismissLoading()
                        if (result.isSuccess) {
                            toast("提交成功")
                            finish()
                        }
                    }
                }
            }
            Type.COMPLAINT_TEACHER -> {

            }
        }
    }

    inner class TypeAdapter :
        BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_report_type) {
        /**
         * -1 means nothing selected. The observable delegate calls checkBtnEnable only when the
         * value actually changes.
         */
        var selectPosition by Delegates.observable(-1) { _, old, new ->
            if (old != new) checkBtnEnable()
        }

        override fun convert(holder: BaseViewHolder, item: Int) {
            val ivRadio = holder.getView<ImageView>(R.id.iv_radio)
            val tvType = holder.getView<TextView>(R.id.tv_type)
            tvType.text = MomentComplaintType.desc(item)
            // The radio is selected only on the row whose position matches selectPosition.
            ivRadio.isSelected = holder.adapterPosition == selectPosition
            // Both the radio and the label select the row, so a tap on either one works.
            ivRadio.setOnClickListener {
                onSelect(holder)
            }
            tvType.setOnClickListener {
                onSelect(holder)
            }
        }

        private fun onSelect(holder: BaseViewHolder) {
            val bindingPosition = holder.adapterPosition
            if (bindingPosition != selectPosition) {
                selectPosition = bindingPosition
            }
            // Rebinds every row so that the previously selected radio is cleared along with the
            // new one being set.
            notifyDataSetChanged()
        }
    }

    companion object {
        private const val EXTRA_COMPLAINT_TYPE = "extra_complaint_type"
        private const val EXTRA_MOMENT_ID = "extra_moment_id"

        private const val EXTRA_TEACHER_ID = "extra_teacher_id"
        private const val EXTRA_LESSON_ID = "extra_lesson_id"
        private const val EXTRA_LESSON_INDEX = "extra_lesson_index"
        private const val EXTRA_FINISHED_TIME = "extra_finished_time"
        private const val EXTRA_COURSE_NAME = "extra_course_name"
        fun launchForMoment(
            context: Context,
            momentId: String
        ) {
            val intent = Intent(context, ComplaintActivity::class.java)
            intent.putExtra(EXTRA_COMPLAINT_TYPE, Type.COMPLAINT_MOMENT)
            intent.putExtra(EXTRA_MOMENT_ID, momentId)
            context.startActivity(intent)
        }

        /**
         * courseName may be null and is stored as is; initParams then reads it back as null.
         */
        fun launchForTeacher(
            context: Context,
            teacherId: String,
            lessonId: String,
            lessonIndex: Int,
            finishedTime: Long,
            courseName: String?
        ) {
            val intent = Intent(context, ComplaintActivity::class.java)
            intent.putExtra(EXTRA_COMPLAINT_TYPE, Type.COMPLAINT_TEACHER)
            intent.putExtra(EXTRA_TEACHER_ID, teacherId)
            intent.putExtra(EXTRA_LESSON_ID, lessonId)
            intent.putExtra(EXTRA_LESSON_INDEX, lessonIndex)
            intent.putExtra(EXTRA_FINISHED_TIME, finishedTime)
            intent.putExtra(EXTRA_COURSE_NAME, courseName)
            context.startActivity(intent)
        }
    }
}
