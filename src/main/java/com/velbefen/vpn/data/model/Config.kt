package com.velbefen.vpn.data.model

/**
 * A country's server: its address and the OpenVPN configuration text that ProfileAsync reads.
 */
data class Config(
    val ip: String? = null,
    val config: String? = null
)
