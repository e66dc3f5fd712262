/*
 * Lists selectable users as rows of a name and a checkbox, and keeps each item's ischecked flag in
 * step with its checkbox. A row tap notifies the listener and flips the checkbox. That flip fires
 * the checked-change listener registered in the ViewHolder, which writes the new state back to the
 * item and calls onCheckChanged. Callers then read the selection back through checkIfAnySelected
 * and getSelectedList.
 */
package com.valvirix.sactin.NoticeNew

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R
import com.valvirix.sactin.VoiceMessage.ListItemModel
import com.valvirix.sactin.VoiceMessage.SelectUserFragment

class NewSelectListAdapter(
    private var mValues: List<ListItemModel>,
    private val mListener: SelectUserFragment.OnListClickListener
) : RecyclerView.Adapter<NewSelectListAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_chooser_new_notice, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.textViewName.text = item.name
        // Setting isChecked fires the holder's checked-change listener whenever the value changes,
        // so binding can also call onCheckChanged.
        holder.appCompatCheckBox.isChecked = item.ischecked
        with(holder.itemView) {
            tag = item
            setOnClickListener {
                mListener.onListClick(item)
                // The item flag is not written here; it changes only through the checkbox listener
                // that this toggle triggers.
                holder.appCompatCheckBox.isChecked = !holder.appCompatCheckBox.isChecked
            }
        }
    }

    override fun getItemCount(): Int = mValues.size
    /**
     * Replaces the whole list and redraws every row, since no finer change events are sent.
     */
    fun setList(list: ArrayList<ListItemModel>) {
        mValues = list
        notifyDataSetChanged()
    }

    /**
     * Returns true on the first checked item; an empty list returns false.
     */
    fun checkIfAnySelected(): Boolean {
        for (item in mValues) {
            if (item.ischecked) {
                return true
            }
        }
        return false

    }

    /**
     * Collects the ids of checked items in list order; it returns an empty list when nothing is
     * checked.
     */
    fun getSelectedList(): ArrayList<Int> {
        val selectedlist = ArrayList<Int>()
        for (item in mValues) {
            if (item.ischecked) {
                selectedlist.add(item.id)
            }
        }
        return selectedlist

    }
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val textViewName: TextView = mView.findViewById(R.id.textViewName)
        val appCompatCheckBox: AppCompatCheckBox = mView.findViewById(R.id.appCompatCheckBox)
        /**
         * Registered once per holder, so the listener looks up the item by the holder's current
         * adapterPosition at the time of each change, not at bind time.
         */
        val checkChangeListener = appCompatCheckBox.setOnCheckedChangeListener { _, isChecked ->
            mValues[adapterPosition].ischecked = isChecked
            mListener.onCheckChanged()
        }
    }
}
