/*
 * Turns a layout resource id, or a root view's tag, into this package's binding objects through
 * three static tables filled once when the class loads: resource id to a local index, tag to
 * resource id, and BR id to variable name. getDataBinder first checks that the id is one of its
 * layouts, then that the view's tag names that same layout, and only then builds the binding.
 * getLayoutId and convertBrIdToString are plain lookups in the other two tables.
 */
package com.prilano.radio.library;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prilano.radio.library.databinding.SidesetFragmentSettingsDetailsBindingImpl;
import com.prilano.radio.library.databinding.SidesetFragmentSwitchStgProdBindingImpl;
import com.prilano.radio.library.databinding.SidesetRecyclerItemSettingsModelBindingImpl;

import java.util.HashMap;

/**
 * Maps this package's three data-binding layouts to their binding classes. A layout's root view
 * carries the tag "layout/&lt;name&gt;_0"; a view of another layout gives null.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * The local indexes start at 1 because SparseIntArray.get returns 0 for an absent key, so 0 in
     * getDataBinder means the id is not one of these layouts.
     */
    private static final int LAYOUT_SIDESETFRAGMENTSETTINGSDETAILS = 1;
    private static final int LAYOUT_SIDESETFRAGMENTSWITCHSTGPROD = 2;
    private static final int LAYOUT_SIDESETRECYCLERITEMSETTINGSMODEL = 3;

    /**
     * Each table is sized for its three entries, written only in the static block and only read
     * afterwards.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);
    private static final HashMap<String, Integer> TAG_TO_LAYOUT = new HashMap<>();
    /**
     * Keyed by the BR ids 0 to 2; convertBrIdToString(1) gives "detailModel", and any other id
     * gives null.
     */
    private static final SparseArray<String> BR_KEYS = new SparseArray<>(3);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.sideset_fragment_settings_details, LAYOUT_SIDESETFRAGMENTSETTINGSDETAILS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.sideset_fragment_switch_stg_prod, LAYOUT_SIDESETFRAGMENTSWITCHSTGPROD);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.sideset_recycler_item_settings_model, LAYOUT_SIDESETRECYCLERITEMSETTINGSMODEL);
        TAG_TO_LAYOUT.put("layout/sideset_fragment_settings_details_0", R.layout.sideset_fragment_settings_details);
        TAG_TO_LAYOUT.put("layout/sideset_fragment_switch_stg_prod_0", R.layout.sideset_fragment_switch_stg_prod);
        TAG_TO_LAYOUT.put("layout/sideset_recycler_item_settings_model_0", R.layout.sideset_recycler_item_settings_model);
        BR_KEYS.put(BR._all, "_all");
        BR_KEYS.put(BR.detailModel, "detailModel");
        BR_KEYS.put(BR.settngModel, "settngModel");
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For example, R.layout.sideset_fragment_switch_stg_prod gives 2 and reaches the second
        // case; an unknown id gives 0 and returns null without reading the view's tag.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // A known layout whose view carries no tag throws here instead of returning null.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_SIDESETFRAGMENTSETTINGSDETAILS:
                    // The tag must equal the expected string exactly, "_0" suffix included;
                    // another layout's tag, or any other object, throws IllegalArgumentException
                    // naming this layout and the tag received.
                    if ("layout/sideset_fragment_settings_details_0".equals(tag)) {
                        return new SidesetFragmentSettingsDetailsBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for sideset_fragment_settings_details is invalid. Received: " + tag);
                case LAYOUT_SIDESETFRAGMENTSWITCHSTGPROD:
                    if ("layout/sideset_fragment_switch_stg_prod_0".equals(tag)) {
                        return new SidesetFragmentSwitchStgProdBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for sideset_fragment_switch_stg_prod is invalid. Received: " + tag);
                case LAYOUT_SIDESETRECYCLERITEMSETTINGSMODEL:
                    if ("layout/sideset_recycler_item_settings_model_0".equals(tag)) {
                        return new SidesetRecyclerItemSettingsModelBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for sideset_recycler_item_settings_model is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // None of the layouts has a <merge> root, so there is never more than one root view.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag and a tag missing from TAG_TO_LAYOUT both give 0, while
        // "layout/sideset_recycler_item_settings_model_0" gives
        // R.layout.sideset_recycler_item_settings_model.
        if (tag == null) {
            return 0;
        }
        Integer layoutId = TAG_TO_LAYOUT.get(tag);
        return layoutId == null ? 0 : layoutId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return BR_KEYS.get(localId);
    }
}
