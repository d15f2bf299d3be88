/*
 * Shows the current location as an accordion row whose switch chooses between detecting the
 * position from the device and picking it by hand. Turning the switch on checks permission and
 * GPS, asks LocationUtil for a fix, stores the coordinates and the device time zone, reschedules
 * alarms and starts AddressTask, which turns the coordinates into an address and country-based
 * settings off the main thread. Turning it off opens SearchLocation. A "LocationSelected"
 * broadcast makes updateLocation reload the address text from SettingsStore.
 */
package com.valnozo.Azan.settings

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.valnozo.Azan.SearchLocation
import com.valnozo.Azan.accordion.MyExpandedViewHolder
import com.valnozo.Azan.accordion.SampleItem
import com.valnozo.R
import com.valnozo.interface_.MyLocationResult
import com.valnozo.settings.SettingsStore
import com.valnozo.util.AzanUtils
import com.valnozo.util.LocationUtil
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.ItemAdapter

import java.util.TimeZone

/**
 * ctx is the Context given to the Factory and is used for the permission, GPS and location calls;
 * display strings come from the views' own context.
 */
class LocationDetect(private val ctx:Context, itemView: View) : MyExpandedViewHolder(itemView) {
    /**
     * Ignores the intent's contents and only re-reads the saved location.
     */
    private val LocationSelected: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateLocation()
        }
    }
    private val mTitleTextView: TextView = itemView.findViewById(R.id.sample_layout_expanded_title)
    private val location: TextView = itemView.findViewById(R.id.location_address)
    val arrowImage: ImageView = itemView.findViewById(R.id.accordion_arrow_image_view)
    private val locationSwitch: SwitchCompat =itemView.findViewById(R.id.location_switch)
    init {
        // Registered while the row is on screen and unregistered when it leaves it, also when the
        // screen is closed; the broadcast refreshes the shown address after a manual pick.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                mTitleTextView.context.registerReceiver(LocationSelected, IntentFilter("LocationSelected"))
            }

            override fun onViewDetachedFromWindow(v: View) {
                mTitleTextView.context.unregisterReceiver(LocationSelected)
            }
        })
    }

    override fun onRecycleItemView() {
    }

    override fun onBindItemView(itemHolder: ExpandableItemHolder<*>) {
        val item = itemHolder.item as SampleItem
        mTitleTextView.text = item.title
        Utils.setIconColor(arrowImage.context,arrowImage)
        Utils.setSwitchStyle(arrowImage.context,locationSwitch)
        mTitleTextView.context.also{context->
            if (SettingsStore.getCurrentLocation(context).isEmpty()) {
                location.text = context.resources.getString(R.string.not_found)
            } else {
                location.text = SettingsStore.getCurrentLocation(context)
            }
            if(SettingsStore.isAutoLocation(context)){
                locationSwitch.isChecked=true
            }else{
                locationSwitch.isChecked=false
            }
            // Unchecking opens SearchLocation. This listener stays attached, so the paths in
            // getUserCurrentLocation that reset isChecked to false also open that screen.
            locationSwitch.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked){
                  getUserCurrentLocation()
                }
                else{
                    val intent = Intent(context, SearchLocation::class.java)
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Returns early and flips the switch back when the fine location permission is missing or GPS
     * is off; no permission request is made here.
     */
    private fun getUserCurrentLocation() {
        if( ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            locationSwitch.isChecked=false
            return
        }
        if (!LocationUtil.isGpsOn(ctx)) {
            val title = ctx.resources.getString(R.string.gpsTitle)
            val message = ctx.resources.getString(R.string.gpsMsg)
            LocationUtil.showGpsDisabledAlert(ctx, title, message)
            locationSwitch.isChecked=false
            return
        }
        LogUtil.loge("getUserCurrentLocation")
        // The cast requires ctx to be an Activity; any other Context throws ClassCastException
        // before the request starts.
        LocationUtil.getCurrentLocation(
            ctx as Activity,
            object : MyLocationResult {
                override fun currentLocationSuccess(location: Location) {
                    LogUtil.loge("lat:" +location!!.latitude )
                    LogUtil.loge("lng:" +location.longitude )

                    val latitudeVal=location.latitude
                    val longitudeVal=location.longitude
                    val lat = latitudeVal.toString()
                    val long = longitudeVal.toString()
                    // Coordinates are stored as one string: latitude, longitude, then a trailing
                    // 0. For example, 21.42 and 39.83 give "21.42,39.83,0".
                    SettingsStore.setCurrentLocationCoordinates(ctx, "$lat,$long,0")
                    SettingsStore.setAutoLocation(ctx, true)
                    // AddressTask runs asynchronously, so the steps after it, including setAlarms,
                    // run before the address and the country-based calculation settings are saved.
                    AddressTask().execute(lat, long)
                    // The stored time zone string is cleared, and the device's default zone id is
                    // stored in its place.
                    SettingsStore.setTimeZone(ctx, "")
                    val timezone = TimeZone.getDefault()
                    val tzId = timezone.id
                    SettingsStore.setTimeZoneId(ctx,tzId)
                    AzanUtils.setAlarms(ctx)
                }

                override fun currentLocationFailed(errMsg: String) {
                    LogUtil.loge("currentLocationFailed: $errMsg")
                    // A failed fix only reverts the switch; the stored coordinates and address are
                    // left as they were.
                    locationSwitch.isChecked=false
                }
            }
        )


    }

    override fun getViewHolderFactory(): ItemAdapter.ItemViewHolder.Factory? = null

    class Factory(private val context: Context, private val mItemViewLayoutId: Int) :
        ItemAdapter.ItemViewHolder.Factory {
        override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.ItemViewHolder<*> {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(viewType, parent, false)
            return LocationDetect(context,view)
        }

        override fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }

        companion object {
            fun create(context: Context,itemViewLayoutId: Int): LocationDetect.Factory {
                return LocationDetect.Factory(context,itemViewLayoutId)
            }
        }
    }

    /**
     * Applies the same display rule as onBindItemView and is called by the LocationSelected
     * receiver.
     */
    fun updateLocation(){
        LogUtil.loge("updateLocation")
        mTitleTextView.context.also{context->
            if (SettingsStore.getCurrentLocation(context).isEmpty()) {
                location.text = context.resources.getString(R.string.not_found)
            } else {
                location.text = SettingsStore.getCurrentLocation(context)
            }
        }
    }

    /**
     * As an inner class it can reach this holder's location view. Its parameters are latitude and
     * longitude strings, and its result is the address text.
     */
    inner class AddressTask : AsyncTask<String, String, String>() {
        var context: Context?=null
        override fun onPreExecute() {
            super.onPreExecute()
            // The context is captured on the main thread before the background work starts; if it
            // is null, doInBackground returns an empty address.
            context= location.context
        }

        override fun doInBackground(vararg params: String): String {
            context?:return ""
            val address = LocationUtil.getAddressFromCoordinates( context!!,
                java.lang.Double.valueOf(params[0]),
                java.lang.Double.valueOf(params[1]),
            )
            val countryCode = LocationUtil.getCountryCodeFromCoordinates( context!!,
                java.lang.Double.valueOf(params[0]),
                java.lang.Double.valueOf(params[1]),
            )
            // The country code from the same coordinates selects both the Asr calculation and the
            // calculation method, and both are written during the background step.
            Utils.setCountryAsrCalculation(context!!,countryCode)
            Utils.setCountryCalcMethod( context!!,countryCode)
            return address
        }

        override fun onPostExecute(address: String) {
            super.onPostExecute(address)
            // An empty address leaves the shown text and the stored location unchanged.
            if (address.isNotEmpty()) {
                location.text =  address
                location.context.also { context->
                SettingsStore.setCurrentLocation(context, address)}
            }


        }
    }




}
