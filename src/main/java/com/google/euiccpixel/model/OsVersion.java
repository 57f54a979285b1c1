/*
 * Turns an installed image's version tags into a readable label and decides from that label
 * whether an upgrade is needed. Callers fill the tags through the setters. getLabel joins the FE
 * and FC tags into a key and looks it up in the static labelMap, and isUpgradeNeeded builds on
 * getLabel. The two static list methods read the same map to return the known labels containing
 * ST54 or ST33, leaving out TOKEN labels. labelMap is filled once, when the class is initialized,
 * and every instance shares it.
 */
package com.google.euiccpixel.model;

import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.OtaUtilsThales;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** OS version number and version tags of the installed image */
public class OsVersion {
    /**
     * Version number as set by the caller; the label and upgrade logic never read it.
     */
    private String mVersionNumber;
    /**
     * Tags are stored as given. FE and FC together form the lookup key in getLabel; FD is kept and
     * exposed only through its own accessors.
     */
    private String mVersionTagFE;
    private String mVersionTagFD;
    private String mVersionTagFC;

    /**
     * Returns a new list of the map's labels that contain both GGL and ST54 but not TOKEN, in
     * descending character order, which also fixes the otherwise unspecified HashMap order. Map
     * values are not unique, so a label stored under two keys, such as
     * GGL_P22_ST54K_GSMALIVE_EVT1.1, appears twice. GGL_ST54K_... sorts first, then GGL_P24_...,
     * GGL_P23_..., and GGL_25_... comes last because '2' sorts before 'P'.
     */
    public static List<String> getST54ImageList() {
        return labelMap.values().stream()
                .filter(name -> name.contains("GGL") && name.contains("ST54") &&
                    !name.contains("TOKEN"))
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
    }

    /**
     * Same filter and order as getST54ImageList, but for ST33. With the entries put below it
     * yields GGL_ST33J_GSMALIVE_M4_GSMA2.3_EVT1.0_V2, GGL_ST33J_GSMALIVE_EVT_1.0,
     * GGLP22_ST33J_GSMATEST_DVT1.0 and GGLP22_ST33J_GSMALIVE_DVT1.0; GGLP22 still contains GGL,
     * and '_' sorts above 'P'.
     */
    public static List<String> getST33ImageList() {
        return labelMap.values().stream()
                .filter(name -> name.contains("GGL") && name.contains("ST33") &&
                    !name.contains("TOKEN"))
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
    }

    public String getVersionNumber() {
        return mVersionNumber;
    }

    public void setVersionNumber(String version) {
        mVersionNumber = version;
    }

    public String getVersionTagFE() { return mVersionTagFE; }

    public void setVersionTagFE(String version) {
        mVersionTagFE = version;
    }

    public String getVersionTagFD() { return mVersionTagFD; }

    public void setVersionTagFD(String version) {
        mVersionTagFD = version;
    }


    public String getVersionTagFC() { return mVersionTagFC; }

    public void setVersionTagFC(String version) { mVersionTagFC = version; }

    public boolean hasVersionNumber() {
        return mVersionNumber != null && !mVersionNumber.isEmpty();
    }

    /**
     * Null and empty both count as absent, so an empty tag makes getLabel behave exactly as if the
     * tag were unset.
     */
    public boolean hasVersionTagFE() {
        return mVersionTagFE != null && !mVersionTagFE.isEmpty();
    }

    public boolean hasVersionTagFD() { return mVersionTagFD != null && !mVersionTagFD.isEmpty(); }

    public boolean hasVersionTagFC() { return mVersionTagFC != null && !mVersionTagFC.isEmpty(); }

    /**
     * Returns one of three kinds of string: "unknown_image" when FE or FC is missing, the mapped
     * label when the key is known, or otherwise the raw key itself.
     */
    public String getLabel() {
        if (!hasVersionTagFE() || !hasVersionTagFC()) {
            return "unknown_image";
        } else {
            // The key is FE, a hyphen, then FC, the same format as the labelMap keys; tags "AB"
            // and "CD" give "AB-CD".
            String key = String.format("%s-%s", getVersionTagFE(), getVersionTagFC());
            // Falling back to the key keeps the result non-null and shows the raw tags.
            // isUpgradeNeeded can still tell this case apart, because the raw key is not among the
            // map's values.
            return labelMap.getOrDefault(key, key);
        }
    }

