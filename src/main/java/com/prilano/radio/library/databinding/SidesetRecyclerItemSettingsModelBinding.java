/*
 * Holds the two text views and the image view of the sideset_recycler_item_settings_model layout
 * together with a bindable Sideset_ModelList. It provides inflate and bind factories that pass
 * that layout resource to ViewDataBinding. Being abstract, it is instantiated as a subclass such
 * as SidesetRecyclerItemSettingsModelBindingImpl, which implements setSettngModel and writes the
 * model's text into the views.
 */
package com.prilano.radio.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.prilano.radio.library.R;
import com.prilano.radio.library.ui.Sideset_ModelList;

public abstract class SidesetRecyclerItemSettingsModelBinding extends ViewDataBinding {
  @NonNull
  public final TextView name;

  @NonNull
  public final TextView rowdesc;

  @NonNull
  public final ImageView settingsImage;

  /**
   * Model for this row, or null. The Impl fills name and rowdesc from it, while settingsImage is
   * not bound to it.
   */
  @Bindable
  protected Sideset_ModelList mSettngModel;

  /**
   * Stores the three views the subclass located; _localFieldCount is zero in the Impl.
   */
  protected SidesetRecyclerItemSettingsModelBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView name, TextView rowdesc, ImageView settingsImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.name = name;
    this.rowdesc = rowdesc;
    this.settingsImage = settingsImage;
  }

  /**
   * The Impl stores the model, sets dirty bit 0x1 and requests a rebind; null is accepted.
   */
  public abstract void setSettngModel(@Nullable Sideset_ModelList settngModel);

  @Nullable
  public Sideset_ModelList getSettngModel() {
    return mSettngModel;
  }

  /**
   * With attachToRoot false, the row gets root's layout parameters without being added to root.
   */
  @NonNull
  public static SidesetRecyclerItemSettingsModelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SidesetRecyclerItemSettingsModelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SidesetRecyclerItemSettingsModelBinding>inflateInternal(inflater, R.layout.sideset_recycler_item_settings_model, root, attachToRoot, component);
  }

  @NonNull
  public static SidesetRecyclerItemSettingsModelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SidesetRecyclerItemSettingsModelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SidesetRecyclerItemSettingsModelBinding>inflateInternal(inflater, R.layout.sideset_recycler_item_settings_model, null, false, component);
  }

  /**
   * view is expected to be the root of a sideset_recycler_item_settings_model layout.
   */
  public static SidesetRecyclerItemSettingsModelBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SidesetRecyclerItemSettingsModelBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (SidesetRecyclerItemSettingsModelBinding)bind(component, view, R.layout.sideset_recycler_item_settings_model);
  }
}
