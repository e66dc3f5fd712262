/*
 * Reads the signed-in user's id from the private "user" preferences. A missing id reads as 0.
 */
package com.valvirix.sactin.Common

import android.content.Context

/** The signed-in user as sign-in stored it in the app's preferences. */
class SharedPrefManager private constructor(context: Context) {

    private val preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE)

    /**
     * Read again on each access, so a later write shows up at once.
     */
    val user: User
        get() = User(preferences.getInt("id", 0))

    data class User(val id: Int)

    companion object {
        fun getInstance(context: Context) = SharedPrefManager(context.applicationContext)
    }
}
