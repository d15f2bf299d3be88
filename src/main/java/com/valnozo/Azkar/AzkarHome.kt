/*
 * Shows the azkar categories as a grid and lets the user change the grid's size. onCreate sets the
 * content layout, tints the toolbar and size controls, then calls loadData. loadData reads the
 * categories from the database, binds them to the GridView and wires every click handler. The
 * plus, minus and reset handlers each write a new home font size to SettingsStore, refresh the
 * adapter, then read that stored value back to set the column width, so the stored size and the
 * grid width stay in step. Tapping a cell opens AzkarDetail for that category.
 */
package com.valnozo.Azkar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import com.valnozo.Azkar.adapter.AzkarHomeAdapter
import com.valnozo.Azkar.database.AzkarDbHelper
import com.valnozo.R
import com.valnozo.base.BaseActivity
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils

class AzkarHome : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContentLayout(R.layout.activity_azkar_home)

        themeSettings()


        // Runs after themeSettings, which only tints the views that loadData later wires with
        // click listeners.
        loadData()
    }

    /**
     * Tints five icons and gives the three size-control layouts a tinted circle background. It
     * must run after replaceContentLayout, because each findViewById result is cast without a null
     * check.
     */
    private fun themeSettings() {
        val context = this

        // images
        Utils.setTintColor(context, findViewById<View>(R.id.menu) as ImageView)
        Utils.setTintColor(context, findViewById<View>(R.id.back) as ImageView)
        Utils.setTintColor(context, findViewById<View>(R.id.resetImg) as ImageView)
        Utils.setTintColor(context, findViewById<View>(R.id.minusImg) as ImageView)
        Utils.setTintColor(context, findViewById<View>(R.id.plusImg) as ImageView)

        // layouts
        findViewById<RelativeLayout>(R.id.reset).background =
            Utils.getTintCircle(context)
        findViewById<RelativeLayout>(R.id.minus).background =
            Utils.getTintCircle(context)
        findViewById<RelativeLayout>(R.id.plus).background =
            Utils.getTintCircle(context)
    }

    private fun loadData() {
        LogUtil.loge("loadData")
        val ctx = this
        // The helper is closed as soon as the list is read. The item-click listener later indexes
        // models, so it relies on the list staying in memory after close.
        val dbHelper = AzkarDbHelper(ctx)

        val models = dbHelper.getCategoryNamesAll(ctx)
        dbHelper.close()

        val adapter = AzkarHomeAdapter(ctx, models)
        findViewById<GridView>(R.id.grid).adapter = adapter
        // The stored font size also sets the grid column width: it is parsed with toFloat and
        // passed to Utils.convertDpToPixel, so the stored value must parse as a number.
        findViewById<GridView>(R.id.grid).columnWidth =
            Utils.convertDpToPixel(
                SettingsStore.getAzkarHomeFontSize(ctx).toFloat(),
                ctx
            )
                .toInt()
        findViewById<GridView>(R.id.grid)
            .setOnItemClickListener { parent, view, position, id ->
                val intent = Intent(applicationContext, AzkarDetail::class.java)
                // The same models list was passed to the adapter, so a grid position indexes the
                // matching category here.
                intent.putExtra(Constants.catIndex, position)
                intent.putExtra(Constants.catId, models[position].id)
                intent.putExtra(Constants.catName, models[position].name)
                startActivity(intent)
            }

        findViewById<ImageView>(R.id.menu).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.menu))
            // drawerToggle is inherited from BaseActivity.
            drawerToggle()
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            Utils.clickEffect(findViewById<ImageView>(R.id.back))
            finish()
        }

        findViewById<RelativeLayout>(R.id.plus).setOnClickListener {
            Utils.clickEffect(findViewById<RelativeLayout>(R.id.plus))
            // The stored size is parsed as an Int here, while the width code parses it as a Float.
            var fontSize = SettingsStore.getAzkarHomeFontSize(ctx).toInt()
            fontSize += 5
            // Steps by 5 with a ceiling of 500; for example 498 becomes 503 and is clamped to 500.
            if (fontSize > 500) fontSize = 500
            SettingsStore.setAzkarHomeFontSize(ctx, fontSize.toString())
            // Rebinds the visible cells after the stored size changes, before the width is
            // recomputed from the same value.
            adapter.notifyDataSetChanged()
            findViewById<GridView>(R.id.grid).columnWidth =
                Utils.convertDpToPixel(
                    SettingsStore.getAzkarHomeFontSize(ctx).toFloat(),
                    ctx
                )
                    .toInt()
        }
        findViewById<RelativeLayout>(R.id.minus).setOnClickListener {
            Utils.clickEffect(findViewById<RelativeLayout>(R.id.minus))
            var fontSize = SettingsStore.getAzkarHomeFontSize(ctx).toInt()
            fontSize -= 5
            // Steps down by 5 with a floor of 110; for example 112 becomes 107 and is clamped to
            // 110. Only these two buttons keep the 110 to 500 range.
            if (fontSize < 110) fontSize = 110
            SettingsStore.setAzkarHomeFontSize(ctx, fontSize.toString())
            adapter.notifyDataSetChanged()
            findViewById<GridView>(R.id.grid).columnWidth =
                Utils.convertDpToPixel(
                    SettingsStore.getAzkarHomeFontSize(ctx).toFloat(),
                    ctx
                )
                    .toInt()
        }
        findViewById<RelativeLayout>(R.id.reset).setOnClickListener {
            Utils.clickEffect(findViewById<RelativeLayout>(R.id.reset))
            // Writes defaultAzkarHomeFontSize as it is, without the clamping that plus and minus
            // apply.
            SettingsStore.setAzkarHomeFontSize(
                ctx,
                SettingsStore.defaultAzkarHomeFontSize
            )
            adapter.notifyDataSetChanged()
            findViewById<GridView>(R.id.grid).columnWidth =
                Utils.convertDpToPixel(
                    SettingsStore.getAzkarHomeFontSize(ctx).toFloat(),
                    ctx
                )
                    .toInt()
        }
    }
}
