/*
 * Shows billing SKUs in a compact list built from item_subscriptions_start, and each row shows a "
 * / "-prefixed trimmed title and the price. Only the description view takes taps. Those taps reach
 * the TariffSelected listener through a weakly held adapter, so a click after the adapter is gone
 * is dropped.
 */
package com.velbefen.vpn.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.velbefen.vpn.R
import java.lang.ref.WeakReference

class TariffStartAdapter(
    private val items: List<SkuDetails>,
    private val listener: TariffSelected
) :
    RecyclerView.Adapter<ViewHolderTariff>() {

    class TariffSelectListener(
        private val weakRef: WeakReference<TariffStartAdapter>,
        private val item: SkuDetails
    ) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            val adapter = weakRef.get()
            adapter?.listener?.onTariffSelected(item)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderTariff {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_subscriptions_start, parent, false)
        return ViewHolderTariff(view)
    }

    override fun onBindViewHolder(holder: ViewHolderTariff, position: Int) {
        val item = items[position]
        holder.description.setOnClickListener(
            TariffSelectListener(
                WeakReference(this),
                item
            )
        )
        // Keeps the title text before the first '(', trims it and prefixes it, so "Yearly (App)"
        // shows " / Yearly".
        holder.name.text = " / " + item.title.substringBefore('(').trim()
        holder.price.text = item.price
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
