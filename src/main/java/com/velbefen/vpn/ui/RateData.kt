/*
 * Decides when to ask for a rating, using a run count and a confirmation flag kept in
 * SharedPrefsHelper.
 */
package com.velbefen.vpn.ui

object RateData {
    fun addRunCount() {
        SharedPrefsHelper.put("SHARED_PREF_RUN_COUNT", runCount + 1)
    }

    fun clearRunCount() {
        SharedPrefsHelper.put("SHARED_PREF_RUN_COUNT", 0)
    }

    /**
     * For example, starting from zero, the tenth addRunCount makes this true unless confirmRate
     * was called.
     */
    fun showRate(): Boolean =
            !isConfirmRate && runCount >= 10

    private val runCount: Int
        get() =
            SharedPrefsHelper.get("SHARED_PREF_RUN_COUNT", 0)

    private val isConfirmRate: Boolean
        get() =
            SharedPrefsHelper.get("SHARED_PREF_CONFIRM_RATE", false)

    fun confirmRate() {
        SharedPrefsHelper.put("SHARED_PREF_CONFIRM_RATE", true)
    }
}
