/*
 * Marks a library-level Glide module for Glide's annotation processor to find.
 */
package com.velbefen.vpn

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.LibraryGlideModule

@GlideModule
class MyLibraryGlideModule : LibraryGlideModule()
