/*
 * Shows one tafsir page inside the TafsirHome pager: the ayah text on top and the tafsir
 * commentary below, both styled from SettingsStore. In onActivityCreated it reads its position
 * argument, takes the matching model from home.tafsirModels and renders it with loadData, or asks
 * home to reload when the list is empty. Each page registers itself in home.registeredFragments
 * under its position, and it removes itself in onDestroyView only while it is still the registered
 * instance. The navigation buttons only forward to TafsirHome, and refreshContent lets callers
 * re-render a page that is already shown.
 */
package com.valnozo.tafsir.fragment

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.valnozo.Quran.model.AyahModel
import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.tafsir.TafsirHome
import com.valnozo.tafsir.model.TafsirPageModel
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

class TafsirFrag : Fragment() {
    /**
     * Stays null until home has models; loadData and getAyahText dereference it with !!, so they
     * must run only after it is set.
     */
    var pageModel: TafsirPageModel? = null
    /**
     * Zero-based index into home.tafsirModels, taken from the "position" argument.
     */
    var position: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.tafsir_frag, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // requireArguments throws if the fragment was created without an arguments bundle.
        position = requireArguments().getInt("position")
        // Runs before loadData and relies on requireView, which works here because
        // onActivityCreated follows onCreateView.
        themeSettings()

