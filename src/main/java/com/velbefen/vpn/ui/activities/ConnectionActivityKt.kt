package com.velbefen.vpn.ui.activities

/**
 * Distinct state values; their handling is defined by the connection screen.
 */
const val STATE_UPDATE_UI = 1

const val STATE_REFRESH = 2

const val STATE_CONNECT = 3
