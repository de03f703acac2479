/*
 * Writes a Sideset_ModelList's name and rowdesc into the name and rowdesc text views, using two
 * dirty bits to decide when. The constructor maps four views, keeps the root FrameLayout
 * privately, clears the tags on the tag-located views, and calls invalidateAll so the first pass
 * writes both texts. setSettngModel sets a bit and requests a rebind. executeBindings takes and
 * clears the bits under the lock before calling setText.
 */
package com.prilano.radio.library.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.prilano.radio.library.BR;
import com.prilano.radio.library.R;

public class SidesetRecyclerItemSettingsModelBindingImpl extends SidesetRecyclerItemSettingsModelBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Only settings_image is found by id, into slot 3; slots 0 to 2 are the root and the two
        // text views found by tag.
        sViewsWithIds.put(R.id.settings_image, 3);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public SidesetRecyclerItemSettingsModelBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 sizes the bindings array for slots 0 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private SidesetRecyclerItemSettingsModelBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            );
        // Slot 0 is the root FrameLayout, which has no public field in the base class.
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.name.setTag(null);
        this.rowdesc.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with 0x2, so one full refresh is pending.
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

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Returns false for any id but BR.settngModel. A non-null value of another type throws
        // ClassCastException.
        if (BR.settngModel == variableId) {
            setSettngModel((com.prilano.radio.library.ui.Sideset_ModelList) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setSettngModel(@Nullable com.prilano.radio.library.ui.Sideset_ModelList SettngModel) {
        this.mSettngModel = SettngModel;
        synchronized(this) {
            // ORing keeps a pending invalidate bit, e.g. 0x2 | 0x1 = 0x3 before the first pass.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.settngModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and reset in one locked step keep a concurrent set's bit for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String settngModelName = null;
        java.lang.String settngModelRowdesc = null;
        com.prilano.radio.library.ui.Sideset_ModelList settngModel = mSettngModel;

        // Either bit triggers the read; a null model leaves both strings null.
        if ((dirtyFlags & 0x3L) != 0) {



                if (settngModel != null) {
                    // read settngModel.name
                    settngModelName = settngModel.getName();
                    // read settngModel.rowdesc
                    settngModelRowdesc = settngModel.getRowdesc();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Calls TextView.setText directly, writing the text on every pass that reaches this
            // block.
            this.name.setText(settngModelName);
            this.rowdesc.setText(settngModelRowdesc);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): settngModel
        flag 1 (0x2L): null
    flag mapping end*/
}
