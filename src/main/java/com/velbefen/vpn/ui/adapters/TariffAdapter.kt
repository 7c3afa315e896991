/*
 * Lists billing SKUs as subscription cards that show a trimmed title, the description, the price
 * and a computed price per day. The card whose sku matches DataManager's subscription gets a
 * highlighted background. Taps reach the TariffSelected listener through a weakly held adapter.
 */
package com.velbefen.vpn.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.velbefen.vpn.R
import com.velbefen.vpn.data.database.DataManager
import java.lang.ref.WeakReference

class TariffAdapter(private val items: List<SkuDetails>, private val listener: TariffSelected) :
    RecyclerView.Adapter<ViewHolderTariff>() {
    /**
     * Read once at construction, so a later change to the subscription restyles no card until a
     * new adapter is built.
     */
    private val subscription = DataManager.subscription

    class TariffSelectListener(val weakRef: WeakReference<TariffAdapter>, val item: SkuDetails) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            val adapter = weakRef.get()
            adapter?.listener?.onTariffSelected(item)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderTariff {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_subscriptions, parent, false)
        return ViewHolderTariff(view)
    }

    override fun onBindViewHolder(holder: ViewHolderTariff, position: Int) {
        val item = items[position]
        holder.itemView.setOnClickListener(
            TariffSelectListener(
                WeakReference(this),
                item
            )
        )
        // Keeps only the text before the first '(' and trims it, so "Monthly (App)" becomes
        // "Monthly".
        holder.name.text = item.title.substringBefore('(').trim()
        holder.description.text = item.description
        holder.price.text = item.price
        // Divides micros by one million and then by the period's days. For example, 9990000 micros
        // over P1M gives 9.99 / 30, shown as "0.33" followed by the currency code and the per-day
        // string.
        holder.perDay?.text = String.format(
            "%.2f", item.priceAmountMicros / 1000000f / getDays(item.subscriptionPeriod)
        ) + item.priceCurrencyCode + holder.price.context.getString(R.string.per_day)
        holder.bkg?.setBackgroundResource(
            if (subscription?.sku == item.sku) R.drawable.background_subscription
            else R.drawable.background_subscription_base
        )
    }

    /**
     * Reads the unit letter at index 2 of an ISO 8601 period and the single digit before it. P3M
     * gives 90, P1W gives 7, and any other unit gives 365.
     */
    private fun getDays(value: String): Int {
        val chars = value.toCharArray()
        return when (chars[2]) {
            'M' -> chars[1].toString().toInt() * 30
            'W' -> chars[1].toString().toInt() * 7
            else -> 365
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
