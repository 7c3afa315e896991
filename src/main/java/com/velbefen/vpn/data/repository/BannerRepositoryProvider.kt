/*
 * Hands out a new BannerRepository on every call; nothing is cached.
 */
package com.velbefen.vpn.data.repository

object BannerRepositoryProvider {

    internal fun provideRepository(): BannerRepository {
        return BannerRepository()
    }
}
