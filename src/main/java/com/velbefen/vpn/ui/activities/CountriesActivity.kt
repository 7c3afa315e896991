/*
 * Lets the user pick a VPN country, showing the list cached in DataManager or loading it from the
 * countries repository, and reloading it on swipe-to-refresh. A chosen country is stored in
 * DataManager and the activity finishes with RESULT_OK. A pro country picked while DataManager has
 * no subscription is held in vipCountry and an alert is shown instead; it is applied only when
 * updateSubscriptions is later called.
 */
package com.velbefen.vpn.ui.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.velbefen.vpn.R
import com.velbefen.vpn.eventCountrySelect
import com.velbefen.vpn.showErrorAlert
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.data.model.ApiError
import com.velbefen.vpn.data.model.Country
import com.velbefen.vpn.data.repository.CountriesRepositoryProvider
import com.velbefen.vpn.ui.adapters.CountriesAdapter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_countries.*

class CountriesActivity : BaseActivity(), CountriesAdapter.CountrySelected, SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        getCountries()
    }

    // Holds the running countries request; it is disposed before each new request and in
    // onDestroy, so its callbacks stop once disposed.
    private var disposable: Disposable? = null
    // Pro country picked without a subscription; applied once a subscription arrives
    private var vipCountry: Country? = null

    private fun showProgressDialog(){
        swipeContainer.isRefreshing = false
        progress.visibility = View.VISIBLE
    }

    private fun dismissProgressDialog(){
        swipeContainer.isRefreshing = false
        progress.visibility = View.GONE
    }

    companion object{
        /**
         * The flag is stored under the key "vpn_cat.db"; onCreate reads it back with a default of
         * true, so an intent without it still shows the back button.
         */
        fun newIntent(context: Context, showBack: Boolean) = Intent(context, CountriesActivity::class.java).putExtra("vpn_cat.db", showBack)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_countries)
        back.visibility = if(intent.getBooleanExtra("vpn_cat.db", true)) View.VISIBLE else View.INVISIBLE
        back.setOnClickListener {
            onBackPressed()
        }
        // Only a null cache triggers a network load; an empty cached list is still shown as an
        // empty adapter.
        DataManager.countries?.let {
            setAdapter(it)
        }?: run{
            getCountries()
        }
        swipeContainer.setColorSchemeResources(R.color.colorBlack, R.color.colorBlue, R.color.colorWhite, R.color.colorGrey)
        swipeContainer.setOnRefreshListener(this)
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    private fun setAdapter(list: ArrayList<Country>){
        // Each list shown is written back to the cache, so later opens of this screen skip the
        // request.
        DataManager.countries = list
        countries.layoutManager = LinearLayoutManager(this)
        countries.setHasFixedSize(true)
        countries.adapter = CountriesAdapter(list, this)
    }

    private fun getCountries(){
        showProgressDialog()
        // Cancels any earlier request, so repeated refreshes never deliver two lists.
        disposable?.dispose()
        // The request runs on the IO scheduler whatever the position of subscribeOn, and both
        // callbacks run on the main thread, where the views are touched.
        disposable = CountriesRepositoryProvider.provideRepository().getCountries()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    dismissProgressDialog()
                    setAdapter(it)
                },{
                    dismissProgressDialog()
                    val apiError = ApiError(it)
                    showErrorAlert(this, apiError.getMessage(this), apiError.title,
                            if(!apiError.isNoInternet)null else DialogInterface.OnClickListener { _, _ -> getCountries() })
                })
    }

    private fun setCountry(country: Country){
        DataManager.country = country
        eventCountrySelect(this, country)
        // The intent carries no data; the chosen country is passed through DataManager.country.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun updateSubscriptions() {
        // Does nothing unless onCountrySelected held back a pro country.
        vipCountry?.let{
            setCountry(it)
        }
    }

    override fun onCountrySelected(country: Country) {
        dismissProgressDialog()
        // For example, a pro country with no stored subscription is held back, while a non-pro
        // country, or any country once a subscription exists, is applied at once.
        if(country.isPro && DataManager.subscription == null){
            vipCountry = country
            showAlert(country.name)
        }else{
            setCountry(country)
        }
    }
}
