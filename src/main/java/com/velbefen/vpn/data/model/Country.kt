/*
 * A listed country; isPro marks countries that need a subscription.
 */
package com.velbefen.vpn.data.model

data class Country(
    val idCountry: Long = 0,
    val name: String? = null,
    val logo: String? = null,
    val isPro: Boolean = false
)
