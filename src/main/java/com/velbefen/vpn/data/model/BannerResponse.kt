/*
 * Wraps the server's banner answer, holding the banner under message.
 */
package com.velbefen.vpn.data.model

data class BannerResponse(
    val message: Banner? = null
)
