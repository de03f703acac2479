/*
 * Shows a one-column list of nine label and value rows describing the app build and its runtime
 * state, read mostly from fragment arguments and one activity preference. onCreateView fills the
 * parallel arrays rownames and rowdesc, which the inner adapter reads by position. Both arrays
 * must stay the same length, because getItemCount uses rownames.size and rowdesc is sized from it.
 * Each bind starts a Glide bitmap load of logo_image_url into that row's image, then binds the
 * label and value model. Tapping row 3 or 4 opens a detail fragment in a container chosen by the
 * "invoke_source" argument.
 */
package com.prilano.radio.library.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.prilano.radio.library.ApplicationActivity
import com.prilano.radio.library.R
import com.prilano.radio.library.databinding.SidesetRecyclerItemSettingsModelBinding
import com.urbanairship.UAirship

class Sideset_ListFragment : Fragment() {
	private var applicationActivity : ApplicationActivity? = null
	private val NAME =
		Sideset_ListFragment::class.java.name

	// Settings screen arguments
	private lateinit var rownames: Array<String>
	/**
	 * Values parallel to rownames: index i holds the text shown beside label i.
	 */
	private lateinit var rowdesc: Array<String>
	private lateinit var logo_image_url: String
	private lateinit var staging_or_production_var: String
	private lateinit var adswizz_enabled_flag: String
	private lateinit var uairship_channelid: String
	private lateinit var appname: String
	private lateinit var version_name_code: String
	private lateinit var bundleid: String
	private lateinit var url_nondecorated: String
	private lateinit var url_decorated: String
	private var parent: MoreFragment? = null

	override fun onAttach(context: Context) {
		super.onAttach(context)

	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?, savedInstanceState: Bundle?
	): View {
		UAirship.getApplicationContext().resources

		// Settings Screen Labels
		rownames = arrayOf(
			"AppName: ",
			"AppVersion: ",
			"Bundle Id: ",
			"Switch Staging/Production",
			"AdswizzState: ",
			"AudioURL: ",
			"AudioURL_AdswizzDecorated: ",
			"UrbanAirship_ChannelID: ",
			"Misc: ",
		)

		// Settings Screen Data Strings
		logo_image_url = arguments?.getString("logo_image_url").toString()
		// Row 3 shows the stored server choice; a missing preference counts as production.
		staging_or_production_var = if (activity?.getPreferences(Context.MODE_PRIVATE)?.getBoolean("StagingEnvironment_Enabled", false) == true) "staging" else "production"
		// A missing argument, or a missing Bundle, gives the text "null" rather than an empty
		// string, because toString() is called on the nullable result.
		adswizz_enabled_flag = arguments?.getString("adswizz_enabled_flag").toString()
		uairship_channelid = arguments?.getString("uairship_channelid").toString()
		appname = arguments?.getString("appname").toString()
		version_name_code = arguments?.getString("version_name_code").toString()
		bundleid = arguments?.getString("bundleid").toString()
		url_nondecorated = arguments?.getString("url_nondecorated").toString()
		url_decorated = arguments?.getString("url_decorated").toString()

		// Sizing from rownames keeps indices 0 to 8 aligned with the labels; the last slot gets a
		// fixed placeholder.
		rowdesc = Array(rownames.size){""}
		rowdesc[0] = appname
		rowdesc[1] = version_name_code
		rowdesc[2] = bundleid
		rowdesc[3] = staging_or_production_var
		rowdesc[4] = adswizz_enabled_flag
		rowdesc[5] = url_nondecorated
		rowdesc[6] = url_decorated
		rowdesc[7] = uairship_channelid
		rowdesc[8] = "misc/tba"

		// The host must be an ApplicationActivity; any other host makes this cast throw.
		applicationActivity = activity as ApplicationActivity
		val rootView = inflater.inflate(R.layout.sideset_fragment_settings_list, container, false)
		val context = activity as Context
		val recyclerView: RecyclerView = rootView.findViewById(R.id.recycler_view)
		// A span count of 1 lays the rows out as a single column.
		recyclerView.layoutManager = GridLayoutManager(context, 1)
		recyclerView.adapter = SettingsListAdapter(context)
		return rootView
	}

	/**
	 * Being inner, the adapter reads the fragment's arrays and arguments directly, so onCreateView
	 * must fill them before the first bind.
	 */
	inner class SettingsListAdapter(context: Context) : RecyclerView.Adapter<ViewHolder>() {
		private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

		override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
			val recyclerItemSettingListBinding = SidesetRecyclerItemSettingsModelBinding.inflate(
				layoutInflater,
				viewGroup, false
			)
			return ViewHolder(recyclerItemSettingListBinding.root, recyclerItemSettingListBinding)
		}

