/*
 * Shows the new-notice screen with its toolbar as the action bar, and gets a NoticeViewModel
 * scoped to this activity.
 */
package com.valvirix.sactin.NoticeNew

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.valvirix.sactin.R

class NoticeNewActivity : AppCompatActivity() {
    lateinit var viewModel: NoticeViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice_new)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarLayout))
        // This activity is the ViewModelProvider owner, so the same instance is returned after a
        // configuration change.
        viewModel = ViewModelProvider(this).get(NoticeViewModel::class.java)

    }
}
