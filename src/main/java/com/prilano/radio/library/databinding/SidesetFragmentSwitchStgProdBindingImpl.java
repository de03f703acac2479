/*
 * Copies a Sideset_ModelSwitchStgProd's name into tvTargetServer and its description into
 * tvStagingOrProdIndicator, driven by two dirty bits. The constructor finds thirteen views, clears
 * the tags on the three found by tag, and calls invalidateAll so the first executeBindings pass
 * writes both texts. setDetailModel sets bit 0x1 and requests a rebind. executeBindings takes and
 * zeroes the bits under the lock, then writes the views. This class writes only those two text
 * views; the button and the other views are exposed but left as inflated.
 */
package com.prilano.radio.library.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.prilano.radio.library.BR;
import com.prilano.radio.library.R;

public class SidesetFragmentSwitchStgProdBindingImpl extends SidesetFragmentSwitchStgProdBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Ten views are found by id into slots 3 to 12; slots 0 to 2 hold the views found by
        // binding tag.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.container, 3);
        sViewsWithIds.put(R.id.llo_target_srv_current, 4);
        sViewsWithIds.put(R.id.llo_targetsrv_stg, 5);
        sViewsWithIds.put(R.id.tv_TargetServer_Staging, 6);
        sViewsWithIds.put(R.id.description1b, 7);
        sViewsWithIds.put(R.id.llo_targetsrv_prod, 8);
        sViewsWithIds.put(R.id.tv_TargetServer_Prod, 9);
        sViewsWithIds.put(R.id.description1c, 10);
        sViewsWithIds.put(R.id.llo_targetsrv_reset, 11);
        sViewsWithIds.put(R.id.bt_reset_now, 12);
    }

    public SidesetFragmentSwitchStgProdBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 sizes the bindings array for slots 0 to 12.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private SidesetFragmentSwitchStgProdBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Base constructor order differs from slot order: btResetNow is slot 12 but the first view
        // argument, and scvDet is slot 0 but the ninth.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[12]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[10]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.ScrollView) bindings[0]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[6]
            );
        // Clears the lookup tags on the three views found by tag.
        this.scvDet.setTag(null);
        this.tvStagingOrProdIndicator.setTag(null);
        this.tvTargetServer.setTag(null);
        setRootTag(root);
        // Overwrites the all-ones initial flags with 0x2, leaving one full refresh pending.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment, not OR: bit 1 alone makes the next pass reread the model.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for ids other than BR.detailModel. A wrong-type value throws
     * ClassCastException at the cast, while null passes.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.detailModel == variableId) {
            setDetailModel((com.prilano.radio.library.ui.Sideset_ModelSwitchStgProd) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setDetailModel(@Nullable com.prilano.radio.library.ui.Sideset_ModelSwitchStgProd DetailModel) {
        this.mDetailModel = DetailModel;
        synchronized(this) {
            // ORing keeps any pending bit; for example 0x2 | 0x1 = 0x3 right after construction.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.detailModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change is handled.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and reset happen in one locked step, so a concurrent setDetailModel leaves its
        // bit for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String detailModelDescription = null;
        com.prilano.radio.library.ui.Sideset_ModelSwitchStgProd detailModel = mDetailModel;
        java.lang.String detailModelName = null;

        // Mask 0x3 matches either bit. A null model leaves both strings null, and they are still
        // written below.
        if ((dirtyFlags & 0x3L) != 0) {



                if (detailModel != null) {
                    // read detailModel.description
                    detailModelDescription = detailModel.getDescription();
                    // read detailModel.name
                    detailModelName = detailModel.getName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvStagingOrProdIndicator, detailModelDescription);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvTargetServer, detailModelName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): detailModel
        flag 1 (0x2L): null
    flag mapping end*/
}
