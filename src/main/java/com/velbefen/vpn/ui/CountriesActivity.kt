/*
 * Shows a list of countries for the user to pick one. It uses the list cached in DataManager when
 * there is one, and otherwise fetches it through the repository. The fetched list is stored back
 * into DataManager and bound to a CountriesAdapter, which calls onCountrySelected on a tap. The
 * chosen country is stored in DataManager.country and reported with eventCountrySelect, then the
 * activity finishes with RESULT_OK. Pull-to-refresh reruns the fetch, and the single disposable
 * field holds whichever subscription is live.
 */
package com.velbefen.vpn.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.velbefen.vpn.R
import com.velbefen.vpn.eventCountrySelect
import com.velbefen.vpn.showErrorAlert
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.data.model.ApiError
import com.velbefen.vpn.data.model.Country
import com.velbefen.vpn.data.repository.CountriesRepositoryProvider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_countries.*

class CountriesActivity : AppCompatActivity(), CountriesAdapter.CountrySelected, SwipeRefreshLayout.OnRefreshListener {
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_countries)
        // The boolean extra written by newIntent sets whether back is shown; when the extra is
        // missing it defaults to true. INVISIBLE keeps the button's layout space.
        back.visibility = if (intent.getBooleanExtra("vpn_cat.db", true)) View.VISIBLE else View.INVISIBLE
        back.setOnClickListener { onBackPressed() }
        // A non-null list left by an earlier fetch is shown without a network call; null means
        // nothing has been fetched yet.
        val countries = DataManager.countries
        if (countries != null) {
            setAdapter(countries)
        } else {
            getCountries()
        }
        swipeContainer.setColorSchemeResources(R.color.colorBlack, R.color.colorBlue, R.color.colorWhite, R.color.colorGrey)
        swipeContainer.setOnRefreshListener(this)
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    private fun showProgressDialog() {
        // Pull-to-refresh also starts a fetch, so its spinner is stopped here and only the
        // progress view shows, never both at once.
        swipeContainer.isRefreshing = false
        progress.visibility = View.VISIBLE
    }

    internal fun dismissProgressDialog() {
        swipeContainer.isRefreshing = false
        progress.visibility = View.GONE
    }

    private fun setAdapter(result: ArrayList<Country>) {
        // Storing the result lets later openings of this screen skip the fetch.
        DataManager.countries = result
        countries.layoutManager = LinearLayoutManager(this)
        countries.setHasFixedSize(true)
        countries.adapter = CountriesAdapter(result, this)
    }

    // Each call disposes the previous fetch before storing the new one, which onDestroy disposes.
    internal fun getCountries() {
        showProgressDialog()
        disposable?.dispose()
        // The fetch runs on the io scheduler and both callbacks run on the main thread, because
        // they touch views.
        disposable = CountriesRepositoryProvider.provideRepository()
                .getCountries()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ countries ->
                    dismissProgressDialog()
                    setAdapter(countries)
                }, { error ->
                    dismissProgressDialog()
                    val apiError = ApiError(error)
                    // Offer a retry only when the failure is a missing connection
                    showErrorAlert(this, apiError.getMessage(this),
                            apiError.title,
                            if (apiError.isNoInternet) DialogInterface.OnClickListener { _, _ -> getCountries() } else null)
                })
    }

    // Refresh always refetches, even when a cached list is already shown.
    override fun onRefresh() {
        getCountries()
    }

    override fun onCountrySelected(country: Country) {
        dismissProgressDialog()
        DataManager.country = country
        eventCountrySelect(this, country)
        // The result Intent carries no data; the selection is available from DataManager.country.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    companion object {
        /**
         * Builds the launch intent, storing showBack under the key that onCreate reads.
         */
        fun newIntent(context: Context, showBack: Boolean): Intent =
                Intent(context, CountriesActivity::class.java)
                        .putExtra("vpn_cat.db",showBack)
    }
}
