/*
 * Hosts the new-notice screen: it sets the layout, installs the layout's toolbar as the action
 * bar, and obtains the NoticeViewModel scoped to this activity, so fragments that request it with
 * requireActivity() share the same instance.
 */
package com.valvirix.sactin.NoticeNew

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.valvirix.sactin.R

class NotificationNewActivity : AppCompatActivity() {
    lateinit var viewModel: NoticeViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_new)
        val myToolbar = findViewById<Toolbar>(R.id.toolbarLayout)
        setSupportActionBar(myToolbar)


        viewModel = ViewModelProvider(this).get(NoticeViewModel::class.java)

    }
}
