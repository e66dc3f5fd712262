/*
 * Declares the callbacks for row taps and check changes that a screen owning a selection list
 * implements.
 */
package com.valvirix.sactin.VoiceMessage

import androidx.fragment.app.Fragment

class SelectUserFragment : Fragment() {
    interface OnListClickListener {
        fun onListClick(item: ListItemModel)
        fun onCheckChanged()
    }
}
