/*
 * Turns a list of NewNoticeModel into RecyclerView rows, ordered by descending id. For each row,
 * the attachment_link string is parsed as a JSON array of strings, and the first entry is passed
 * to SMSUtils.getMimeType. The top-level category of that MIME type chooses the view type, and so
 * the inflated layout. It also chooses which attachment image or icon becomes visible during
 * binding. getItemViewType and onBindViewHolder each parse the same string separately, so they
 * reach the same category for a position. Taps pass the bound item to the listener that the
 * fragment supplies.
 */
package com.valvirix.sactin.NoticeNew

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class NotificationNewListAdapter(items: List<NewNoticeModel>, private val mListener: NotificationNewListFragment.OnListClickListener?) : RecyclerView.Adapter<NotificationNewListAdapter.ViewHolder>() {

    private val mValues: List<NewNoticeModel>

    init {
        // sortedByDescending returns a new list, so positions refer to this order and not to the
        // caller's order. A null listener makes taps do nothing.
        mValues = items.sortedByDescending { it.id }
    }

    /**
     * viewType comes from getItemViewType: 1 is the image layout, 2 the document layout and 3 the
     * video layout. Any other value also falls back to the document layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationNewListAdapter.ViewHolder {
        val view: View
        when (viewType) {
            1 -> view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new, parent, false)
            2 -> view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new_document, parent, false)
            3 -> view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new_video, parent, false)
            else -> view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new_document, parent, false)
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.textViewTitle.text = item.title

        // Without datetime, the date and time views are cleared.
        if (item.datetime != null) {
            // The time and the month-day both come from the same datetime string, which is read
            // with the pattern yyyy-MM-dd HH:mm:ss, and are written to separate views.
            val time = SMSUtils.changeDateFormat("yyyy-MM-dd HH:mm:ss", "hh:mm a", item.datetime)
            holder.textViewTimeNotice!!.text = time
            val day = SMSUtils.changeDateFormat("yyyy-MM-dd HH:mm:ss", "MMM dd", item.datetime)
            holder.textViewDateNotice.text = day
        } else {
            holder.textViewTimeNotice!!.text = ""
            holder.textViewDateNotice.text = ""
        }

        val fileLinkObj = item.attachment_link
        // A null or empty link string hides all three attachment views. findViewById returns null
        // for ids that the inflated layout lacks, so the ?. calls skip views that are not in this
        // row's layout.
        if(fileLinkObj.isNullOrEmpty()) {
            holder.imageView?.visibility = View.GONE
            holder.imageViewPdf?.visibility = View.GONE
            holder.imageViewVideo?.visibility = View.GONE
        } else {
            val gson = Gson()
            val type: Type = object : TypeToken<ArrayList<String>?>() {}.type
            var fileLink: ArrayList<String> = arrayListOf()
            // Malformed JSON throws inside fromJson and the exception is swallowed. A JSON null
            // returns null and is replaced by an empty list. Either way fileLink stays empty and
            // the hide-all branch below runs.
            try {
                fileLink = gson.fromJson(item.attachment_link, type) ?: arrayListOf()
            } catch (e: Exception) {

            }
            if (fileLink.size > 0) {
                // Only the first attachment decides how the row looks. For example, if getMimeType
                // returns "video/mp4", split gives "video" and only the video icon is shown. A
                // value with no slash is used whole as the category.
                val fileUrl = fileLink[0]
                val mimeType = SMSUtils.getMimeType(fileUrl)
                val category = mimeType.split("/")[0]
                if (category == "image") {
                    // Glide loads the first URL into imageView, and viewBottom is shown along with
                    // the image.
                    Glide.with(holder.itemView.context).load(fileLink[0]).into(holder.imageView);
                    holder.imageView?.visibility = View.VISIBLE
                    holder.viewBottom?.visibility = View.VISIBLE
                }
                else if (category == "video") {
                    holder.imageViewVideo?.visibility = View.VISIBLE
                }
                else {
                    holder.imageViewPdf?.visibility = View.VISIBLE
                }
            } else {
                holder.imageView?.visibility = View.GONE
                holder.imageViewPdf?.visibility = View.GONE
                holder.imageViewVideo?.visibility = View.GONE
            }
        }
        // The item is stored as the row's tag. The click listener is set again on every bind, so a
        // reused holder reports the item it is currently showing.
        with(holder.itemView) {
            tag = item
            setOnClickListener {
                mListener?.onListClick(item)
            }
        }
    }

    override fun getItemCount(): Int = mValues.size
    /**
     * Repeats the parsing from onBindViewHolder. "image" maps to 1 and "video" to 3. Any other
     * category, a null or unparseable string, or an empty array maps to 2.
     */
    public override fun getItemViewType(position: Int): Int {
        val gson = Gson()
        val type: Type = object : TypeToken<ArrayList<String>?>() {}.type
        var fileLink: ArrayList<String> = arrayListOf()
        try {
            fileLink = gson.fromJson(mValues[position].attachment_link, type) ?: arrayListOf()
        } catch (e: Exception) {

        }
        if (fileLink.size > 0) {
            val fileUrl = fileLink[0]
            val mimeType = SMSUtils.getMimeType(fileUrl)
            val category = mimeType.split("/")[0]
            if (category == "image") {
                return 1;
            }
            else if (category == "video") {
                return 3;
            }
            else {
                return 2;
            }
        } else {
           return 2
        }
    }

    /**
     * Looks up every view that any of the three layouts may contain. An id missing from the
     * inflated layout leaves the matching field null.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {

        var context: Context = mView.context
        var textViewTitle = mView.findViewById<TextView>(R.id.textViewTitle)
        var textViewDateNotice = mView.findViewById<TextView>(R.id.textViewDateNotice)
        var textViewTimeNotice = mView.findViewById<TextView>(R.id.textViewTimeNotice)
        var imageView = mView.findViewById<ImageView>(R.id.imageView)
        var imageViewPdf = mView.findViewById<ImageView>(R.id.imageViewPdf)
        var imageViewVideo = mView.findViewById<ImageView>(R.id.imageViewVideo)
        var viewBottom = mView.findViewById<View>(R.id.viewBottom)
    }
}
