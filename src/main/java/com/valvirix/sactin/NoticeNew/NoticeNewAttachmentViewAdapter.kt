/*
 * Shows one notice's attachment URLs as a list, one row per entry in attachmentList. For each row,
 * onBindViewHolder checks the MIME type: images are loaded into a thumbnail, and other files get a
 * badge with their file extension. Tapping a thumbnail opens a full-size photo popup. The download
 * icon starts DownloadActivity with the URL and a generated file name, and tapping the row passes
 * the notice and that attachment to mListener.
 */
package com.valvirix.sactin.NoticeNew

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.R
import com.valvirix.sactin.School.PhotoFullPopupWindow
import com.valvirix.sactin.eLearn.student.DownloadActivity

/**
 * noticeData supplies the title used in download file names and is passed back to the listener
 * along with each attachment; mListener may be null, in which case row taps do nothing.
 */
class NoticeNewAttachmentViewAdapter(
    private var noticeData: NewNoticeModel,
    private var attachmentList : ArrayList<String>,
    private val mListener: NotificationDetailsNewActivity.OnListClickListener?) :
    RecyclerView.Adapter<NoticeNewAttachmentViewAdapter.ViewHolder>() {

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView){
        val imageViewAttachmentNotice: ImageView = mView.findViewById<ImageView>(R.id.imageViewAttachmentNotice)
        val imageViewDownload: ImageView = mView.findViewById<ImageView>(R.id.imageViewDownload)
        val textViewType: TextView = mView.findViewById<TextView>(R.id.textViewType)
        val frameLayoutPdf: FrameLayout = mView.findViewById<FrameLayout>(R.id.frameLayoutPdf)
        var context = itemView.context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeNewAttachmentViewAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_attachment, parent, false))
    }

    override fun onBindViewHolder(holder: NoticeNewAttachmentViewAdapter.ViewHolder, position: Int) {
        val attachment = attachmentList[position]

        // Only the part of the MIME type before the slash is compared, so "image/png" and
        // "image/jpeg" both give "image".
        val fileType = SMSUtils.getMimeType(attachment).split("/")[0]
        if(fileType == "image"){
            Glide.with(holder.itemView.context).load(attachment).into(holder.imageViewAttachmentNotice)
            holder.frameLayoutPdf.visibility = View.GONE
            holder.imageViewAttachmentNotice.visibility = View.VISIBLE
        }
        else{
            holder.imageViewAttachmentNotice.visibility = View.GONE
            // The extension is everything after the last dot, so "notes.v2.pdf" shows the badge
            // "PDF"; an attachment with no dot leaves frameLayoutPdf's visibility as it was.
            if(attachment.contains(".")){
                val type = attachment.substring(attachment.lastIndexOf(".")+1)
                holder.textViewType.text = type.toUpperCase()
                holder.frameLayoutPdf.visibility = View.VISIBLE
            }

        }

        // The popup uses attachmentList[position], where position is the one captured when this
        // row was bound.
        holder.imageViewAttachmentNotice.setOnClickListener { PhotoFullPopupWindow(
            holder.context, R.layout.popup_photo_full, holder.imageViewAttachmentNotice,
            attachmentList[position], null, null)
        }

        holder.imageViewDownload.setOnClickListener {
            val intent = Intent(holder.context, DownloadActivity::class.java)

            var type = ""
            if(attachment.contains("."))
                type = attachment.substring(attachment.lastIndexOf(".")+1)

            intent.putExtra("url", attachment)
            // For a notice titled "Exam" and a file "a.pdf", the name is "Exam_" followed by the
            // current epoch milliseconds and ".pdf"; with no dot the name ends in a bare ".".
            intent.putExtra("filename", noticeData.title+"_"+System.currentTimeMillis()+"."+type)
            holder.context.startActivity(intent)
        }

        // The tag holds the raw attachment for this row.
        holder.itemView.tag = attachment
        // Unlike the download icon, a row tap only reports to the listener and starts no activity
        // itself.
        holder.itemView.setOnClickListener {
            mListener?.onListClick(noticeData, attachment)
        }

    }

    override fun getItemCount(): Int {
        return attachmentList.size
    }
}
