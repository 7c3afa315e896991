/*
 * Hands out a new CountriesRepository on every call; nothing is cached.
 */
package com.velbefen.vpn.data.repository

object CountriesRepositoryProvider {

    fun provideRepository(): CountriesRepository {
        return CountriesRepository()
    }
}
