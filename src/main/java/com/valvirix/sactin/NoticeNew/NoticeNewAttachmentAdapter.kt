/*
 * Shows a removable list of attachment paths, each row labelled with its file name. The close icon
 * removes its row from the backing list, and a tap elsewhere on the row passes the path to the
 * optional listener.
 */
package com.valvirix.sactin.NoticeNew

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R

class NoticeNewAttachmentAdapter(
    private var mValues : ArrayList<String>,
    private val mListener: OnListClickListener?)
    : RecyclerView.Adapter<NoticeNewAttachmentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_attachment_notice,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        // Shows only the text after the last slash, so "docs/a.pdf" becomes "a.pdf"; a path with
        // no slash is shown whole.
        holder.textViewName.text = item.substringAfterLast("/")
        holder.imageViewClose.setOnClickListener {
            // Use the current position, since earlier removals shift the items
            val currentPosition = holder.adapterPosition
            // NO_POSITION means the holder is no longer tied to an adapter item, so the click is
            // ignored.
            if (currentPosition != RecyclerView.NO_POSITION) {
                removeAttachment(currentPosition)
            }
        }
        with(holder.itemView){
            tag = item
            setOnClickListener {
                // With a null listener, taps on the row do nothing.
                mListener?.onListClick(item)
            }
        }
    }

    override fun getItemCount(): Int = mValues.size
    /**
     * Removes the entry from the ArrayList the caller passed in, not from a copy, and animates
     * only that row's removal. The rows after it move up by one, and the close icons find the new
     * positions through adapterPosition.
     */
    fun removeAttachment(pos: Int) {
        mValues.removeAt(pos)
        notifyItemRemoved(pos)
    }
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView){
        val imageViewClose: ImageView = mView.findViewById(R.id.imageViewClose)
        val textViewName: TextView = mView.findViewById(R.id.textViewName)
        var context: Context = itemView.context
    }
    interface OnListClickListener {
        fun onListClick(item : String)
    }

}
