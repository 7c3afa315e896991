package com.velbefen.vpn.fcm

/**
 * Used for both channel creation and building notifications; changing it orphans the existing
 * channel on devices.
 */
const val CHANNEL_ID = "App_channel-01"

const val CHANNEL_ID2 = "App_channel-02"

const val CHANNEL_NAME = "App_channel_name"
