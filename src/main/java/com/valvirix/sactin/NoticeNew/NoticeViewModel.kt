/*
 * Holds one notice at activity scope, for fragments sharing the view-model.
 */
package com.valvirix.sactin.NoticeNew

import androidx.lifecycle.ViewModel

class NoticeViewModel : ViewModel() {
    lateinit var newNotice: NewNoticeModel
}
