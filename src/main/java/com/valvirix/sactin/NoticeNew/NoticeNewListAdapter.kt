/*
 * Lists notices and picks one of three row layouts for each notice, based on its first attachment.
 * The attachment_link field holds a JSON array of URL strings. getItemViewType parses it to choose
 * image (1), document (2) or video (3), and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder parses the same JSON again to fill the title, date and time, then shows the
 * image thumbnail or the video or document icon. A row tap passes the notice to mListener.
 */
package com.valvirix.sactin.NoticeNew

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

/**
 * mValues is read by position in every callback, so its order and size must match what the
 * RecyclerView was last told.
 */
class NoticeNewListAdapter( private var mValues: List<NewNoticeModel>,
                            private val mListener: NoticeNewListFragment.OnListClickListener?):
    RecyclerView.Adapter<NoticeNewListAdapter.ViewHolder>() {

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView){

        /**
         * Some of these ids come from a different R class than the other views. findViewById
         * returns null when the inflated layout has no such view, so the image views are used
         * through safe calls.
         */
        var textViewTitle = mView.findViewById<TextView>(com.valvirix.sactin.vpspiravom.R.id.textViewTitle)
        var textViewDateNotice = mView.findViewById<TextView>(R.id.textViewDateNotice)
        var textViewTimeNotice = mView.findViewById<TextView>(R.id.textViewTimeNotice)

        var imageView = mView.findViewById<ImageView>(com.valvirix.sactin.vpspiravom.R.id.imageView)
        var imageViewPdf = mView.findViewById<ImageView>(R.id.imageViewPdf)
        var imageViewVideo = mView.findViewById<ImageView>(com.valvirix.sactin.vpspiravom.R.id.imageViewVideo)
        var viewBottom = mView.findViewById<View>(R.id.viewBottom)

        var context = itemView.context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        var viewHolder: ViewHolder? = null
        // These numbers must match the values returned by getItemViewType; any unknown type falls
        // back to the document layout.
        when (viewType) {
            1 -> viewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new, parent, false))
            2 -> viewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new_document, parent, false))
            3 -> viewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new_video, parent, false))
            else -> viewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new_document, parent, false))
        }
        return viewHolder!!
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]

        holder.textViewTitle.text = item.title
        // The stored timestamp uses the pattern yyyy-MM-dd HH:mm:ss and is split into a 12-hour
        // time with AM/PM and a short month-and-day label; with no datetime, both labels are
        // cleared.
        item.datetime?.let {
            holder.textViewTimeNotice!!.text =  SMSUtils.changeDateFormat("yyyy-MM-dd HH:mm:ss", "hh:mm a", it)
            holder.textViewDateNotice.text =  SMSUtils.changeDateFormat("yyyy-MM-dd HH:mm:ss", "MMM dd", it)
        } ?: run {
            holder.textViewTimeNotice!!.text = ""
            holder.textViewDateNotice.text = ""
        }


        if(item.attachment_link.isNullOrEmpty()){
            holder.imageView?.visibility = View.GONE
            holder.imageViewPdf?.visibility = View.GONE
            holder.imageViewVideo?.visibility = View.GONE
        }else{
            val gson = Gson()
            val listType = object : TypeToken<ArrayList<String>>() {}.type
            var list = ArrayList<String>()
            // This parse repeats the one in getItemViewType, so a notice shows a thumbnail here
            // only if it was also given the image layout there.
            try {
                list = gson.fromJson(item.attachment_link, listType) as ArrayList<String>
            }catch (ex: Exception){
                // unparsable attachment list is treated as empty
            }

            if(list.size > 0){
                // Only the first URL decides the row's look, so a notice whose first attachment is
                // a video shows the video icon even if later entries are images.
                val fileType = SMSUtils.getMimeType(list[0]).split("/")[0]
                if(fileType == "image"){
                    Glide.with(holder.itemView.context).load(list[0]).into(holder.imageView)
                    holder.imageView?.visibility = View.VISIBLE
                    // viewBottom is revealed only in the image case, below the loaded thumbnail.
                    holder.viewBottom?.visibility = View.VISIBLE
                }else if(fileType == "video"){
                    holder.imageViewVideo?.visibility = View.VISIBLE
                }else{
                    holder.imageViewPdf?.visibility = View.VISIBLE
                }
            }else{
                holder.imageView?.visibility = View.GONE
                holder.imageViewPdf?.visibility = View.GONE
                holder.imageViewVideo?.visibility = View.GONE
            }

        }

        holder.itemView.tag = item
        holder.itemView.setOnClickListener {
            mListener?.onListClick(item)
        }
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    /**
     * Gson is given the element type through a TypeToken so the JSON array becomes a list of
     * strings. An empty or unparsable list skips the MIME check entirely.
     */
    override fun getItemViewType(position: Int): Int {
        val gson = Gson()
        val listType = object : TypeToken<ArrayList<String>>() {}.type
        var list = ArrayList<String>()
        try {
            list = gson.fromJson(mValues[position].attachment_link, listType) as ArrayList<String>
        }catch (ex: Exception){
            // unparsable or missing attachment list is treated as empty
        }

        if(list.size > 0){
            val fileType = SMSUtils.getMimeType(list[0]).split("/")[0]
            if(fileType == "image"){
                return 1
            }else if(fileType == "video"){
                return 3
            }
        }
        // Documents, unknown MIME groups, empty lists and parse failures all share type 2.
        return 2
    }

}
