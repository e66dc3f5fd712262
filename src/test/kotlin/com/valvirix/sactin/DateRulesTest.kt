/*
 * Unit-tests NewNoticeModel's date checks without Android. Each check builds dates relative to the
 * current clock, so the results hold on any day.
 */
package com.valvirix.sactin

import com.valvirix.sactin.NoticeNew.NewNoticeModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateRulesTest {
    /**
     * The fourth argument is the notice date and the fifth the creation timestamp.
     */
    private fun notice(date: String, createdAt: String?) = NewNoticeModel(1, "t", "d", date, createdAt, null, null, "class", "[]", "1")

    private fun daysFromNow(days: Int, pattern: String): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, days)
        return SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.time)
    }

    @Test
    fun isTodayIsTrueOnlyForTodayAsDayMonthYear() {
        assertTrue(notice(daysFromNow(0, "dd/MM/yyyy"), null).istoday())
        assertFalse(notice(daysFromNow(-1, "dd/MM/yyyy"), null).istoday())
        // Today's date in yyyy-MM-dd still fails, so istoday only accepts dd/MM/yyyy.
        assertFalse(notice(daysFromNow(0, "yyyy-MM-dd"), null).istoday())
    }

    @Test
    fun isThisWeekTakesTheLastSevenDaysUpToNow() {
        val pattern = "yyyy-MM-dd HH:mm:ss"
        // Six days back is inside the window, eight days back or one ahead is outside, and a null
        // or unparseable timestamp gives false.
        assertTrue(notice("", daysFromNow(-6, pattern)).isThisWeek())
        assertFalse(notice("", daysFromNow(-8, pattern)).isThisWeek())
        assertFalse(notice("", daysFromNow(1, pattern)).isThisWeek())
        assertFalse(notice("", null).isThisWeek())
        assertFalse(notice("", "yesterday").isThisWeek())
        // changeDateFormat returns input it cannot parse unchanged.
        assertEquals("yesterday", com.valvirix.sactin.Common.SMSUtils.changeDateFormat(pattern, "MMM dd", "yesterday"))
    }
}
