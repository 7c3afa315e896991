/*
 * Registers the app's Glide module so the generated GlideApp API exists.
 */
package com.velbefen.vpn

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule() {

}
