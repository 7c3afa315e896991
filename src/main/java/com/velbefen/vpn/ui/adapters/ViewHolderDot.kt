/*
 * Holds the check image of one indicator dot, looked up once when the holder is created.
 */
package com.velbefen.vpn.ui.adapters

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.velbefen.vpn.R

class ViewHolderDot(convertView: View) : RecyclerView.ViewHolder(convertView) {
    val dotChecked: ImageView = convertView.findViewById(R.id.dotChecked)
}