        val home: TafsirHome = requireActivity() as TafsirHome
        // With an empty model list nothing is indexed and pageModel stays null, so refreshContent
        // does nothing for this page until pageModel is set.
        if (home.tafsirModels.size > 0) {
            pageModel = home.tafsirModels[position]
            loadData()
        } else home.reloadData()
        // Registration happens whether or not data was loaded.
        home.registeredFragments.put(position, this)
    }

    private fun themeSettings() {
        var icon: ImageView = requireView().findViewById<ImageView>(R.id.moveToFirst)
        Utils.setIconColor(requireActivity(), icon)

        icon = requireView().findViewById<ImageView>(R.id.previous)
        Utils.setIconColor(requireActivity(), icon)

        icon = requireView().findViewById<ImageView>(R.id.next)
        Utils.setIconColor(requireActivity(), icon)

        icon = requireView().findViewById<ImageView>(R.id.moveToLast)
        Utils.setIconColor(requireActivity(), icon)

        icon = requireView().findViewById<ImageView>(R.id.pages)
        Utils.setIconColor(requireActivity(), icon)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // When the fragment is already detached, requireActivity would throw, so the lookup is
        // skipped.
        if (activity != null) {
            val home = requireActivity() as TafsirHome
            // Only this page's own entry is removed, so no destroyed page stays registered.
            if (home.registeredFragments.get(position) === this) {
                home.registeredFragments.remove(position)
            }
        }
    }

    private fun loadData() {
        val home: TafsirHome = requireActivity() as TafsirHome

        //pageNo
        var pageNo: TextView = requireView().findViewById<TextView>(R.id.pageNo)
        // Shows a one-based page count, e.g. position 4 of 20 models gives "5/20", passed through
        // Utils.getLocaleString.
        pageNo.text = Utils.getLocaleString(home, (position + 1).toString() + "/" +
                home.tafsirModels.size)

        // Ayah
        var ayah: CharSequence
        // The flags overload of Html.fromHtml exists only from API 24; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ayah = Html.fromHtml(getAyahText(), Html.FROM_HTML_MODE_COMPACT)
        } else {
            ayah = Html.fromHtml(getAyahText())
        }

        // Stripping the diacritics turns the styled text into a plain string, so any HTML styling
        // is lost; with Quran version "0" the ayah keeps its marks whatever the setting.
        if (!SettingsStore.getTafsirFontDiacritics(home) &&
            SettingsStore.getTafsirQuranVersion(home) != "0") {
            ayah = Utils.getArabicWithoutDiacritics(ayah.toString())
        }
        LogUtil.loge("ayah: $ayah")

        var tv: TextView = requireView().findViewById<TextView>(R.id.ayah)
        tv.text = ayah

        //Tafsir
        var content: CharSequence
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            content = Html.fromHtml(pageModel!!.content, Html.FROM_HTML_MODE_COMPACT)
        } else {
            content = Html.fromHtml(pageModel!!.content)
        }

        // Unlike the ayah, the tafsir text is stripped whenever diacritics are off, whatever the
        // Quran version.
        if (!SettingsStore.getTafsirFontDiacritics(home)) {
            content = Utils.getArabicWithoutDiacritics(content.toString())
        }
        tv = requireView().findViewById<TextView>(R.id.tafsir)
        tv.text = content

        // font and size
        tv = requireView().findViewById<TextView>(R.id.ayah)
        tv.textSize = SettingsStore.getTafsirFontSize(home).toFloat()

        tv = requireView().findViewById<TextView>(R.id.tafsir)
        tv.textSize = SettingsStore.getTafsirFontSize(home).toFloat()

        // font style
        val font = Utils.getFontStyleTafsir(home, SettingsStore.getTafsirFontName(home))
        // Versions "2", "3" and "4" give the ayah a bundled asset font; any other version uses the
        // user's tafsir font, which the tafsir text always uses.
        if (SettingsStore.getTafsirQuranVersion(home) == "2") {
            tv = requireView().findViewById<TextView>(R.id.ayah)
            tv.typeface = Utils.getFontStyleByName(home,"fonts/Hafs.ttf")
        } else if (SettingsStore.getTafsirQuranVersion(home) == "3") {
            tv = requireView().findViewById<TextView>(R.id.ayah)
            tv.typeface = Utils.getFontStyleByName(home,"fonts/Nastaleeq.ttf")
        } else if (SettingsStore.getTafsirQuranVersion(home) == "4") {
            tv = requireView().findViewById<TextView>(R.id.ayah)
            tv.typeface = Utils.getFontStyleByName(home,"fonts/Shouba.ttf")
        } else {
            tv = requireView().findViewById<TextView>(R.id.ayah)
            tv.typeface = font
        }
        tv = requireView().findViewById<TextView>(R.id.tafsir)
        tv.typeface = font

        // line spacing
        val lineSpaceListProgress = SettingsStore.getTafsirLineSpacing(home)
        // Example: progress 10 gives 10/20 + 0.5 = 1.0, so both views get 0.8 extra pixels and a
        // 0.8 multiplier.
        val spacing: Float = getLineSpacing(lineSpaceListProgress.toFloat())

        requireView().findViewById<TextView>(R.id.ayah).setLineSpacing(
            spacing * 0.8f,
            spacing * 0.8f)
        requireView().findViewById<TextView>(R.id.tafsir).setLineSpacing(
            spacing * 0.8f,
            spacing * 0.8f)

        // font bold
        if (SettingsStore.getTafsirFontBold(home)) {
            requireView().findViewById<TextView>(R.id.ayah).setTypeface(
                requireView().findViewById<TextView>(R.id.ayah).getTypeface(),
                Typeface.BOLD
            )

            requireView().findViewById<TextView>(R.id.tafsir).setTypeface(
                requireView().findViewById<TextView>(R.id.tafsir).getTypeface(),
                Typeface.BOLD
            )
        } else {
            requireView().findViewById<TextView>(R.id.ayah).setTypeface(
                requireView().findViewById<TextView>(R.id.ayah).getTypeface(),
                Typeface.NORMAL
            )

            requireView().findViewById<TextView>(R.id.tafsir).setTypeface(
                requireView().findViewById<TextView>(R.id.tafsir).getTypeface(),
                Typeface.NORMAL
            )
        }

        // justify
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireView().findViewById<TextView>(R.id.ayah).justificationMode =
                Layout.JUSTIFICATION_MODE_INTER_WORD
            requireView().findViewById<TextView>(R.id.tafsir).justificationMode =
                Layout.JUSTIFICATION_MODE_INTER_WORD
        }

        // buttons
        requireView().findViewById<ImageView>(R.id.moveToFirst)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Utils.clickEffect(requireView().findViewById<ImageView>(R.id.moveToFirst))
                    home.moveToFirst()
                }
            })

        requireView().findViewById<ImageView>(R.id.previous)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Utils.clickEffect(requireView().findViewById<ImageView>(R.id.previous))
                    home.moveToPrevious()
                }
            })

        requireView().findViewById<ImageView>(R.id.next)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Utils.clickEffect(requireView().findViewById<ImageView>(R.id.next))
                    home.moveToNext()
                }
            })

        requireView().findViewById<ImageView>(R.id.moveToLast)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Utils.clickEffect(requireView().findViewById<ImageView>(R.id.moveToLast))
                    home.moveToLast()
                }
            })

        requireView().findViewById<ImageView>(R.id.pages)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Utils.clickEffect(requireView().findViewById<ImageView>(R.id.pages))
                    home.openPages()
                }
            })
    }

    private fun getAyahText(): String {
        val home: TafsirHome = requireActivity() as TafsirHome
        val version: String = SettingsStore.getTafsirQuranVersion(home)
        // The version setting is parsed as a number and used as an index into
        // Constants.quranTypesTafsir, so a non-numeric or out-of-range value throws.
        val quranType: String = Constants.quranTypesTafsir[version.toInt()]
        var diacritics: Boolean = SettingsStore.getQuranFontDiacritics(home)
        if (quranType === "Tajweed") {
            diacritics = true
        }
        // The ayah is looked up by the page's surahId and ayahId; when no row is found the method
        // returns an empty string.
        val model: AyahModel? = home.quranDbHandler!!.getSurahAyah(
            quranType,
            diacritics,
            pageModel!!.surahId.toInt(),
            pageModel!!.ayahId.toInt())
        if (model != null) {
            val ayahText = StringBuilder()
            ayahText.append(model.quran)

            // The reversed copy puts the last digit first, e.g. ayah 12 yields its digits as 2
            // then 1; it is built from the Arabic-digit string before any English replacement.
            var ayahNo: String = String.format("%d", model.ayahNo)
            ayahNo = Utils.getArabicString(ayahNo)
            val reversedAyahNo: StringBuffer = StringBuffer(ayahNo)
            reversedAyahNo.reverse()

            if (!SettingsStore.getTafsirArabicNumbers(home)) {
                ayahNo = Utils.getEnglishString(model.ayahNo.toString())
            }
            // Only versions 2 to 4 with Arabic numbers on append the reversed number without the
            // 0xFD3F and 0xFD3E characters around it; every other case wraps the number in them.
            if (version == "2" || version == "3" || version == "4") {
                if (!SettingsStore.getTafsirArabicNumbers(home)) {
                    ayahText.append(" " + String(Character.toChars(0xFD3F)) + ayahNo
                            + String(Character.toChars(0xFD3E)) +
                            " ")
                } else {
                    ayahText.append(" " + reversedAyahNo + " ")
                }
            } else {
                if (!SettingsStore.getTafsirArabicNumbers(home)) {
                    ayahText.append(" " + String(Character.toChars(0xFD3F)) + ayahNo
                            + String(Character.toChars(0xFD3E)) +
                            " ")
                } else {
                    ayahText.append(" "  + String(Character.toChars(0xFD3F))
                            + reversedAyahNo + String(Character.toChars(0xFD3E)) +
                            " ")
                }
            }
            return ayahText.toString()
        }
        return ""
    }

    /**
     * Returns without work when there is no page model, no activity or no inflated view, so a call
     * from home at any point in the lifecycle does not reach requireView.
     */
    fun refreshContent() {
        if (pageModel != null) {
            if (activity == null) return
            if (view?.findViewById<TextView>(R.id.pageNo) == null) return
            loadData()
        }
    }

    private fun getLineSpacing(lineSpaceListProgress: Float): Float {
        // Maps the stored progress linearly: 0 gives 0.5, 20 gives 1.5.
        return lineSpaceListProgress / 20.0f + 0.5f
    }
}
