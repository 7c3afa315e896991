/*
 * Holds a country row's name, icon and status views, found once when the holder is made, so
 * binding does not search the row again.
 */
package com.velbefen.vpn.ui.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velbefen.vpn.R

class ViewHolderCountry(view: View) : RecyclerView.ViewHolder(view) {
    internal val name: TextView = view.findViewById(R.id.name)
    internal val icon: ImageView = view.findViewById(R.id.icon)
    internal val status: TextView = view.findViewById(R.id.status)
}
