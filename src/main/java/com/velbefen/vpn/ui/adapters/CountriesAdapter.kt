/*
 * Shows a list of Country rows in a RecyclerView and fills each row's name, status icons and logo
 * from the country at that position. Each bind attaches a new click listener that holds the
 * adapter only weakly and passes the tapped country to the CountrySelected callback given at
 * construction.
 */
package com.velbefen.vpn.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velbefen.vpn.R
import com.velbefen.vpn.data.model.Country
import com.velbefen.vpn.loadImage
import java.lang.ref.WeakReference

class CountriesAdapter(private val items: ArrayList<Country>, val listener: CountrySelected) :
    RecyclerView.Adapter<ViewHolderCountry>() {

    interface CountrySelected {
        fun onCountrySelected(country: Country)
    }

    /**
     * Reaches the callback through the adapter's weak reference, so a click that arrives after the
     * adapter has been collected does nothing.
     */
    class OnCountySelectListener(val weakRef: WeakReference<CountriesAdapter>, val item: Country) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            val adapter = weakRef.get()
            adapter?.listener?.onCountrySelected(item)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderCountry {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_country, parent, false)
        return ViewHolderCountry(view)
    }

    override fun onBindViewHolder(holder: ViewHolderCountry, position: Int) {
        val item = items[position]
        holder.itemView.setOnClickListener(
            OnCountySelectListener(
                WeakReference(this),
                item
            )
        )
        holder.name.text = item.name
        // A pro country gets the VIP drawable on the left, and every row gets the arrow on the
        // right; 0 leaves that side empty.
        holder.status.setCompoundDrawablesWithIntrinsicBounds(
            if (item.isPro) R.drawable.ic_vip else 0,
            0,
            R.drawable.ic_arrow,
            0
        )

        loadImage(item.logo, holder.icon, R.mipmap.ic_launcher_round)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
