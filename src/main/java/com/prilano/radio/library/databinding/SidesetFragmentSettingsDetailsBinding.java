/*
 * Holds the views and bindable detail model for the sideset_fragment_settings_details layout, and
 * offers the static inflate and bind entry points for it. Every factory ends in ViewDataBinding
 * with that one layout resource. Because this class is abstract, the returned object is a concrete
 * subclass such as SidesetFragmentSettingsDetailsBindingImpl. The view fields are filled once in
 * the constructor and never reassigned. The model is set afterwards through setDetailModel, whose
 * body this class leaves to the subclass.
 */
package com.prilano.radio.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.prilano.radio.library.R;
import com.prilano.radio.library.ui.Sideset_ModelDetail;

public abstract class SidesetFragmentSettingsDetailsBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final TextView description1a;

  @NonNull
  public final TextView description1b;

  @NonNull
  public final TextView description1c;

  @NonNull
  public final LinearLayout lloDet1a;

  @NonNull
  public final LinearLayout lloDet1b;

  @NonNull
  public final LinearLayout lloDet1c;

  @NonNull
  public final TextView name1a;

  @NonNull
  public final TextView name1b;

  @NonNull
  public final TextView name1c;

  @NonNull
  public final ScrollView scvDet;

  /**
   * Last model given to setDetailModel, or null before one is set; getDetailModel returns it
   * unchanged.
   */
  @Bindable
  protected Sideset_ModelDetail mDetailModel;

  /**
   * Only stores the views the subclass has already located. _localFieldCount goes to
   * ViewDataBinding as the number of observed fields, which the Impl sets to zero.
   */
  protected SidesetFragmentSettingsDetailsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RelativeLayout container, TextView description1a,
      TextView description1b, TextView description1c, LinearLayout lloDet1a, LinearLayout lloDet1b,
      LinearLayout lloDet1c, TextView name1a, TextView name1b, TextView name1c,
      ScrollView scvDet) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.description1a = description1a;
    this.description1b = description1b;
    this.description1c = description1c;
    this.lloDet1a = lloDet1a;
    this.lloDet1b = lloDet1b;
    this.lloDet1c = lloDet1c;
    this.name1a = name1a;
    this.name1b = name1b;
    this.name1c = name1c;
    this.scvDet = scvDet;
  }

  /**
   * No body here; the Impl stores the model, sets dirty bit 0x1 and requests a rebind, and it
   * accepts null.
   */
  public abstract void setDetailModel(@Nullable Sideset_ModelDetail detailModel);

  @Nullable
  public Sideset_ModelDetail getDetailModel() {
    return mDetailModel;
  }

  /**
   * With attachToRoot false, root only lends layout parameters and the new view is not added to
   * it.
   */
  @NonNull
  public static SidesetFragmentSettingsDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SidesetFragmentSettingsDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SidesetFragmentSettingsDetailsBinding>inflateInternal(inflater, R.layout.sideset_fragment_settings_details, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the root view gets no parent layout parameters.
   */
  @NonNull
  public static SidesetFragmentSettingsDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SidesetFragmentSettingsDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SidesetFragmentSettingsDetailsBinding>inflateInternal(inflater, R.layout.sideset_fragment_settings_details, null, false, component);
  }

  /**
   * view is expected to be the root of a sideset_fragment_settings_details layout, matching the
   * layout id passed in the overload below.
   */
  public static SidesetFragmentSettingsDetailsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SidesetFragmentSettingsDetailsBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (SidesetFragmentSettingsDetailsBinding)bind(component, view, R.layout.sideset_fragment_settings_details);
  }
}
