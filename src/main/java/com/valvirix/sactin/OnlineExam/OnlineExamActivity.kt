/*
 * Makes the toolbar the action bar, then gives the nav host its graph with the launching intent's
 * extras as the start destination's arguments, such as question, selected_student_id and
 * question_position.
 */
package com.valvirix.sactin.OnlineExam

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import com.valvirix.sactin.R

/** Hosts AnswerQuestionFragment, handing it this activity's extras as its arguments. */
class OnlineExamActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_exam)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarLayout))
        // The cast needs the layout's navHostFragment to be a NavHostFragment, which exists only
        // after setContentView.
        val navHost = supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
        navHost.navController.setGraph(R.navigation.nav_online_exam, intent.extras)
    }
}
