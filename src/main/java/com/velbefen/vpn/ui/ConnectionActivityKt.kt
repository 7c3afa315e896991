@file:JvmName("ConnectionActivityKt")

package com.velbefen.vpn.ui

/**
 * Request code for the country picker, used to match its result when it returns.
 */
const val CODE_COUNTRY = 1
