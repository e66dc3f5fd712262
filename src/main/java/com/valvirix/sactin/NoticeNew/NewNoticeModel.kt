/*
 * Holds one notice read from JSON through Gson's SerializedName keys, and answers two date
 * questions about it: whether its notice date string equals today's date, and whether its creation
 * timestamp falls within the last seven days.
 */
package com.valvirix.sactin.NoticeNew

import com.valvirix.sactin.Common.SMSUtils
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Calendar
import java.util.Date

data class NewNoticeModel(
    @SerializedName("id") val id: Int,
    @SerializedName("vchr_title") val title: String,
    @SerializedName("longtext_description") val description: String,
    @SerializedName("vchr_notice_date") val notice_date: String,
    @SerializedName("created_at") val datetime: String?,
    @SerializedName("vchr_video_link") val video_link: String?,
    @SerializedName("vchr_attachment_link") val attachment_link: String?,
    @SerializedName("vchr_target_type") val target_type: String,
    @SerializedName("vchr_target") val target: String,
    @SerializedName("int_status") val status: String

) : Serializable {
    fun istoday(): Boolean {
        val c = Calendar.getInstance()
        // Calendar.MONTH counts from zero, hence the +1; day and month are not zero-padded here,
        // and the return compares the reformatted value with notice_date as an exact string match.
        val curDate = "${c.get(Calendar.DATE)}/${c.get(Calendar.MONTH) + 1}/${c.get(Calendar.YEAR)}"
        val scurDate = SMSUtils.changeDateFormat("dd/MM/yyyy", "dd/MM/yyyy", curDate)
        return notice_date == scurDate
    }

    fun isThisWeek(): Boolean {
        val c = Calendar.getInstance()
        val today = c.time
        // The window runs from exactly seven days before now up to now, both ends inclusive, so a
        // creation time later than now also returns false.
        c.add(Calendar.DATE, -7)
        val oneWeekBack = c.time
        // A null created_at leaves itemDate null, which makes the result false.
        val itemDate: Date? = datetime?.let { SMSUtils.getDate("yyyy-MM-dd HH:mm:ss", it) }
        return itemDate !=null && !itemDate.before(oneWeekBack) && !itemDate.after(today)

    }


}
