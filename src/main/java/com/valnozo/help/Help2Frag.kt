/*
 * Shows the second help page by inflating help2_frag and painting its main block with the shared
 * home-block drawable. Once the activity exists, it renders the help2Text HTML resource into the
 * text view. onActivityCreated reaches that view through view!!, so it depends on onCreateView
 * having returned one.
 */
package com.valnozo.help

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valnozo.R
import com.valnozo.util.Utils

import kotlinx.android.synthetic.main.help2_frag.view.*

class Help2Frag: androidx.fragment.app.Fragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.help2_frag, container, false)

        themeSettings(rootView)
        return rootView
    }

    private fun themeSettings(rootView: View) {

        // activity is cast to Context; this runs from onCreateView, while the fragment is
        // attached.
        rootView.mainBlock.background = Utils.getHomeBlockDrawable(activity as Context)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The compact HTML mode exists only from API 24 (N); earlier versions take the legacy
        // single-argument call.
        val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(resources.getString(R.string.help2Text), Html.FROM_HTML_MODE_COMPACT);
        } else {
            Html.fromHtml(resources.getString(R.string.help2Text));
        }

        view!!.text.text = text

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Inter-word justification is available only from API 26 (O); below that, the text
            // stays unjustified.
            view!!.text.justificationMode = JUSTIFICATION_MODE_INTER_WORD
        }
    }

    companion object {

        fun newInstance(): Help1Frag {

            val fragment = Help1Frag()
            val bundle = Bundle()

            fragment.arguments = bundle

            return fragment
        }
    }
}
