package com.velbefen.vpn.ui.activities

/**
 * Request codes must stay distinct so onActivityResult can tell the results apart.
 */
const val CODE_COUNTRY = 1

const val CODE_SUBSCRIPTION = 2
