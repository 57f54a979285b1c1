package com.welrotec.handsetdev.se.script.extension;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ESIMPatchScriptWorkerReportSequenceResult reports the result of an executed sequence in the current patch script.
 */
public class ESIMPatchScriptWorkerReportSequenceResult implements Parcelable {

  /**
   * name of the sequence which result is reported
   */
  private String _sequenceName;
  /**
   * result of the sequence
   */
  private ESIMPatchScriptSequenceResult _scriptSequenceResult;
  /**
   * indicates the attribute of the current sequence for selecting the next one
   */
  private String _attributeForNextSequenceSelection;
  /**
   * indicates the name of the next sequence
   */
  private String _nextScriptSequenceName;

  /**
   * Constructs a new instance of <tt>ESIMPatchScriptWorkerReportSequenceResult</tt>
   * @param sequenceName sequence name which result is reported
   * @param scriptSequenceResult result of the sequence
   * @param attributeForNextSequenceSelection indicates the attribute per which the next sequence is selected
   * @param nextScriptSequenceName indicates the name the next script sequence name
   */
   ESIMPatchScriptWorkerReportSequenceResult(String sequenceName, ESIMPatchScriptSequenceResult scriptSequenceResult, String attributeForNextSequenceSelection, String nextScriptSequenceName) {
    // Package-private, so only classes in this package can build a report; a parcel goes through
    // the Parcel constructor instead.
    _sequenceName = sequenceName;
    _attributeForNextSequenceSelection = attributeForNextSequenceSelection;
    _scriptSequenceResult = scriptSequenceResult;
    _nextScriptSequenceName = nextScriptSequenceName;
  }
  /**
   * Indicates the name of the sequence
   * @return the name of the sequence which result is reported
   */
  public String getSequenceName() {
    return _sequenceName;
  }

  /**
   * Indicates the result of the sequence
   * @return the result of the sequence
   */
  public ESIMPatchScriptSequenceResult getSequenceResult() { return _scriptSequenceResult; }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here (name, selection attribute, next name, result ordinal) must match the
    // read order in the Parcel constructor, not the field declaration order.
    dest.writeString(_sequenceName);
    dest.writeString(_attributeForNextSequenceSelection);
    dest.writeString(_nextScriptSequenceName);
    // The enum is sent as its ordinal, so both sides need the same constant order. A null result
    // throws NullPointerException here.
    dest.writeInt(_scriptSequenceResult.ordinal());
  }

  protected ESIMPatchScriptWorkerReportSequenceResult(Parcel in) {
    _sequenceName = in.readString();
    _attributeForNextSequenceSelection = in.readString();
    _nextScriptSequenceName = in.readString();
    int scriptSequenceResultOrdinalValue = in.readInt();
    // The int read back is turned into the enum by the helper, so a reordered enum yields a
    // different result.
    _scriptSequenceResult = ESIMPatchScriptSequenceResultHelper.getESIMPatchScriptSequenceResult(scriptSequenceResultOrdinalValue);
  }

  public static final Creator<ESIMPatchScriptWorkerReportSequenceResult> CREATOR = new Creator<ESIMPatchScriptWorkerReportSequenceResult>() {
    @Override
    public ESIMPatchScriptWorkerReportSequenceResult createFromParcel(Parcel in) {
      return new ESIMPatchScriptWorkerReportSequenceResult(in);
    }

    @Override
    public ESIMPatchScriptWorkerReportSequenceResult[] newArray(int size) {
      return new ESIMPatchScriptWorkerReportSequenceResult[size];
    }
  };
}
