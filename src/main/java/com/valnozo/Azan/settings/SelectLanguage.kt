/*
 * Binds an accordion settings row whose spinner lists the languages from R.array.languages and
 * saves the choice through SettingsStore. Each bind resets firstOpen, selects the stored language
 * and attaches a new listener. The first callback after that saves the same value again and clears
 * the flag. Each later one applies the language to the app, sends a "LanguageChanged" broadcast
 * after a short delay, reschedules the widget alarm and redraws the home-screen widget at once.
 * The nested Factory inflates the row and wraps it in this holder.
 */
package com.valnozo.Azan.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.Spinner
import android.widget.TextView

import com.valnozo.Azan.accordion.MyExpandedViewHolder
import com.valnozo.Azan.accordion.SampleItem
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.receiver.MyWidgetReceiver
import com.valnozo.settings.SettingsStore.getLanguage
import com.valnozo.settings.SettingsStore.setLanguage
import com.valnozo.util.AlarmUtils.setWidgetAlarm
import com.valnozo.util.Utils
import com.valnozo.util.Utils.rotateSpinner
import com.valnozo.util.Utils.setGraySpinner
import com.valnozo.util.Utils.setIconColor
import com.valnozo.widget.MyWidgetProvider
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.ItemAdapter.ItemViewHolder

class SelectLanguage internal constructor(itemView: View) :
    MyExpandedViewHolder(itemView) {
    private val mTitleTextView: TextView = itemView.findViewById(R.id.sample_layout_expanded_title)
    var langSpinnerParent: ViewGroup = itemView.findViewById(R.id.langSpinnerParent)
    private val langSpinner: Spinner = itemView.findViewById(R.id.langSpinner)
    val arrowImage: ImageView = itemView.findViewById(R.id.accordion_arrow_image_view)
    // The spinner reports a selection once right after binding; that one is not a user change.
    private var firstOpen = true

    override fun onBindItemView(itemHolder: ExpandableItemHolder<*>) {
        // Reset on every bind because a new listener is attached below and will again receive the
        // spinner's first selection.
        firstOpen = true
        val model: SampleItem = itemHolder.item as SampleItem
        mTitleTextView.text = model.title
        setIconColor(arrowImage.context, arrowImage)
        mTitleTextView.context.applicationContext.run {
            val langList = resources.getStringArray(R.array.languages)
            setGraySpinner(this, langList, langSpinner, langSpinnerParent)
            // The spinner positions are assumed to match Utils.getLanguages(); if the stored language
            // is not in that list, indexOf gives -1.
            langSpinner.setSelection(Utils.getLanguages().indexOf(getLanguage(this)))
            langSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    rotateSpinner(view)
                    // Saved before the firstOpen check, so the first callback writes the same
                    // language back. The position indexes Utils.getLanguages(), so the array
                    // resource and that list must have the same order and length.
                    setLanguage(this@run, Utils.getLanguages()[position])
                    if (!firstOpen) {
                        // The language is read back from the store rather than taken from the list
                        // entry, so the app gets exactly what setLanguage saved.
                        Utils.setLanguageForApp(
                            this@run,
                            getLanguage(this@run)
                        )
                        // Handler() uses the current thread's looper, and the action string goes
                        // out 200 ms later as an implicit broadcast to any receiver that listens
                        // for it.
                        Handler().postDelayed({
                            sendBroadcast(
                                Intent(
                                    "LanguageChanged"
                                )
                            )
                        }, 200)
                        val widgetIntent =
                            Intent(this@run, MyWidgetReceiver::class.java)
                        // The same request code, Constants.widgetCode, with FLAG_UPDATE_CURRENT
                        // returns one reused PendingIntent for this receiver intent on every
                        // change, not a new one each time.
                        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(
                            this@run,
                            Constants.widgetCode, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        setWidgetAlarm(this@run, 60000, pendingIntent)
                        val theWidget =
                            ComponentName(this@run, MyWidgetProvider::class.java)
                        val manager =
                            AppWidgetManager.getInstance(this@run)
                        // A fresh RemoteViews of prayer_widget is filled by buildUpdate and pushed
                        // to every instance of MyWidgetProvider, so the widget redraws now instead
                        // of waiting for the alarm.
                        val views = RemoteViews(packageName, R.layout.prayer_widget)
                        manager.updateAppWidget(theWidget, MyWidgetProvider.buildUpdate(this@run, views))
                    } else {
                        firstOpen = false
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }
        }
    }

    override fun getViewHolderFactory(): ItemViewHolder.Factory? {
        return null
    }

    override fun onRecycleItemView() {
    }

    class Factory(private val mItemViewLayoutId: Int) :
        ItemViewHolder.Factory {

        override fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }


        /**
         * The view type is used as the layout resource to inflate, while mItemViewLayoutId is only
         * reported through getItemViewLayoutId.
         */
        override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<*> {
            val inflater = LayoutInflater.from(parent.context)
            val itemView = inflater.inflate(viewType, parent, false)
            return SelectLanguage(itemView)
        }

        companion object {
            fun create(itemViewLayoutId: Int): Factory {
                return Factory(itemViewLayoutId)
            }
        }
    }
}
