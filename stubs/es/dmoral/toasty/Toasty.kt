// Stand-in for the Toasty library (es.dmoral.toasty), which no registry here serves: the calls
// this app makes, each a plain Toast with the given text and duration, without Toasty's styling.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    /**
     * withIcon is ignored here, so no icon ever shows, while Toasty draws its type icon when
     * withIcon is true.
     */
    fun error(context: Context, message: Int, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)

    fun error(context: Context, message: CharSequence, duration: Int, withIcon: Boolean = true): Toast =
        Toast.makeText(context, message, duration)

    fun success(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)

    fun warning(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)
}
