/*
 * Copies the name and description of a Sideset_ModelDetail into name1a and description1a, using
 * two dirty bits to decide when. The constructor locates the views, clears the tags on the three
 * found by tag, and calls invalidateAll so the first executeBindings pass writes the text.
 * setDetailModel sets a bit and requests a rebind. executeBindings swaps the bits to zero under
 * the object's lock and then updates the views outside it. Nothing inside the model is observed,
 * so edits to its fields show only after another setDetailModel or invalidateAll.
 */
package com.prilano.radio.library.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.prilano.radio.library.BR;
import com.prilano.radio.library.R;

public class SidesetFragmentSettingsDetailsBindingImpl extends SidesetFragmentSettingsDetailsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slots for the eight views found by id; slots 0 to 2 are left to the views found through
        // their binding tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.container, 3);
        sViewsWithIds.put(R.id.llo_det1a, 4);
        sViewsWithIds.put(R.id.llo_det1b, 5);
        sViewsWithIds.put(R.id.name1b, 6);
        sViewsWithIds.put(R.id.description1b, 7);
        sViewsWithIds.put(R.id.llo_det1c, 8);
        sViewsWithIds.put(R.id.name1c, 9);
        sViewsWithIds.put(R.id.description1c, 10);
    }

    public SidesetFragmentSettingsDetailsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 sizes the bindings array for slots 0 to 10.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private SidesetFragmentSettingsDetailsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order follows the base constructor, not slot order: scvDet is slot 0 but the
        // last view argument.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[10]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[9]
            , (android.widget.ScrollView) bindings[0]
            );
        // Clears the tags left on the three tag-located views now that they have been found.
        this.description1a.setTag(null);
        this.name1a.setTag(null);
        this.scvDet.setTag(null);
        setRootTag(root);
        // Replaces the field's all-ones initial value with 0x2, so one full refresh is pending.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
     * Returns false for any id other than BR.detailModel. A non-null value of the wrong type
     * throws ClassCastException at the cast.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.detailModel == variableId) {
            setDetailModel((com.prilano.radio.library.ui.Sideset_ModelDetail) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setDetailModel(@Nullable com.prilano.radio.library.ui.Sideset_ModelDetail DetailModel) {
        this.mDetailModel = DetailModel;
        synchronized(this) {
            // ORing keeps a pending invalidate bit: just after construction 0x2 | 0x1 = 0x3, and
            // after a finished rebind 0 | 0x1 = 0x1.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.detailModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields exist, so no change is ever reported.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing together under the lock means a setDetailModel during this pass sets
        // a bit for the next pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String detailModelDescription = null;
        com.prilano.radio.library.ui.Sideset_ModelDetail detailModel = mDetailModel;
        java.lang.String detailModelName = null;

        // Mask 0x3 covers both bits. With a null model both strings stay null and are still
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

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.description1a, detailModelDescription);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.name1a, detailModelName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): detailModel
        flag 1 (0x2L): null
    flag mapping end*/
}
