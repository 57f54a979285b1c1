/*
 * Declares list accessors for extra string pairs and attachments, outside any parcel format.
 */
package app.feedback;

import android.util.Pair;

import java.util.List;

public class ReportDetails {

    public List<Pair<String, String>> getExtraPairs() {
        throw null;
    }

    public List<Attachment> getAttachments() {
        throw null;
    }
}
