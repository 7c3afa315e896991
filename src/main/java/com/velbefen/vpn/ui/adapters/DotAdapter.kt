/*
 * Draws a row of indicator dots, keeping one boolean per position. At most one dot is checked, and
 * updateSelected moves the mark and redraws every dot.
 */
package com.velbefen.vpn.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velbefen.vpn.R

class DotAdapter(size: Int) : RecyclerView.Adapter<ViewHolderDot>() {
    private val dataList: BooleanArray = BooleanArray(size)

    init {
        // The first dot starts selected, so size must be at least 1 or this line throws.
        dataList[0] = true
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderDot {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slide_dot, parent, false)
        return ViewHolderDot(view)
    }

    override fun onBindViewHolder(holder: ViewHolderDot, position: Int) {
        setHolderData(holder, position)
    }

    fun updateSelected(position: Int) {
        for (index in dataList.indices) {
            // Leaves only the given position true; a position outside 0 until size clears every
            // dot.
            dataList[index] = index == position
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    private fun setHolderData(viewHolder: ViewHolderDot, position: Int) {
        // Unselected dots become INVISIBLE rather than GONE, so they keep their space and the row
        // does not shift.
        viewHolder.dotChecked.visibility = if (!dataList[position]) View.INVISIBLE else View.VISIBLE
    }
}
