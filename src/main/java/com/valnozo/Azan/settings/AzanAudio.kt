/*
 * Binds an expanded accordion settings row for prayer audio: two switches, a before/after segment
 * pair and two sound labels, each read from and written to SettingsStore. The before/after buttons
 * set selected, which decides whether the alert label and the alert popup use the first or the
 * second stored alert audio. Tapping an item in either popup previews its sound through the one
 * static MediaPlayer in the companion object, and playRawSound releases any earlier player before
 * it makes a new one. Factory inflates the row and creates the holder.
 */
package com.valnozo.Azan.settings

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import com.valnozo.Azan.AzanVoices
import com.valnozo.Azan.accordion.MyExpandedViewHolder
import com.valnozo.Azan.accordion.SampleItem
import com.valnozo.R
import com.valnozo.settings.SettingsStore
import com.valnozo.tafsir.adapter.SearchListAdapter
import com.valnozo.tafsir.model.SearchListModel
import com.valnozo.util.AzanUtils
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import com.sysdata.widget.accordion.ExpandableItemHolder
import com.sysdata.widget.accordion.ItemAdapter

import java.io.IOException
import java.util.ArrayList

import kotlin.jvm.JvmStatic

/**
 * Views are looked up once in init and reused on every bind, so each bind has to reset every
 * view's state and listener.
 */
class AzanAudio(itemView: View) : MyExpandedViewHolder(itemView) {
    private val mTitleTextView: TextView
    val arrowImage: ImageView
    private val allowNotifications: SwitchCompat
    private val allowFlip: SwitchCompat
    private val before: Button
    private val after: Button
    private val azan: TextView
    private val alert: TextView

    // 0 = "before" alert is being edited, 1 = "after" alert
    var selected = 0

    init {
        mTitleTextView = itemView.findViewById(R.id.sample_layout_expanded_title)
        arrowImage = itemView.findViewById(R.id.accordion_arrow_image_view)
        allowNotifications = itemView.findViewById(R.id.allow_notifications)
        allowFlip = itemView.findViewById(R.id.allowFlip)
        before = itemView.findViewById(R.id.prayeroffset_before)
        after = itemView.findViewById(R.id.prayeroffset_after)

        azan = itemView.findViewById(R.id.azan_sounds)
        alert = itemView.findViewById(R.id.alert_sounds)
    }

    protected override fun getViewHolderFactory(): ItemAdapter.ItemViewHolder.Factory? {
        return null
    }