		override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {


			// The single logoTarget field is replaced on every bind, but each new target captures
			// its own viewHolder, so a finished load still writes into the row that started it.
			logoTarget = object : SimpleTarget<Bitmap>() {
			override fun onResourceReady(
					resource: Bitmap?,
					glideAnimation: GlideAnimation<in Bitmap>?
				) {
					// A null bitmap falls back to the platform email icon, decoded from resources.
					if (resource == null) {
					var settingsImage: Bitmap =
						BitmapFactory.decodeResource(resources, android.R.drawable.ic_dialog_email)


					viewHolder.itemView.findViewById<ImageView>(R.id.settings_image)
						.setImageBitmap(settingsImage)
					} else {

						viewHolder.itemView.findViewById<ImageView>(R.id.settings_image)
						.setImageBitmap(resource)
					}

					Log.d("simpletarget", "simpletarget bitmap succeed!")
				}
			// Beyond the base call, this adds only a log line; it sets no bitmap itself.
			override fun onLoadFailed(
					e: java.lang.Exception?,
					errorDrawable: Drawable?
				) {
				super.onLoadFailed(e, errorDrawable)
					Log.d("simpletarget", "simpletarget bitmap failed!")
				}
			}

			// Using the application context ties the load to the app rather than to this
			// fragment's lifecycle. Every row requests the same URL.
			Glide.with(UAirship.getApplicationContext())
				.load(logo_image_url)
				.asBitmap()
				.into(logoTarget)


			// Render and respond to the data from the list of fields that are specified in the rownames string array
			viewHolder.setData(Sideset_ModelList((rownames)[position],rowdesc[position]))
			// Only rows 3 and 4 are given click listeners here; the others have none.
			when (position) {

				3 -> {
					// switch staging / production
					val prefs = getActivity()?.getPreferences(Context.MODE_PRIVATE) ?: return
					// This is read again at bind time and in upper case, while the row text uses
					// the lower-case value stored in onCreateView.
					val environment = if (prefs.getBoolean("StagingEnvironment_Enabled",
							false)) "STAGING" else "PRODUCTION"
					val detModel: Sideset_ModelSwitchStgProd = Sideset_ModelSwitchStgProd(
						"TargetServer",
						environment
					)
					viewHolder.itemView.setOnClickListener { selected_switchStgOrProd(detModel) }
				}

				4 -> {
					// adswizz state details
					val detModel = Sideset_ModelDetail((rownames)[position], adswizz_enabled_flag)
					viewHolder.itemView.setOnClickListener { selected_DetailsAdswizz(detModel) }
				}

				// A reused holder drops the listener it had for row 3 or 4.
				else -> viewHolder.itemView.setOnClickListener(null)
			}

		}

		override fun getItemCount(): Int {
			return rownames.size
		}

		fun selected_DetailsAdswizz(detModel: Sideset_ModelDetail) {
			val detFragment: Fragment = Sideset_DetailsFragment.newInstance(detModel, parent)
			val activity = applicationActivity
			val frManager = activity?.supportFragmentManager
			// With no "invoke_source" argument this becomes "null", which falls to the else
			// branch.
			val invokeSource = arguments?.getString("invoke_source").toString()
			// Only "LegalView" targets flo_legal_view; every other value, including
			// "ApplicationActivity", replaces contentContainer. addToBackStack lets Back return to
			// this list.
			when (invokeSource) {
				"ApplicationActivity" -> {
					frManager?.beginTransaction()
						?.replace(R.id.contentContainer, detFragment, "setDetails")
						?.addToBackStack(null)
						?.commit()

				}
				"LegalView" -> {
					frManager?.beginTransaction()
						?.replace(R.id.flo_legal_view, detFragment, "setDetails")
						?.addToBackStack(null)
						?.commit()

				}
				else -> {
					frManager?.beginTransaction()
						?.replace(R.id.contentContainer, detFragment, "setDetails")
						?.addToBackStack(null)
						?.commit()
				}
			}
		}


		/**
		 * Same container routing as selected_DetailsAdswizz, but it opens the staging/production
		 * switch screen.
		 */
		fun selected_switchStgOrProd(detModel: Sideset_ModelSwitchStgProd) {
			val detFragment: Fragment = Sideset_SwitchStgOrProdFragment.newInstance(detModel, parent)
			val activity = applicationActivity
			val frManager = activity?.supportFragmentManager
			val invokeSource = arguments?.getString("invoke_source").toString()
			when (invokeSource) {
				"ApplicationActivity" -> {
					frManager?.beginTransaction()
						?.replace(R.id.contentContainer, detFragment, "setDetails")
						?.addToBackStack(null)
						?.commit()

				}
				"LegalView" -> {
					frManager?.beginTransaction()
						?.replace(R.id.flo_legal_view, detFragment, "setDetails")
						?.addToBackStack(null)
						?.commit()

				}
				else -> {
					frManager?.beginTransaction()
						?.replace(R.id.contentContainer, detFragment, "setDetails")
						?.addToBackStack(null)
						?.commit()
				}
			}
		}
	}


	/**
	 * Keeps the generated binding so setData only has to assign the model; the layout's binding
	 * expressions render it.
	 */
	inner class ViewHolder(
		itemView: View,
		private val recyclerItemSettingListBinding: SidesetRecyclerItemSettingsModelBinding
	) : RecyclerView.ViewHolder(itemView) {
		fun setData(sidesetModel: Sideset_ModelList) {
			recyclerItemSettingListBinding.settngModel = sidesetModel
		}
	}

	/**
	 * The returned fragment has no arguments, so each argument-based row reads "null" unless a
	 * Bundle is set on it before onCreateView.
	 */
	companion object {
		@JvmStatic
		fun newInstance(): Sideset_ListFragment {
			return Sideset_ListFragment()
		}
	}

	/**
	 * First assigned in onBindViewHolder; reading it before any row is bound throws.
	 */
	private lateinit var logoTarget: SimpleTarget<Bitmap>

}