    /**
     * Decides in a fixed order. A label that is not a known map value never triggers an upgrade, a
     * known label flagged as non-compliant always does, and otherwise substring rules on the label
     * decide.
     */
    public boolean isUpgradeNeeded() {
        String currentLabel = getLabel();
        // This scans every value in the map; both the raw-key fallback and unknown_image fail it.
        if (!labelMap.values().contains(currentLabel)) {
            OtaLog.get().i("Upgrade is not needed because current image is unknown");
            return false;
        } else if (OtaUtilsThales.isNonCompliantImage(currentLabel)) {
            OtaLog.get().i("Upgrade is needed because current image is non-compliant.");
            return true;
        } else {
            OtaLog.get().i("THALES Image Label: current: %s", currentLabel);
            // A label containing 23_ST54L needs an upgrade unless it contains M4 or M5:
            // GGL_P23_ST54L_GSMALIVE_M3_EVT1.0 gives true, while
            // GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0 gives false.
            if (currentLabel.contains("23_ST54L")) {
                return !currentLabel.contains("M4") && !currentLabel.contains("M5");
            } else if (currentLabel.contains("24_ST54L")) {
                return currentLabel.contains("PROTO");
            } else {
                // Every other known label, including the ST33, ST54K and GGL_25_ST54L ones, needs
                // no upgrade unless flagged, because none of them contains 23_ST54L or 24_ST54L.
                return false;
            }
        }
    }

