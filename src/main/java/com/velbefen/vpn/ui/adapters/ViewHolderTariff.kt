/*
 * Caches the text and background views of one tariff row for both tariff adapters. perDay and bkg
 * are nullable, so a layout without those ids still binds.
 */
package com.velbefen.vpn.ui.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velbefen.vpn.R

class ViewHolderTariff(view: View) : RecyclerView.ViewHolder(view) {
    internal val name: TextView = view.findViewById(R.id.name)
    internal val description: TextView = view.findViewById(R.id.description)
    internal val price: TextView = view.findViewById(R.id.price)
    internal val perDay: TextView? = view.findViewById(R.id.perDay)
    internal val bkg: View? = view.findViewById(R.id.bkg)
}
