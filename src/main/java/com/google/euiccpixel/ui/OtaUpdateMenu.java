/*
 * Provides a test menu for eUICC firmware updates, where the user picks a chip and an image. The
 * user can also override the image name and set an owner id and a part number. Choosing a chip
 * swaps the image spinner between the ST54 and ST33 lists and restores the position last chosen
 * for that chip. getCurrentImage resolves the image, with an override winning over the spinner,
 * and showConfigToConsole prints it with the ids. The upgrade button passes these values to
 * OtaActivity. The chip info button replaces the menu with a fragment, which Back removes.
 * Selections, override and ids survive activity recreation through the saved instance state.
 */
package com.google.euiccpixel.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.model.OsVersion;
import com.google.euiccpixel.ui.dialog.EditImageDialogFragment;

/** OTA main menu for testing the eUICC chips. */
public class OtaUpdateMenu extends BaseActivity
    implements View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        EditImageDialogFragment.EditTextDialogListener {

  /**
   * Read in the constructor; supplies the default and secondary chip ids for the chip info view.
   */
  private OtaFlags mOtaFlag;
  private Button mButtonEditImage;
  private Button mButtonLoadConfig;
  private Button mButtonStartSEFirmwareUpgrade;
  private Button mButtonViewChipInfo;
  private ScrollView mScrollView;
  private FrameLayout mFrameLayout;
  private Spinner mChipSpinner;
  private Spinner mImageSpinner;
  private ArrayAdapter<String> mSt54ImageAdapter;
  private ArrayAdapter<String> mSt33ImageAdapter;
  /**
   * When non-null and non-empty, overrides the image spinner in getCurrentImage.
   */
  private String mCustomizedImageType;
  private TextView mConsoleTextView;
  /**
   * Null means not set: the console omits it and OtaActivity receives a null extra.
   */
  private String mPartNumber;
  private String mOwnerId;
  EditText mOwnerIdEditText;
  EditText mPartNumberEditText;
  // For saving/restoring instances
  private int st54Selection = 0;
  /**
   * Last image position chosen for the second chip, reapplied when that chip is selected again.
   */
  private int st33Selection = 0;
  private Button mButtonResetConfig;

  /**
   * Runs before onCreate, so the application singleton must already exist.
   */
  public OtaUpdateMenu() {
    mOtaFlag = OtaApplication.get().getOtaFlags();
    mPartNumber = null;
    mOwnerId = null;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ota_update_menu_screen);
    mChipSpinner = (Spinner) findViewById(R.id.chip_spinner);

    ArrayAdapter<CharSequence> adapter;

    // Detect if the Dut has 2 chips or 1 chip.
    if (DevicesFlags.hasTwoChips()) {
      adapter =
          ArrayAdapter.createFromResource(
              this, R.array.chips, android.R.layout.simple_spinner_item);
    } else {
      adapter =
          ArrayAdapter.createFromResource(
              this, R.array.single_chip, android.R.layout.simple_spinner_item);
    }
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mChipSpinner.setAdapter(adapter);
    mImageSpinner = (Spinner) findViewById(R.id.image_spinner);
    mSt54ImageAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, OsVersion.getST54ImageList());
    mSt54ImageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSt33ImageAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, OsVersion.getST33ImageList());
    mSt33ImageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // Set the default img to ST54.
    mChipSpinner.setOnItemSelectedListener(this);
    // The image spinner gets its adapter only when onItemSelected fires for the chip spinner.
    mImageSpinner.setOnItemSelectedListener(this);

    mOwnerIdEditText = (EditText) findViewById(R.id.owner_id_edit_text);
    mPartNumberEditText = (EditText) findViewById(R.id.part_number_edit_text);

    mButtonEditImage = (Button) findViewById(R.id.edit_image_button);
    mButtonEditImage.setOnClickListener(this);

    mButtonLoadConfig = (Button) findViewById(R.id.load_configurations_button);
    mButtonLoadConfig.setOnClickListener(this);

    mButtonResetConfig = (Button) findViewById(R.id.reset_configurations_button);
    mButtonResetConfig.setOnClickListener(this);

    mButtonStartSEFirmwareUpgrade = (Button) findViewById(R.id.start_se_firmware_upgrade_button);
    mButtonStartSEFirmwareUpgrade.setOnClickListener(this);

    mButtonViewChipInfo = (Button) findViewById(R.id.view_version_button);
    mButtonViewChipInfo.setOnClickListener(this);

    mScrollView = (ScrollView) findViewById(R.id.scroll_view);
    mFrameLayout = (FrameLayout) findViewById(R.id.fragment_container);

    mConsoleTextView = (TextView) findViewById(R.id.image_configurations);

    // The restored positions are applied later by onItemSelected. Until then the image spinner has
    // no adapter, so this console shows an empty image unless an override was saved.
    if (savedInstanceState != null) {
      this.st54Selection = savedInstanceState.getInt("St54Selection");
      this.st33Selection = savedInstanceState.getInt("St33Selection");
      this.mCustomizedImageType = savedInstanceState.getString("customizedImageType");
      this.mOwnerId = savedInstanceState.getString("ownerId");
      this.mPartNumber = savedInstanceState.getString("partNumber");
      showConfigToConsole();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("St54Selection", this.st54Selection);
    savedInstanceState.putInt("St33Selection", this.st33Selection);
    savedInstanceState.putString("customizedImageType", this.mCustomizedImageType);
    savedInstanceState.putString("ownerId", this.mOwnerId);
    savedInstanceState.putString("partNumber", this.mPartNumber);
  }

  @Override
  public void onClick(View target) {
    switch (target.getId()) {
      case R.id.edit_image_button:
        OtaLog.get().i("mButtonEditImage clicked...");
        // The edited value arrives later through onSaveImageType under tag 1.
        EditImageDialogFragment.show(this, EditImageDialogFragment.EditTextDialogListener.class, 1,
                getCurrentImage());
        showConfigToConsole();
        break;
      case R.id.load_configurations_button:
        OtaLog.get().i("mButtonLoadConfig clicked...");
        String partNumber = mPartNumberEditText.getText().toString();
        // An empty field leaves the earlier value in place; only the reset button clears it.
        if (partNumber != null && !partNumber.isEmpty()) {
          mPartNumber = partNumber;
        }

        String id = mOwnerIdEditText.getText().toString();
        if (id != null && !id.isEmpty()) {
          mOwnerId = id;
        }
        showConfigToConsole();
        break;
      case R.id.reset_configurations_button:
        OtaLog.get().i("mButtonResetConfig clicked...");
        // Clearing the override makes the image spinner's selection govern again.
        mCustomizedImageType = null;
        mPartNumber = null;
        mOwnerId = null;
        mOwnerIdEditText.setText("");
        mPartNumberEditText.setText("");
        showConfigToConsole();
        break;
      case R.id.start_se_firmware_upgrade_button:
        OtaLog.get().i("mButtonStartSEFirmwareUpgrade clicked...");
        Intent intent = new Intent(this, OtaActivity.class);
        // Uses the override when set, otherwise the spinner text; null ids are passed as they are.
        intent.putExtra("IMAGE_TYPE", getCurrentImage());
        intent.putExtra("OWNER_ID", mOwnerId);
        intent.putExtra("PART_NUMBER", mPartNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        break;
      case R.id.view_version_button:
        OtaLog.get().i("mButtonViewChipInfo clicked...");
        // onBackPressed reverses this visibility swap when it pops the fragment.
        mScrollView.setVisibility(View.GONE);
        mFrameLayout.setVisibility(View.VISIBLE);
        int chipId;
        if (mChipSpinner.getSelectedItemPosition() == 0) {
          chipId = mOtaFlag.getDefaultChipId();
        } else {
          chipId = mOtaFlag.getSecondaryChipId();
        }
        String chipName = mChipSpinner.getSelectedItem().toString();
        OtaUpdateChipInfoFragment fragment = OtaUpdateChipInfoFragment
                .newInstance(chipId, chipName);
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction().replace(R.id.fragment_container, fragment);
        // Adding to the back stack lets onBackPressed detect and pop the chip info fragment.
        transaction.addToBackStack(null);
        transaction.commit();
        break;
    }
  }

  private String getCurrentImage() {
    if (mCustomizedImageType != null && !mCustomizedImageType.isEmpty()) {
      return mCustomizedImageType;
    }
    // Returns "" when the spinner has no selection, for example before its adapter is set.
    return (mImageSpinner.getSelectedItem() == null) ? "" : mImageSpinner.getSelectedItem().toString();
  }

  private void showConfigToConsole() {
    // The format string takes the image, and owner id and part number lines are appended only when
    // set, e.g. "\nOwnerId: 7".
    String config = String.format(getString(R.string.ota_console_config), getCurrentImage());
    if (mOwnerId != null) {
      config += "\nOwnerId: " + mOwnerId;
    }
    if (mPartNumber != null) {
      config += "\nPartNumber: " + mPartNumber;
    }
    mConsoleTextView.setText(config);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    // Position 0 shows the ST54 list and position 1 the ST33 list; any other position leaves the
    // adapter as it is.
    if (parent == mChipSpinner) {// Show different images for different chipsets.
      if (pos == 0) {
        mImageSpinner.setAdapter(mSt54ImageAdapter);
        mImageSpinner.setSelection(this.st54Selection);
      } else if (pos == 1) {
        mImageSpinner.setAdapter(mSt33ImageAdapter);
        mImageSpinner.setSelection(this.st33Selection);
      }
    } else if (parent == mImageSpinner) {
      // Records the position under the current chip, so switching chips and back keeps each
      // choice.
      if (mChipSpinner.getSelectedItemPosition() == 0) {
        this.st54Selection = pos;
      } else if (mChipSpinner.getSelectedItemPosition() == 1) {
        this.st33Selection = pos;
      }
    }
    showConfigToConsole();
  }

  @Override
  public void onNothingSelected(AdapterView<?> Parent) {
    // Do nothing.
  }

  @Override
  public void onDismiss(int tag) {
    // Do nothing.
  }

  @Override
  public void onSaveImageType(String customedImageType) {
    // Only stores the value; the console shows it on its next refresh.
    this.mCustomizedImageType = customedImageType;
  }

  @Override
  public void onBackPressed() {
    // A back stack entry means chip info is showing: popping it restores the menu instead of
    // leaving the activity.
    if (this.getFragmentManager().getBackStackEntryCount() > 0) {
      this.getFragmentManager().popBackStack();
      mScrollView.setVisibility(View.VISIBLE);
      mFrameLayout.setVisibility(View.GONE);
    } else {
      super.onBackPressed();
    }
  }
}