    /**
     * Keys are FE-FC tag pairs in the format getLabel builds, and values are readable labels. The
     * field is declared before the static block, and static initializers run in source order, so
     * the map exists before the block fills it. The map is public and mutable, so any change to it
     * at runtime changes getLabel, isUpgradeNeeded and both list methods for every instance.
     */
    public static Map<String, String> labelMap = new HashMap<>();
    static {
        labelMap.put("060A2B060104012A026E01030607D0023415120200-43303030303030303741", "GGL_ST33J_GSMALIVE_EVT_1.0");
        labelMap.put("060A2B060104012A026E01030607D0023F15240102-443135333933343641", "GGL_ST54K_TEST_PROTO1.1");
        labelMap.put("060A2B060104012A026E01030607D0023F15240108-443135343038393441", "GGL_ST54K_GSMALIVE_EVT_1.0");
        labelMap.put("060A2B060104012A026E01030607D0023F15240111-7072652D4454563031", "GGL_ST54K_PreDVT_1.0");
        labelMap.put("060A2B060104012A026E01030607D0023F15240112-443135343439373641", "GGL_ST54K_DVT_2.0_TOKEN");
        labelMap.put("060A2B060104012A026E01030607D0023F15240112-443135343633343641", "GGL_ST54K_DVT_2.0");
        labelMap.put("060A2B060104012A026E01030607D0023F15240112-443135353032393441", "GGL_ST54K_DVT_2.0_EVT_Certs");
        labelMap.put("060A2B060104012A026E01030607D0023F15240112-443135353431323541", "GGL_ST54K_DVT_2.0_Patch_CCC");
        labelMap.put("060A2B060104012A026E01030607D0023F15240112-443135353633353041", "GGL_ST54K_DVT_2.0_Patch_CCC_USRA2.1");
        labelMap.put("060A2B060104012A026E01030607D0023F15240112-443135353633353042", "GGL_ST54K_DVT_2.0_Patch_CCC_USRA2.2");
        labelMap.put("060A2B060104012A026E01030607D0023F15240112-443135343734303441", "GGL_B3_ST54K_PROTO1_1.0");
        labelMap.put("060A2B060104012A026E01030607D0023F15240112-443135353439333241", "GGL_B3_ST54K_EVT1.1");
        labelMap.put("060A2B060104012A026E01030607D0023F15240112-443135353439343143", "GGL_B3_ST54K_EVT1.1_V2_TOKEN");
        labelMap.put("060A2B060104012A026E01030607D0023F15240112-443135353439343144", "GGL_B3_ST54K_EVT1.1_V2");
        labelMap.put("060A2B060104012A026E01030607D0023F15240112-443135353439343142", "GGL_B3_ST54K_EVT1.1_TEST");
        // This line and the next map two different tag pairs to one label, so that label cannot be
        // traced back to a single key and it appears twice in the ST54 list.
        labelMap.put("060A2B060104012A026E01030607D0023F15460106-443135363337323241", "GGL_P22_ST54K_GSMALIVE_EVT1.1");
        labelMap.put("060A2B060104012A026E01030607D0023F15460106-443135363431383441", "GGL_P22_ST54K_GSMALIVE_EVT1.1");
        labelMap.put("060A2B060104012A026E01030607D0023F15460106-443135363431383442", "GGL_P22_ST54K_GSMATEST_EVT1.1");
        labelMap.put("060A2B060104012A026E01030607D0023F15460110-443135363737303441", "GGL_P22_ST54K_GSMALIVE_DVT");
        labelMap.put("060A2B060104012A026E01030607D0023F15460110-443135363737313041", "GGL_P22_ST54K_GSMALIVE_DVT");
        labelMap.put("060A2B060104012A026E01030607D0023F15460110-443135363737313042", "GGL_P22_ST54K_GSMATEST_DVT");
        // getLabel and isUpgradeNeeded still recognize TOKEN labels such as this one, but both
        // list methods leave them out.
        labelMap.put("060B2B060104012A026E0103010607D0023415610004-443135363031383541", "GGL_ST33J_GSMALIVE_M4_EVT1.0_TOKEN");
        labelMap.put("060B2B060104012A026E0103010607D0023415610004-443135363032373741", "GGL_ST33J_GSMALIVE_M4_GSMA2.3_EVT1.0_V2");
        labelMap.put("060B2B060104012A026E0103010607D0023415690100-443135363739373441", "GGLP22_ST33J_GSMALIVE_DVT1.0_TOKEN");
        labelMap.put("060B2B060104012A026E0103010607D0023415690100-443135363739373541", "GGLP22_ST33J_GSMALIVE_DVT1.0");
        labelMap.put("060B2B060104012A026E0103010607D0023415690100-443135363739373542", "GGLP22_ST33J_GSMATEST_DVT1.0");
        labelMap.put("060B2B060104012A026E0103010607D0023415690100-443135373736383941", "GGLP22_ST33J_GSMALIVE_DVT1.0_TOKEN");
        labelMap.put("060A2B060104012A026E01030607D0026A159B0100-443135313835343941", "GGL_P23_ST54L_GSMALIVE_M1_PROTO");
        labelMap.put("060A2B060104012A026E01030607D0026A159B0101-443135383133333941", "GGL_P23_ST54L_GSMALIVE_M2_PROTO1.1_TOKEN");
        labelMap.put("060A2B060104012A026E01030607D0026A159B0101-443135383133333942", "GGL_P23_ST54L_GSMALIVE_M2_PROTO1.1");
        labelMap.put("060A2B060104012A026E01030607D0026A159B0101-443135383133333943", "GGL_P23_ST54L_GSMATEST_M2_PROTO1.1");
        labelMap.put("060A2B060104012A026E01030607D0026A159B0102-443135383831363541", "GGL_P23_ST54L_GSMALIVE_M3_EVT1.0_TOKEN");
        labelMap.put("060A2B060104012A026E01030607D0026A159B0102-443135383831363542", "GGL_P23_ST54L_GSMALIVE_M3_EVT1.0");
        labelMap.put("060A2B060104012A026E01030607D0026A159B0102-443135383831363543", "GGL_P23_ST54L_GSMATEST_M3_EVT1.0");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0103-443135383831363544", "GGL_P23_ST54L_GSMALIVE_M3.1_EVT1.0");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0103-443135383831363545", "GGL_P23_ST54L_GSMATEST_M3.1_EVT1.0");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0106-443135393435383641", "GGL_P23_ST54L_GSMATEST_M3.5_mDK2.2Build5_FIXDATA");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0108-443135393438353041", "GGL_P23_ST54L_GSMALIVE_M4.0_DVT1.0_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0108-443135313835343941", "GGL_P23_ST54L_GSMATEST_M4.0_FIXDATA");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0108-443135393534343341", "GGL_P23_ST54L_GSMALIVE_M4.1_DVT1.0_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0108-443135393534343342", "GGL_P23_ST54L_GSMALIVE_M4.1_DVT1.0");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0108-443135393535343741", "GGL_GGL_P23_ST54L_GSMATEST_M4.1_DVT1.0_QorvoTEST");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0108-443135393539313241", "GGL_P23_ST54L_GSMALIVE_M4.2_DVT1.0_QorvoTEST");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0109-443135393632303141", "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0109-443135393632373241", "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0109-443135393632373341", "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0_QorvoTEST");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0109-443135393632373342", "GGL_P23_ST54L_GSMATEST_M5.0_PVT1.0_QorvoTEST");
        // This label lacks GGL, so neither list includes it. isUpgradeNeeded still treats it as a
        // 23_ST54L label carrying M5 and returns false unless it is flagged.
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0109-443135393639363041", "THA_P23_ST54L_M5_PVT1.0_FELICA_FMCT_TEST_v1");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0109-443135393736313841", "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0_ppVersion_Fixed");
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0109-443135393933333741", "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0_ppVersion_Fixed_TOKEN");
        // This label shares its FE tag with the P23 M5.0 entries, but the rules read the label,
        // not the tags: it contains 24_ST54L and PROTO, so isUpgradeNeeded returns true.
        labelMap.put("060C2B060104012A026E010301000607D0026A159B0109-443135393730303941", "GGL_P24_ST54L_GSMATEST_M5.0_PROTO1.0_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136303733353641", "GGL_P24_ST54L_GSMALIVE_M5.0_EVT1.1_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136303833393941", "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.1_QrvTEST");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136303833393942", "GGL_P24_ST54L_GSMATEST_534-1.1_EVT1.1_QrvTEST");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136303938353741", "GGL_P24_ST54L_GSMALIVE_DVT_CC9_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136303938353742", "GGL_P24_ST54L_GSMALIVE_DVT_CC9_v2");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313035303641", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CC9");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313035303643", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CC9_v2");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136303938353941", "GGL_P24_ST54L_GSMALIVE_DVT_CG7_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136303938353942", "GGL_P24_ST54L_GSMALIVE_DVT_CG7_v2");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313035303642", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313035303644", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7_v2");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313038383641", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7_QrTST_FMCT");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313038383642", "GGL_P24_ST54L_GSMATEST_534-1.1_DVT_CG7_QrTST_FMCT");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313138303241", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7_QrTST_FMCT2");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313138303242", "GGL_P24_ST54L_GSMATEST_534-1.1_DVT_CG7_QrTST_FMCT2");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313339363041", "GGL_P24_ST54L_GSMALIVE_EVT1.0_CI6_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313339363042", "GGL_P24_ST54L_GSMALIVE_EVT1.0_CI6_v2_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313339363141", "GGL_P24_ST54L_GSMALIVE_EVT1.0_CI7_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313536303941", "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI6");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313536303942", "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI6_v2");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-443136313536303943", "GGL_P24_ST54L_GSMATEST_534-1.1_EVT1.0_CI6_v2");
        // The TOKEN_PATCH labels among these PATCH entries are still left out of both lists,
        // because the filter matches TOKEN anywhere in the string.
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-44313631303530365A", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7CC9_PATCH");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-44313630393835375A", "GGL_P24_ST54L_GSMALIVE_DVT_CC9_TOKEN_PATCH");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-44313630393835395A", "GGL_P24_ST54L_GSMALIVE_DVT_CG7_TOKEN_PATCH");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-44313631353630395A", "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI6_PATCH");
        labelMap.put("060C2B060104012A026E010301000607D0026A15E00102-44313631333936305A", "GGL_P24_ST54L_GSMALIVE_EVT1.0_CI6_TOKEN_PATCH");

        // Shares its FE tag with the GGLP22_ST33J entries; only the whole key tells them apart,
        // and the ST54 or ST33 grouping comes from the label text alone.
        labelMap.put("060B2B060104012A026E0103010607D0023415690100-443136313635303441", "GGL_25_ST54L_JP3_PROTO_GSMALIVE_UWBTEST_v1_TOKEN");

        // The GGL_25 labels match neither the 23_ST54L rule nor the 24_ST54L rule, so
        // isUpgradeNeeded returns false for them unless flagged; the ones without TOKEN sort last
        // in the ST54 list.
        labelMap.put("060C2B060104012A026E010301000607D0026A15FA0102-443136313831353241", "GGL_25_ST54L_CI9_PROTO_GSMALIVE_UWBTEST_v1_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A15FA0102-443136313831373841", "GGL_25_ST54L_CI9_PROTO_GSMALIVE_v1");
        labelMap.put("060C2B060104012A026E010301000607D0026A15FA0102-443136313831373842", "GGL_25_ST54L_CI9_PROTO_GSMATEST_v1");

        labelMap.put("060C2B060104012A026E010301000607D0026A15FA0108-443136323331393241", "GGL_25_ST54L_CJ4_EVT_GSMALIVE_v1_TOKEN");
        labelMap.put("060C2B060104012A026E010301000607D0026A15FA0108-443136323331393141", "GGL_25_ST54L_CJ6_EVT_GSMALIVE_v1_TOKEN");

        labelMap.put("060C2B060104012A026E010301000607D0026A15FA0108-443136323434383241", "GGL_25_ST54L_CJ4_EVT_GSMALIVE_v1");
        labelMap.put("060C2B060104012A026E010301000607D0026A15FA0108-443136323434383242", "GGL_25_ST54L_CJ4_EVT_GSMATEST_UWBTEST_v1");

        labelMap.put("060C2B060104012A026E010301000607D0026A15FA0108-443136323434383141", "GGL_25_ST54L_CJ6_EVT_GSMALIVE_v1");
        labelMap.put("060C2B060104012A026E010301000607D0026A15FA0108-443136323434383142", "GGL_25_ST54L_CJ6_EVT_GSMATEST_UWBTEST_v1");


    }
}
