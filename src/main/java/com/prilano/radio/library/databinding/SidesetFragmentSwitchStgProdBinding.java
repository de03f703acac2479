/*
 * Holds the views and bindable model for the sideset_fragment_switch_stg_prod layout, including
 * the reset button, and provides the static inflate and bind entry points for it. Every factory
 * hands that one layout resource to ViewDataBinding. Because the class is abstract, the result is
 * a concrete subclass such as SidesetFragmentSwitchStgProdBindingImpl. The thirteen view fields
 * are set once by the constructor. The Sideset_ModelSwitchStgProd model is stored later through
 * setDetailModel, whose body lives in the subclass.
 */
package com.prilano.radio.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.prilano.radio.library.ui.Sideset_ModelSwitchStgProd;

public abstract class SidesetFragmentSwitchStgProdBinding extends ViewDataBinding {
  @NonNull
  public final Button btResetNow;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final TextView description1b;

  @NonNull
  public final TextView description1c;

  @NonNull
  public final LinearLayout lloTargetSrvCurrent;

  @NonNull
  public final LinearLayout lloTargetsrvProd;

  @NonNull
  public final LinearLayout lloTargetsrvReset;

  @NonNull
  public final LinearLayout lloTargetsrvStg;

  @NonNull
  public final ScrollView scvDet;

  @NonNull
  public final TextView tvStagingOrProdIndicator;

  @NonNull
  public final TextView tvTargetServer;

  @NonNull
  public final TextView tvTargetServerProd;

  @NonNull
  public final TextView tvTargetServerStaging;

  /**
   * Current model or null; the Impl reads it to fill tvTargetServer and tvStagingOrProdIndicator.
   */
  @Bindable
  protected Sideset_ModelSwitchStgProd mDetailModel;

  /**
   * Stores views the subclass already located, in this parameter order. _localFieldCount goes to
   * ViewDataBinding as the count of observed fields, which is zero in the Impl.
   */
  protected SidesetFragmentSwitchStgProdBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button btResetNow, RelativeLayout container, TextView description1b,
      TextView description1c, LinearLayout lloTargetSrvCurrent, LinearLayout lloTargetsrvProd,
      LinearLayout lloTargetsrvReset, LinearLayout lloTargetsrvStg, ScrollView scvDet,
      TextView tvStagingOrProdIndicator, TextView tvTargetServer, TextView tvTargetServerProd,
      TextView tvTargetServerStaging) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btResetNow = btResetNow;
    this.container = container;
    this.description1b = description1b;
    this.description1c = description1c;
    this.lloTargetSrvCurrent = lloTargetSrvCurrent;
    this.lloTargetsrvProd = lloTargetsrvProd;
    this.lloTargetsrvReset = lloTargetsrvReset;
    this.lloTargetsrvStg = lloTargetsrvStg;
    this.scvDet = scvDet;
    this.tvStagingOrProdIndicator = tvStagingOrProdIndicator;
    this.tvTargetServer = tvTargetServer;
    this.tvTargetServerProd = tvTargetServerProd;
    this.tvTargetServerStaging = tvTargetServerStaging;
  }

  /**
   * The Impl stores the model, sets dirty bit 0x1 and schedules a rebind; null is accepted.
   */
  public abstract void setDetailModel(@Nullable Sideset_ModelSwitchStgProd detailModel);

  @Nullable
  public Sideset_ModelSwitchStgProd getDetailModel() {
    return mDetailModel;
  }

  /**
   * attachToRoot false means root only supplies layout parameters; true adds the inflated view to
   * root.
   */
  @NonNull
  public static SidesetFragmentSwitchStgProdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Deprecated variant taking an explicit component, which is passed straight through to
   * inflateInternal.
   */
  @NonNull
  @Deprecated
  public static SidesetFragmentSwitchStgProdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SidesetFragmentSwitchStgProdBinding>inflateInternal(inflater, R.layout.sideset_fragment_switch_stg_prod, root, attachToRoot, component);
  }

  /**
   * No parent is passed, so the root view has no parent layout parameters yet.
   */
  @NonNull
  public static SidesetFragmentSwitchStgProdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SidesetFragmentSwitchStgProdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SidesetFragmentSwitchStgProdBinding>inflateInternal(inflater, R.layout.sideset_fragment_switch_stg_prod, null, false, component);
  }

  /**
   * Uses the default component; view is expected to be the root of a
   * sideset_fragment_switch_stg_prod layout.
   */
  public static SidesetFragmentSwitchStgProdBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SidesetFragmentSwitchStgProdBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (SidesetFragmentSwitchStgProdBinding)bind(component, view, R.layout.sideset_fragment_switch_stg_prod);
  }
}
