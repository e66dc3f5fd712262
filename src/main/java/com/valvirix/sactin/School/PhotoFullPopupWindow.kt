/*
 * The popup inflates the layout full screen and focusable, picks one image source in the stated
 * order, and makes the close view dismiss it. It shows itself centred over v as soon as it is
 * built. A uri or bitmap is set directly, while an image URL is loaded by Glide tied to v.
 */
package com.valvirix.sactin.School

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import com.bumptech.glide.Glide
import com.valvirix.sactin.R

/** Shows one photo full size over [v]: from [uri], else [bitmap], else [imageUrl]. */
class PhotoFullPopupWindow(context: Context?, layout: Int, v: View, imageUrl: String, bitmap: Bitmap?, uri: Uri?) :
    PopupWindow(LayoutInflater.from(context).inflate(layout, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {

    init {
        val imageView = contentView.findViewById<ImageView>(R.id.imageViewPhoto)
        when {
            uri != null -> imageView.setImageURI(uri)
            bitmap != null -> imageView.setImageBitmap(bitmap)
            else -> Glide.with(v).load(imageUrl).into(imageView)
        }
        contentView.findViewById<View>(R.id.imageViewClose).setOnClickListener { dismiss() }
        // Because showing happens in init, constructing the popup is enough to display it.
        showAtLocation(v, Gravity.CENTER, 0, 0)
    }
}
