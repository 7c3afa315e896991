/*
 * Callback that receives the new position when a snapping list settles.
 */
package com.velbefen.vpn

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int):Unit
}
