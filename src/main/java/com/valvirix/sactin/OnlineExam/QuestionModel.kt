/*
 * A question's id and number, made Serializable so it can travel as an intent extra.
 */
package com.valvirix.sactin.OnlineExam

import java.io.Serializable

data class QuestionModel(val id: Int, val question_number: Int) : Serializable
