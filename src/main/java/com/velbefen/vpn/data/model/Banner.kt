/*
 * Banner content as Gson fills it; every field may be null.
 */
package com.velbefen.vpn.data.model

data class Banner(
    val title: String? = null,
    val text: String? = null,
    val btnYes: String? = null,
    val btnNo: String? = null,
    val url: String? = null,
    val img: String? = null
)
