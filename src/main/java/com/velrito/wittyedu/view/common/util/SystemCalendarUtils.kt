/*
 * Keeps lesson reminders in a local calendar that the app owns. Each public call first resolves
 * that calendar through calendarId, which checks permission and looks the calendar up by the local
 * account. Only addEvent creates the calendar when it is missing, and the work then runs on
 * Dispatchers.IO. Events are keyed by a number stored in UID_2445 rather than by the provider's
 * row id, so add, delete and query match lessons by that number, and deleteWhere confines every
 * delete to the app calendar.
 */
package com.velrito.wittyedu.view.common.util

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract

import androidx.core.content.ContextCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.TimeZone
import java.util.UUID

/**
 * Lesson reminders in the system calendar. The app keeps its own local calendar; each event
 * carries the id made by [uuid2Long] from its lesson id, so a lesson maps to one event. Without
 * the calendar permissions every call does nothing (queries return an empty list).
 */
object SystemCalendarUtils {

    /**
     * The account name and the local account type together identify the app's calendar, in the
     * lookup and in the creation.
     */
    private const val ACCOUNT_NAME = "wittyedu"
    private const val CALENDAR_NAME = "wittyedu_lessons"
    /**
     * Each reminder alerts this many minutes before the event starts.
     */
    private const val REMINDER_MINUTES = 15

    /**
     * eventID holds the UID_2445 number that addEvent was given, not the provider's row id.
     */
    data class CalendarEvent(val eventID: Long, val title: String, val startTime: Long, val endTime: Long)

    /**
     * A stable positive number for [id], the same on every call.
     */
    fun uuid2Long(id: String): Long {
        /**
         * Ids already in UUID form use their own bits; any other string gets a name-based UUID
         * from its bytes, so the same text always gives the same result.
         */
        val uuid = try {
            UUID.fromString(id)
        } catch (e: IllegalArgumentException) {
            UUID.nameUUIDFromBytes(id.toByteArray())
        }
        /**
         * XOR folds the two 64-bit halves into one, and masking with Long.MAX_VALUE clears the
         * sign bit, which gives a value from 0 to Long.MAX_VALUE.
         */
        return (uuid.mostSignificantBits xor uuid.leastSignificantBits) and Long.MAX_VALUE
    }

    suspend fun queryEvents(context: Context): List<CalendarEvent> = withContext(Dispatchers.IO) {
        // Lookup only: with no app calendar yet, there is nothing to list.
        val calendarId = calendarId(context, false) ?: return@withContext emptyList<CalendarEvent>()
        val result = ArrayList<CalendarEvent>()
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events.UID_2445, CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND
            ),
            "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.DELETED} = 0",
            arrayOf(calendarId.toString()), null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows whose UID is missing or not a number are skipped.
                val id = cursor.getString(0)?.toLongOrNull() ?: continue
                result.add(CalendarEvent(id, cursor.getString(1) ?: "", cursor.getLong(2), cursor.getLong(3)))
            }
        }
        result
    }

    /**
     * Adds the event with a reminder, replacing any event that already has [eventId].
     */
    suspend fun addEvent(context: Context, eventId: Long, startTime: Long, endTime: Long, title: String) {
        withContext(Dispatchers.IO) {
            val calendarId = calendarId(context, true) ?: return@withContext
            deleteWhere(context, calendarId, "${CalendarContract.Events.UID_2445} = ?", arrayOf(eventId.toString()))
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DTSTART, startTime)
                put(CalendarContract.Events.DTEND, endTime)
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                put(CalendarContract.Events.UID_2445, eventId.toString())
                // HAS_ALARM marks the event as having the reminder that is added below.
                put(CalendarContract.Events.HAS_ALARM, 1)
            }
            val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) ?: return@withContext
            val reminder = ContentValues().apply {
                // The reminder needs the provider's row id, taken from the last segment of the
                // insert URI. If that segment is not a number, the event stays without a reminder.
                put(CalendarContract.Reminders.EVENT_ID, uri.lastPathSegment?.toLongOrNull() ?: return@withContext)
                put(CalendarContract.Reminders.MINUTES, REMINDER_MINUTES)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            }
            context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder)
        }
    }

    suspend fun delEvent(context: Context, eventId: Long) {
        withContext(Dispatchers.IO) {
            val calendarId = calendarId(context, false) ?: return@withContext
            deleteWhere(context, calendarId, "${CalendarContract.Events.UID_2445} = ?", arrayOf(eventId.toString()))
        }
    }

    /**
     * Removes the app's events that have already ended.
     */
    suspend fun removeOldEvent(context: Context) {
        withContext(Dispatchers.IO) {
            val calendarId = calendarId(context, false) ?: return@withContext
            // DTEND holds epoch milliseconds, so comparing it with the current time picks out
            // events that are already over.
            deleteWhere(context, calendarId, "${CalendarContract.Events.DTEND} < ?", arrayOf(System.currentTimeMillis().toString()))
        }
    }

    /**
     * The calendar id is the first argument, matching the leading CALENDAR_ID placeholder, and the
     * caller's arguments follow in order.
     */
    private fun deleteWhere(context: Context, calendarId: Long, where: String, args: Array<String>) {
        context.contentResolver.delete(
            CalendarContract.Events.CONTENT_URI,
            "${CalendarContract.Events.CALENDAR_ID} = ? AND $where",
            arrayOf(calendarId.toString(), *args)
        )
    }

    /**
     * Both read and write permission are required, even for lookups and deletes.
     */
    private fun granted(context: Context) = listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR).all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The app calendar's id; with [create] it is made when missing. Null without permission or
     * without a calendar provider.
     */
    private fun calendarId(context: Context, create: Boolean): Long? {
        if (!granted(context)) return null
        try {
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID),
                "${CalendarContract.Calendars.ACCOUNT_NAME} = ? AND ${CalendarContract.Calendars.ACCOUNT_TYPE} = ?",
                arrayOf(ACCOUNT_NAME, CalendarContract.ACCOUNT_TYPE_LOCAL), null
            )?.use { cursor ->
                if (cursor.moveToFirst()) return cursor.getLong(0)
            }
            // Lookups for query and delete stop here rather than create an empty calendar.
            if (!create) return null
            val values = ContentValues().apply {
                put(CalendarContract.Calendars.NAME, CALENDAR_NAME)
                put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME)
                put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME)
                put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
                put(CalendarContract.Calendars.VISIBLE, 1)
                put(CalendarContract.Calendars.SYNC_EVENTS, 1)
                put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
            }
            // The provider accepts new calendars only from a sync adapter, so the insert
            // identifies itself as one for the local account.
            val uri: Uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build()
            // The new calendar's id is the last segment of the returned URI.
            return context.contentResolver.insert(uri, values)?.lastPathSegment?.toLongOrNull()
        } catch (e: Exception) {
            // No calendar provider on this device.
            e.printStackTrace()
            // Any provider failure, not only a missing provider, makes callers treat the calendar
            // as absent.
            return null
        }
    }
}
