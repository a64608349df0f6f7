/*
 * Shows the text content of one notice. The notice arrives as a JSON string in the launch intent
 * and is kept in the saved instance state, so it survives recreation.
 */
package com.velrito.wittyedu.view.msg

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.widget.TitleBar

class MessageDetailActivity : BaseActivity() {

    companion object {
        private const val EXTRA_NOTICE_MODEL = "extra_notice_model"
        fun launch(context: Context, noticeModel: NoticeModel) {
            val intent = Intent(context, MessageDetailActivity::class.java)
            intent.putExtra(EXTRA_NOTICE_MODEL, noticeModel.toJson())
            context.startActivity(intent)
        }
    }
    private var noticeModel: NoticeModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)
        // A saved bundle takes priority over the intent, because after recreation
        // onSaveInstanceState has stored the model under the same key.
        noticeModel = if (savedInstanceState != null) {
            savedInstanceState.getString(EXTRA_NOTICE_MODEL)?.fromJson(NoticeModel::class.java)
        } else {
            intent.getStringExtra(EXTRA_NOTICE_MODEL)?.fromJson(NoticeModel::class.java)
        }
        // If neither source yields a model, the content text stays unset.
        noticeModel?.let {
            findViewById<TextView>(R.id.tv_content).text = it.content
        }

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written with the same key and JSON form that onCreate reads; a null model stores null.
        outState.putString(EXTRA_NOTICE_MODEL, noticeModel?.toJson())
    }
}
