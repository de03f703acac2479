/*
 * Lets the user choose between the staging and production server targets, and saves that choice
 * only after they confirm. onCreate loads the stored "StagingEnvironment_Enabled" flag.
 * onCreateView highlights the matching row and wires the row taps, which change only the in-memory
 * flag. The reset button opens a confirmation dialog whose Reset action writes the flag to the
 * activity's preferences and ends the process, so the new target takes effect on the next launch.
 * onCreate must run before onCreateView so that the first highlight reflects the saved value.
 */
package com.prilano.radio.library.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.prilano.radio.library.R
import com.prilano.radio.library.databinding.SidesetFragmentSwitchStgProdBinding

import kotlin.system.exitProcess

class Sideset_SwitchStgOrProdFragment : Fragment() {

    /**
     * In-memory copy of the stored preference; row taps change only this field, and nothing is
     * written until Reset runs performExit.
     */
    private var targetServerStaging_Flag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the hosting activity's private preferences; with no attached activity it returns
        // early, leaving the flag false so the production row is highlighted.
        val sharedPref = activity?.getPreferences(Context.MODE_PRIVATE) ?: return
        targetServerStaging_Flag = sharedPref.getBoolean("StagingEnvironment_Enabled", false)
    }

    companion object {
        private const val SETMODEL = "model"

        fun newInstance(detModel: Sideset_ModelSwitchStgProd, parent: MoreFragment?): Sideset_SwitchStgOrProdFragment {
            val bundle = Bundle()
            // The model is stored in the arguments Bundle under SETMODEL so that onCreateView can
            // read it back, including after the fragment is recreated.
            bundle.putSerializable(SETMODEL, detModel)
            val fragment = Sideset_SwitchStgOrProdFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SidesetFragmentSwitchStgProdBinding.inflate(inflater, container, false)
        val rootView: View = binding.getRoot()

        //find worked item
        val model = requireArguments().getSerializable(SETMODEL) as Sideset_ModelSwitchStgProd
        binding.detailModel = model
        val name: String = model.name
        val text: String = model.text
        val description: String = model.description
        // Overwrites text with description; the locals above were read first, so the local text
        // still holds the earlier value.
        model.text = (model.description)

        // The initial highlight follows the stored flag: true paints the staging row #20fc03 and
        // production #ffffff, and false does the reverse.
        if (targetServerStaging_Flag) {
            val llo_targetsrv_stg = rootView.findViewById<LinearLayout>(R.id.llo_targetsrv_stg)
            llo_targetsrv_stg.setBackgroundColor(Color.parseColor("#20fc03"))
            val llo_targetsrv_prod = rootView.findViewById<LinearLayout>(R.id.llo_targetsrv_prod)
            llo_targetsrv_prod.setBackgroundColor(Color.parseColor("#ffffff"))
        }
        else {
            val llo_targetsrv_stg = rootView.findViewById<LinearLayout>(R.id.llo_targetsrv_stg)
            llo_targetsrv_stg.setBackgroundColor(Color.parseColor("#ffffff"))
            val llo_targetsrv_prod = rootView.findViewById<LinearLayout>(R.id.llo_targetsrv_prod)
            llo_targetsrv_prod.setBackgroundColor(Color.parseColor("#20fc03"))
        }

        // Tapping a row repaints both rows and sets the flag; no preference is written here, so
        // leaving without Reset keeps the old setting.
        rootView.findViewById<TextView>(R.id.tv_TargetServer_Staging).setOnClickListener {
            val llo_targetsrv_stg = rootView.findViewById<LinearLayout>(R.id.llo_targetsrv_stg)
            llo_targetsrv_stg.setBackgroundColor(Color.parseColor("#20fc03"))
            val llo_targetsrv_prod = rootView.findViewById<LinearLayout>(R.id.llo_targetsrv_prod)
            llo_targetsrv_prod.setBackgroundColor(Color.parseColor("#ffffff"))

            targetServerStaging_Flag = true
        }
        // Mirrors the staging handler, with the colours swapped and the flag cleared.
        rootView.findViewById<TextView>(R.id.tv_TargetServer_Prod).setOnClickListener {
            val llo_targetsrv_stg = rootView.findViewById<LinearLayout>(R.id.llo_targetsrv_stg)
            llo_targetsrv_stg.setBackgroundColor(Color.parseColor("#ffffff"))
            val llo_targetsrv_prod = rootView.findViewById<LinearLayout>(R.id.llo_targetsrv_prod)
            llo_targetsrv_prod.setBackgroundColor(Color.parseColor("#20fc03"))

            targetServerStaging_Flag = false
        }

        rootView.findViewById<Button>(R.id.bt_reset_now).setOnClickListener {
            // Passes the flag's value at the time of the tap, so a later row tap before Reset does
            // not change this dialog's choice.
            sharepreference_set(targetServerStaging_Flag)
        }
        return rootView
    }

    fun performExit(status: Boolean)
    {
        // If no activity is attached, it returns without saving or exiting.
        val sharedPref = activity?.getPreferences(Context.MODE_PRIVATE) ?: return

        with (sharedPref.edit()) {
            putBoolean("StagingEnvironment_Enabled", status)
            // commit writes synchronously, so the value reaches storage before exitProcess(0) ends
            // the process; an asynchronous apply could still be pending when the process is
            // killed.
            commit()
        }
        exitProcess(0)
    }

    fun sharepreference_set(status: Boolean)
    {
        // Wraps the activity in the AlertDialog_AppCompat style so the builder inflates the dialog
        // with that theme.
        val themeResId = R.style.AlertDialog_AppCompat
        val wrapper = ContextThemeWrapper(getActivity(), themeResId)
        val builder = AlertDialog.Builder(wrapper)

        builder.setMessage("Exit & Reset? You must restart the app after it exits to use the new settings")
        // Only Reset calls performExit with the captured status; Cancel just dismisses, leaving
        // the preference unchanged.
        builder.setPositiveButton("Reset")
        { dialog, which ->
            performExit(status)
        }
        builder.setNegativeButton("Cancel")
        { dialog, which ->
        }
        val alert: AlertDialog = builder.create()
        // The dialog's buttons exist only once it is shown, so the styling runs in the show
        // listener rather than right after create().
        alert.setOnShowListener(DialogInterface.OnShowListener {
            val buttonPositive: Button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            buttonPositive.setBackgroundColor(Color.parseColor("#20fc03"))

            val buttonNegative: Button = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            buttonNegative.setBackgroundColor(Color.parseColor("#20fc03"))

            // Both buttons share one LayoutParams instance with 20-pixel margins on every side.
            val buttonLayoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            buttonLayoutParams.setMargins(20, 20, 20, 20)
            buttonPositive.layoutParams = buttonLayoutParams
            buttonNegative.layoutParams = buttonLayoutParams

        })
        // Showing the dialog fires the listener above, which colours and spaces the buttons.
        alert.show()
    }
}
