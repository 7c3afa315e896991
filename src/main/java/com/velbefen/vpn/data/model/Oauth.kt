/*
 * The user id and token that are sent with config requests.
 */
package com.velbefen.vpn.data.model

data class Oauth(
    val idUser: Long? = null,
    val token: String? = null
)
