/*
 * Plays a Brightcove video with IMA ads before other content, inside a fragment added to a
 * caller-given container. create puts the video and ad settings into arguments, keeps the
 * completion callback in a field, and adds the fragment under a fixed back-stack name. Once the
 * view is created, the player is started. When the ad break completes, the callback gets true and
 * the fragment pops itself off the back stack.
 */
package com.prilano.radio.library.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brightcove.player.event.Event;
import com.prilano.library.util.Devices;
import com.prilano.library.video.brightcove.BrightcoveExoPlayer;
import com.prilano.library.video.brightcove.OnEventCallbacks;
import com.prilano.radio.library.R;

import java9.util.Optional;
import java9.util.function.Consumer;

public class PreRollFragment extends Fragment {

  public static final String NAME = "PreRollFragment";

  private String id = "";
  private String adZone = "";
  private String cmsId = "";
  private Consumer<Boolean> onPrerollCompleted;

  /**
   * Settings go into arguments, so a fragment recreated by the system plays the same ad; the
   * callback lives only in a field and is gone then. commitAllowingStateLoss lets the add go
   * through even after state has been saved.
   */
  public static void create(FragmentManager fragmentManager, int containerId, String id, String cmsId, String adZone, Consumer<Boolean> onPrerollCompleted) {

    final PreRollFragment preRollFragment = new PreRollFragment();
    final Bundle arguments = new Bundle();
    arguments.putString("id", id);
    arguments.putString("cmsId", cmsId);
    arguments.putString("adZone", adZone);
    preRollFragment.setArguments(arguments);
    preRollFragment.onPrerollCompleted = onPrerollCompleted;
    fragmentManager.beginTransaction()
        .add(containerId, preRollFragment, NAME)
        .addToBackStack(NAME)
        .commitAllowingStateLoss();
  }

  /**
   * Pops the NAME entry and every entry above it, so any fragments added on top of the pre-roll
   * are removed as well.
   */
  public static void destroy(FragmentManager fragmentManager) {
    fragmentManager.popBackStack(NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    // The inflated root is used directly as the player, so the layout's root view must be a
    // BrightcoveExoPlayer.
    return inflater.inflate(R.layout.prerollfragment, parent, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initPlayer(view);
  }

  private void initPlayer(View view) {
    // The settings are read back from the arguments here, which also works after the system
    // recreates the fragment.
    id = getArguments().getString("id");
    cmsId = getArguments().getString("cmsId");
    adZone = getArguments().getString("adZone");
    // Ads are capped at 3500 kbps on tablet screens and 2000 kbps on other devices.
    int bitRate =  Devices.isTabletScreen(getActivity()) ? 3500 : 2000;
    final BrightcoveExoPlayer prerollVideoPlayer = (BrightcoveExoPlayer) view;

    prerollVideoPlayer.playId(
        id,
        "YOUR_BRIGHTCOVE_ACCOUNT_ID",
        "YOUR_BRIGHTCOVE_POLICY_KEY",
        parameters -> parameters
            .withAds(adZone, cmsId,
                imaSdkParameters ->
                    imaSdkParameters.imaSdkSettings(imaSdkSettings ->
                        imaSdkSettings.setPpid(Devices.getUserId(view.getContext())))
                        .adsRenderingSettings(adsRenderingSettings -> adsRenderingSettings.setBitrateKbps(bitRate)))
            .onEventCallbacks(new OnEventCallbacks() {
              @Override
              public void onAdBreakCompleted(Event event) {
                // After recreation the callback field is null, so completion only pops the
                // fragment.
                Optional.ofNullable(onPrerollCompleted)
                    .ifPresent(b -> b.accept(Boolean.TRUE));
                PreRollFragment.this.destroy(getFragmentManager());
              }
            }));
  }
}
