/*
 * Holds limits on input length and upload size.
 */
package com.velrito.wittyedu.common

const val MAX_MOMENT_CONTENT_COUNT: Int = 30                                //论坛话题的最大字数限制
const val MAX_NAME_COUNT: Int = 15                                          //姓名输入限制
/**
 * 1000*1024*1024 = 1,048,576,000 still fits in an Int, and the 10L makes the total a Long of
 * 10,485,760,000 bytes.
 */
const val MAX_FILE_SIZE: Long = 1000 * 1024 * 1024 * 10L                   //上传文件最大限制(10G)
const val MAX_COMMENT_COUNT: Int = 200                                      //发布评论内容最大字数限制
const val MAX_MESSAGE_CONTENT_COUNT: Int = 4000                            //消息内容最大字数限制
