/*
 * Shows one Sideset_ModelDetail through data binding. newInstance stores the model as a
 * Serializable under the "model" key. onCreateView reads it back, binds it to the inflated layout
 * and then sets its text to its description.
 */
package com.prilano.radio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.prilano.radio.library.databinding.SidesetFragmentSettingsDetailsBinding

class Sideset_DetailsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val detailBinding: SidesetFragmentSettingsDetailsBinding =
            SidesetFragmentSettingsDetailsBinding.inflate(inflater, container, false)
        var view: View = detailBinding.getRoot()
        // The fragment must be made through newInstance or given the same argument; without it the
        // !! throws, and a value of another type fails the cast.
        val detModel: Sideset_ModelDetail =
            getArguments()!!.getSerializable(SETMODEL) as Sideset_ModelDetail
        detailBinding.setDetailModel(detModel)
        detModel.name
        detModel.text
        detModel.description
        detModel.text = detModel.description
        return view
    }

    companion object {
        private val SETMODEL: String = "model"
        fun newInstance(
            detModel: Sideset_ModelDetail,
            parent: MoreFragment?
        ): Sideset_DetailsFragment {
            val frag: Sideset_DetailsFragment = Sideset_DetailsFragment()
            val bundle: Bundle = Bundle()
            bundle.putSerializable(SETMODEL, detModel)
            frag.setArguments(bundle)
            return frag
        }
    }
}
