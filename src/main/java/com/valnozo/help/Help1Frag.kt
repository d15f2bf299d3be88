/*
 * Shows the first help page. onCreateView inflates help1_frag and gives its main block the
 * home-block background from Utils. onActivityCreated then fills the text view from an HTML string
 * resource. It reaches that view through view!!, so it relies on onCreateView having already
 * returned a view.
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

import kotlinx.android.synthetic.main.help1_frag.view.*

class Help1Frag: androidx.fragment.app.Fragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.help1_frag, container, false)

        themeSettings(rootView)
        return rootView
    }

    private fun themeSettings(rootView: View) {

        rootView.mainBlock.background = Utils.getHomeBlockDrawable(activity as Context)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // FROM_HTML_MODE_COMPACT needs API 24 (N). Older devices use the one-argument fromHtml,
        // which is deprecated from N on.
        val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(resources.getString(R.string.help1Text), Html.FROM_HTML_MODE_COMPACT);
        } else {
            Html.fromHtml(resources.getString(R.string.help1Text));
        }

        view!!.text.text = text

        // justificationMode exists only from API 26 (O); older versions keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view!!.text.justificationMode = JUSTIFICATION_MODE_INTER_WORD
        }
    }

    companion object {

        /**
         * The bundle is empty, so this only differs from the bare constructor by leaving arguments
         * non-null.
         */
        fun newInstance(): Help1Frag {

            val fragment = Help1Frag()
            val bundle = Bundle()

            fragment.arguments = bundle

            return fragment
        }
    }
}