    /**
     * The item must be a SampleItem, or the cast throws ClassCastException. Each bind sets new
     * listeners on the same views, and these replace the ones from the previous bind.
     */
    protected override fun onBindItemView(itemHolder: ExpandableItemHolder<*>) {
        mTitleTextView.setText((itemHolder.item as SampleItem).title)

        Utils.setIconColor(arrowImage.getContext(), arrowImage)

        val context = mTitleTextView.getContext()

        azan.background = Utils.getEmptyButtonRound(context)
        alert.background = Utils.getEmptyButtonRound(context)

        allowNotifications.isChecked = SettingsStore.isAllowNotifications(context)
        allowNotifications.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            public override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // The switch style is set again on every toggle as well as once after binding, so
                // it follows the checked state.
                Utils.setSwitchStyle(context, allowNotifications)
                SettingsStore.setAllowNotifications(context, isChecked)
                // The flag is stored before setAlarms runs, so setAlarms reads the new value.
                AzanUtils.setAlarms(context)
            }
        })
        Utils.setSwitchStyle(context, allowNotifications)
        allowFlip.isChecked = SettingsStore.isStopAzanOnFlip(context)
        allowFlip.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            public override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                Utils.setSwitchStyle(context, allowFlip)
                SettingsStore.setStopAzanOnFlip(context, isChecked)
            }
        })
        Utils.setSwitchStyle(context, allowFlip)

        // The stored alert audio is a string parsed as an index into alert_sounds; for example "2"
        // shows the third entry. A non-numeric value throws NumberFormatException, and an index
        // outside the array throws. Binding shows the first (before) alert, which matches selected
        // being reset to 0.
        alert.text =
            context.resources.getStringArray(R.array.alert_sounds)[SettingsStore.getAlertAudio(context).toInt()]

        // The azan label opens the AzanVoices activity; showAzanPopup is not wired to it here.
        azan.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                val i = Intent(context, AzanVoices::class.java)
                context.startActivity(i)
            }
        })

        alert.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                // This local context shadows the bind's context but comes from the same title
                // view.
                val context = mTitleTextView.getContext()
                showAlertPopup(context)
            }
        })

        // Both buttons are reset to the empty style and then "before" is filled, and selected is
        // set back to 0 to match, also when the row is bound again after "after" was picked.
        selected = 0
        unselectAll()
        setSelectedStart()

        // Each segment button sets selected, restyles both buttons, then shows its own stored
        // alert: before uses getAlertAudio, after uses getAlertAudio2.
        before.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                selected = 0
                unselectAll()
                setSelectedStart()

                alert.text =
                    context.resources.getStringArray(R.array.alert_sounds)[SettingsStore.getAlertAudio(context).toInt()]
            }
        })
        after.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                selected = 1
                unselectAll()
                setSelectedEnd()

                alert.text =
                    context.resources.getStringArray(R.array.alert_sounds)[SettingsStore.getAlertAudio2(context).toInt()]
            }
        })
    }


    protected override fun onRecycleItemView() {
    }

    /**
     * In LTR, before is the left-shaped segment and after is the right-shaped one; in RTL the
     * shapes are swapped. setSelectedStart and setSelectedEnd must make the same choice, or a
     * filled button would get the wrong corners.
     */
    fun unselectAll() {
        val context = before.context

        if (!Utils.isRTL(context)) {
            before.background = Utils.getLeftButtonEmpty(context)
        } else {
            before.background = Utils.getRightButtonEmpty(context)
        }

        if (!Utils.isRTL(context)) {
            after.background = Utils.getRightButtonEmpty(context)
        } else {
            after.background = Utils.getLeftButtonEmpty(context)
        }


        Utils.setEmptyButtonTextColor(context, before)
        Utils.setEmptyButtonTextColor(context, after)
    }

    fun setSelectedStart() {
        val context = before.context


        if (!Utils.isRTL(context)) {
            before.background = Utils.getLeftButtonFill(context)
        } else {
            before.background = Utils.getRightButtonFill(context)
        }


        Utils.setFillButtonTextColor(context, before)
    }

    fun setSelectedEnd() {
        val context = after.context

        if (!Utils.isRTL(context)) {
            after.background = Utils.getRightButtonFill(context)
        } else {
            after.background = Utils.getLeftButtonFill(context)
        }

        Utils.setFillButtonTextColor(context, after)
    }

    /**
     * value starts at the stored azan index and follows each tapped row, so Done saves the row
     * that was previewed last.
     */
    fun showAzanPopup(context: Context) {
        val builder = AlertDialog.Builder(context)

        val title = context.resources.getString(R.string.select_azan)
        val options = context.resources.getStringArray(R.array.azan_sounds)

        builder.setTitle(title)

        var value = SettingsStore.getAzanAudio(context).toInt()

        // A null listener is passed, so the item click behaviour is set on the ListView after
        // show.
        builder.setSingleChoiceItems(options, value, null)

        // If value is -1, it is mapped to 0 before use, so options is never indexed with a
        // negative value.
        builder.setPositiveButton(
            context.resources.getString(R.string.done)
        ) { dialog, id ->
            if (value == -1) value = 0

            LogUtil.loge("selection: $value")
            azan.text = options[value]
            SettingsStore.setAzanAudio(context, value.toString())
            // Confirming stops the preview that is still playing.
            stopSound()
        }

        val dialog = builder.create()
        dialog.show()

        // dialog.listView is read after show(), once the dialog has built its list.
        val listView = dialog.listView
        listView.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                public override fun onItemClick(
                    parent: AdapterView<*>, view: View,
                    position: Int, id: Long
                ) {
                    // In single-choice mode the ListView marks the tapped row checked before this
                    // listener runs, so this check is true for the tapped row.
                    if (listView.isItemChecked(position)) {
                        value = position

                        val uri = Utils.getAzanSoundUri(context, position)
                        stopSound()
                        playRawSound(context, uri)
                    }
                }
            }
    }

    /**
     * Reuses the search list popup layout with its search field hidden. The list opens on the
     * stored alert for the segment in selected, taps preview sounds, and Done saves to that same
     * segment.
     */
    fun showAlertPopup(context: Context) {
        val popup: Dialog = Utils.showCustomPopup(context, R.layout.search_list_popup, false)

        if (popup.window != null) {
            // ADJUST_RESIZE makes the window resize when the soft keyboard opens.
            popup.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        val title = popup.findViewById<TextView>(R.id.title)

        title.text = context.resources.getString(R.string.select_alert)

        val input = popup.findViewById<EditText>(R.id.searchTxt)
        input.visibility = View.GONE

        val main = popup.findViewById<ViewGroup>(R.id.outerLL)

        main.background = Utils.getDialogBorder(context)

        val listView = popup.findViewById<ListView>(R.id.listView)
        val cancel = popup.findViewById<TextView>(R.id.cancel)
        val confirm = popup.findViewById<TextView>(R.id.done)

        val options = context.resources.getStringArray(R.array.alert_sounds)

        // value is read from the first or second alert slot, depending on which segment is active.
        var value: Int
        if (selected == 0) value = SettingsStore.getAlertAudio(context).toInt()
        else value = SettingsStore.getAlertAudio2(context).toInt()


        val list = ArrayList<SearchListModel>()
        for (i in options.indices) {
            // This local selected shadows the field inside the loop and is true only for the
            // stored index; for example, value 1 with three options gives false, true, false.
            val selected = i == value
            val item = options[i]
            // Each row's id is its index as a string.
            list.add(SearchListModel(i.toString(), item, selected))
        }

        val adapter = SearchListAdapter(context, list)
        listView.adapter = adapter
        // setSelection scrolls the list to the stored row.
        listView.setSelection(value)

        adapter.setItemClickListener(object : SearchListAdapter.ItemClick {
            public override fun onItemClick(position: Int) {
                LogUtil.loge("pos: " + position)
                // Every tap updates value, so Done saves the last row that was previewed.
                value = position

                val uri = Utils.getAlertSoundUri(context, position)
                stopSound()
                playRawSound(context, uri)
            }
        })

        cancel.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                Utils.clickEffect(cancel)
                popup.dismiss()
                stopSound()
            }
        })

        confirm.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                Utils.clickEffect(confirm)

                popup.dismiss()
                // Nothing is saved when the adapter reports no selected model; otherwise a -1
                // value becomes 0 before indexing.
                if (adapter.selected != null) {
                    if (value == -1) value = 0
                    LogUtil.loge("selection: " + value)
                    // The label is updated at once, without waiting for the next bind.
                    alert.text = options[value]

                    // This reads the field selected when Done is tapped, so the value is written
                    // to the same slot it was read from.
                    if (selected == 0) SettingsStore.setAlertAudio(
                        context,
                        value.toString()
                    )
                    else SettingsStore.setAlertAudio2(context, value.toString())

                    stopSound()
                } else {
                    LogUtil.loge("model null")
                }
            }
        })
    }

    /**
     * createViewHolder inflates the layout given by viewType; mItemViewLayoutId is only returned
     * from getItemViewLayoutId.
     */
    class Factory(private val mItemViewLayoutId: Int) : ItemAdapter.ItemViewHolder.Factory {
        public override fun createViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.ItemViewHolder<*> {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false)
            return AzanAudio(itemView)
        }

        public override fun getItemViewLayoutId(): Int {
            return mItemViewLayoutId
        }

        companion object {
            fun create(itemViewLayoutId: Int): Factory {
                return Factory(itemViewLayoutId)
            }
        }
    }

    /**
     * mp is static, so all rows and popups share one player, and a preview from one popup is
     * stopped by any other call to stopSound.
     */
    companion object {
        @JvmStatic
        var mp: MediaPlayer? = null

        @JvmStatic
        fun playRawSound(context: Context, uri: Uri?) {
            // Any previous player is stopped and released first so only one sound plays at a time,
            // also one still preparing.
            stopSound()
            // The new player is stored before the uri check, so a later stopSound can release it.
            mp = MediaPlayer()
            // A null uri still leaves a fresh, unprepared player in mp; the next stopSound
            // releases it.
            if (uri == null) return
            try {
                mp!!.setDataSource(context, uri)
            } catch (e: IOException) {
                // If setDataSource fails, mp keeps the new player unprepared, and the next
                // stopSound releases it.
                e.printStackTrace()
                return
            }
            mp!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            try {
                // prepareAsync returns at once; playback starts only when the prepared callback
                // fires, and a stopSound before then releases the player, so it never starts.
                mp!!.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp -> mp.start() })
                mp!!.prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun stopSound() {
            // With no player there is nothing to release; the call only logs.
            if (mp == null) {
                Log.e("tag", "mp null")
                return
            }
            try {
                // A player that is prepared but paused, finished or still preparing is not
                // stopped, but it is released and cleared too.
                if (mp!!.isPlaying) {
                    Log.e("tag", "stop")
                    mp!!.stop()
                }
                mp!!.release()
                mp = null
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("tag", "error stop: " + e.message)
            }
        }
    }
}
