/*
 * Inflates the loading layout and fills the title, subtitle and progress bar from the subclass's
 * getSubtitle and getProgress. The view fields stay public so that subclasses can update them
 * later as progress changes.
 */
package ota.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.euiccpixel.R;

/** Base screen that shows the progress of an OTA update. */
public abstract class OtaUpdateProgressFragment extends BaseFragment {

  public TextView titleView;
  public TextView subtitleView;
  public ProgressBar progressBar;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    View view = inflater.inflate(R.layout.ota_update_loading_screen, container, false);
    titleView = view.findViewById(R.id.ota_update_title);
    titleView.setText(getString(R.string.ota_update_title));
    subtitleView = view.findViewById(R.id.ota_update_subtitle);
    subtitleView.setText(getSubtitle());
    progressBar = view.findViewById(R.id.ota_progress_bar);
    progressBar.setProgress(getProgress());
    return view;
  }

  /**
   * Called during onCreateView, so a subclass must be able to answer before any progress has
   * arrived.
   */
  public abstract CharSequence getSubtitle();

  public abstract int getProgress();
}
