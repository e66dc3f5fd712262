/*
 * These companion fields live as long as the process and outlast any screen; a position of -1
 * means none has been recorded.
 */
package com.valvirix.sactin.OnlineExam

import androidx.fragment.app.Fragment

class QuestionPaperViewStudentFragment : Fragment() {
    companion object {
        /** The question that AnswerQuestionFragment saved last, and its position in the paper. */
        var answeredQuestion: QuestionModel? = null
        var answered_position = -1
    }
}
