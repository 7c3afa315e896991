/*
 * Callback that receives the SKU of the tariff row the user tapped.
 */
package com.velbefen.vpn.ui.adapters

import com.android.billingclient.api.SkuDetails

interface TariffSelected {
    fun onTariffSelected(item: SkuDetails)
}
