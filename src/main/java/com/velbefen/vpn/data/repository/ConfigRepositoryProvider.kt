/*
 * Hands out a new ConfigRepository on every call; nothing is cached.
 */
package com.velbefen.vpn.data.repository

object ConfigRepositoryProvider {

    fun provideRepository(): ConfigRepository {
        return ConfigRepository()
    }
}
