/*
 * Singleton holding tables parsed from an update package. It answers which script applies to a
 * given os id, rsn and csn, which image records a script has, and whether the script needs a
 * reset. imageTable and stateTable must be set before their lookups, since only getActionIndex
 * checks for null.
 */
package unnamed;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

public final class AsnHelper {

    public ExtendedDeliveryPackage aspectTable = null;
    public ExtendedDeliveryPackageData stateTable = null;
    public JcopControlImage actionTable = null;
    public CustomerControlImage conditionTable = null;
    public UpdateScripts imageTable = null;
    public List entries = null;
    public static AsnHelper instance = new AsnHelper();

    private AsnHelper() {
    }

    /**
     * Returns the scriptIndex of the first control entry whose osIds, rsns and csns all contain
     * the arguments. It returns -1 when none match or actionTable is null.
     */
    public final int getActionIndex(int osId, int rsn, int csn) {
        JcopControlImage jcopControlImage = actionTable;
        if (jcopControlImage == null) {
            return -1;
        }
        Iterator it = ((List) jcopControlImage.controlImageData.controlData.buildSequence()).iterator();
        int actionIndex = -1;
        while (true) {
            if (it.hasNext()) {
                UpdateControlEntry updateControlEntry = (UpdateControlEntry) it.next();
                if (updateControlEntry.osIds.contains(osId) && updateControlEntry.rsns.contains(rsn) && updateControlEntry.csns.contains(csn)) {
                    updateControlEntry.fsns.contains(-1);
                    actionIndex = updateControlEntry.scriptIndex;
                    break;
                }
            } else {
                break;
            }
        }
        if (actionIndex < 0) {
            Log.e("OSU-AsnHelper", "Not able to get actionIndex");
        }
        return actionIndex;
    }

    public final List getImageRecords(int index) {
        return imageTable.getScript(index).imageRecords;
    }

    /**
     * True for every stage except IMAGE_NO_RESET.
     */
    public final boolean isImageResetRequired(int index) {
        return stateTable.deliveryPackageObject.signature.getScript(index).stage.compareTo(Stage.IMAGE_NO_RESET) != 0;
    }
}
