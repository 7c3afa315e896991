/*
 * Binds each Country to an item_country row showing its name and logo, and passes taps on a row to
 * the CountrySelected listener. Each row's click listener reaches the adapter only through a
 * WeakReference. If the adapter has been collected, a tap is ignored instead of calling a stale
 * listener.
 */
package com.velbefen.vpn.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.velbefen.vpn.R
import com.velbefen.vpn.loadImage
import com.velbefen.vpn.data.model.Country
import com.velbefen.vpn.ui.adapters.ViewHolderCountry

import java.lang.ref.WeakReference

class CountriesAdapter(private val items: ArrayList<Country>,
                       val listener: CountrySelected) : RecyclerView.Adapter<ViewHolderCountry>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderCountry =
            ViewHolderCountry(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_country, parent, false)
            )

    override fun onBindViewHolder(viewHolder: ViewHolderCountry,
                                  position: Int) {
        val item = items[position]
        // Recycled holders move to other items, so every bind sets a new listener for the current
        // item, replacing the old one.
        viewHolder.itemView.setOnClickListener(OnCountySelectListener(WeakReference(this), item))
        viewHolder.name.text = item.name
        // The launcher icon resource is passed to loadImage together with the item's logo.
        loadImage(item.logo, viewHolder.icon, R.mipmap.ic_launcher_round)
    }

    override fun getItemCount(): Int =
            items.size

    interface CountrySelected {
        fun onCountrySelected(country: Country)
    }

    class OnCountySelectListener(private val weakRef: WeakReference<CountriesAdapter>,
                                private val item: Country) : View.OnClickListener {

        override fun onClick(view: View?) {
            // get() is null once the adapter is collected, so the click then does nothing.
            weakRef.get()?.listener?.onCountrySelected(item)
        }
    }
}
