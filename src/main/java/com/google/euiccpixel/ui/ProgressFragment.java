/*
 * Base screen for progress displays: subclasses supply the title, info text and bar value.
 * onCreateView reads all three once, and updateProgressInfo later re-reads only the info text and
 * value.
 */
package com.google.euiccpixel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.euiccpixel.R;

/** Abstract fragment for displaying update progress. */
public abstract class ProgressFragment extends BaseFragment {

  private TextView otaUpdateTitle;
  private TextView otaProgressInfo;
  private ProgressBar otaProgressBar;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.ota_update_loading_screen, container, false);
    otaUpdateTitle = view.findViewById(R.id.ota_update_title);
    otaUpdateTitle.setText(getProgressTitle());

    otaProgressInfo = view.findViewById(R.id.ota_update_subtitle);
    otaProgressInfo.setText(getProgressInfo());

    otaProgressBar = view.findViewById(R.id.ota_progress_bar);
    otaProgressBar.setProgress(getProgressValue());

    return view;
  }

  protected abstract String getProgressTitle();

  protected abstract CharSequence getProgressInfo();

  protected abstract int getProgressValue();

  /**
   * The view fields stay null until onCreateView runs, so a subclass may call this earlier without
   * failing. The title is not refreshed.
   */
  protected void updateProgressInfo() {
    if (otaProgressInfo != null) {
      otaProgressInfo.setText(getProgressInfo());
    }

    if (otaProgressBar != null) {
      otaProgressBar.setProgress(getProgressValue());
    }


  }
}
