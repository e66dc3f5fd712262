/*
 * Declares the portal's REST endpoints as Retrofit calls, along with the types their JSON replies
 * are parsed into. Every reply wraps its payload in a "data" field, so each Model class mirrors
 * that wrapper.
 */
package com.valvirix.sactin.Api

import com.valvirix.sactin.NoticeNew.NewNoticeModel
import com.valvirix.sactin.OnlineExam.QuestionModel
import com.valvirix.sactin.VoiceMessage.ListItemModel
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface APIInterface {

    @GET("api/notices")
    fun getNoticeNew(): Call<Model.NoticeNewList>

    @GET("api/notifications")
    fun getNotificationsNew(): Call<Model.NotificationNewList>

    /**
     * {id} is replaced by the argument, so 5 requests api/notices/5.
     */
    @GET("api/notices/{id}")
    fun getNewNoticeDetails(@Path("id") id: Int): Call<Model.GetNewNoticeDetails>

    @GET("api/classes")
    fun getClassList(): Call<Model.ClassList>

    /**
     * The Gson converter sends the notice as a JSON body, and the reply is read as a single-notice
     * wrapper.
     */
    @POST("api/notices")
    fun createNotice(@Body notice: NewNoticeModel): Call<Model.GetNewNoticeDetails>

    /**
     * Sent as a form body with fields in this order, for example
     * student_id=11&question_id=7&answer=Photosynthesis&attachment=. With no file, attachment is
     * an empty string rather than being left out.
     */
    @FormUrlEncoded
    @POST("api/online_exam/answers")
    fun submitAnswer(
        @Field("student_id") studentId: Int,
        @Field("question_id") questionId: Int,
        @Field("answer") answer: String,
        @Field("attachment") attachment: String
    ): Call<Model.CreateAnswerResult>

    class Model {
        data class NoticeNewList(val data: List<NewNoticeModel>)
        data class NotificationNewList(val data: List<NewNoticeModel>)
        data class GetNewNoticeDetails(val data: NewNoticeModel)
        data class ClassList(val data: List<ListItemModel>)
        // status and message sit beside data, so a reply can arrive with status false and carry a
        // message for the user.
        data class CreateAnswerResult(val status: Boolean, val message: String, val data: QuestionModel)
    }
}
