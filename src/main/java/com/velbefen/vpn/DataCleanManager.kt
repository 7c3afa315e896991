package com.velbefen.vpn

import android.content.Context

object DataCleanManager {

    /**
     * Empties the app's cache folder, keeping the folder itself.
     */
    fun cleanCache(context: Context) {
        // listFiles gives null when the folder cannot be listed, and then nothing is deleted.
        // Deletion failures are ignored.
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
