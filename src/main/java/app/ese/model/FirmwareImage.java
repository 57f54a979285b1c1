/*
 * Turns a firmware image's product and build identifiers into a readable image name, then uses
 * those names to decide whether an upgrade may keep data and which images go into two sorted
 * listings. A static table, filled once at class load, maps "productId-buildId" keys to names. A
 * second static set is derived from that table's values during the same initialization, so the two
 * static blocks must keep their order. imageName() builds the key from the instance fields and
 * falls back to the raw key. supportsDataRetention() and the list methods work only on names, by
 * substring tests and exact set lookups.
 */
package app.ese.model;

import euicc.metrics.EuiccPixelLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FirmwareImage {
    public String platform;
    /**
     * Joined with buildId as "productId-buildId" to form the lookup key in imageNames; a null or
     * empty value makes imageName() return "unknown_image".
     */
    public String productId;
    public String variant;
    /**
     * Second half of the lookup key; exposed unchanged by getBuildId().
     */
    public String buildId;

    /**
     * Public, mutable and not final, so code elsewhere can add or replace entries; the static
     * blocks below only ever add. Keys are opaque strings matched exactly, so case and every digit
     * matter. Several keys map to the same name (see the pairs below), so the mapping is
     * many-to-one and names cannot be turned back into a unique key.
     */
    public static Map<String, String> imageNames = new HashMap<>();
    static {
        // Maps "<productId>-<buildId>" keys to readable image names
        imageNames.put("060A2B060104012A026E01030607D0023415120200-43303030303030303741",
                       "GGL_ST33J_GSMALIVE_EVT_1.0");
        // Each put adds one exact key; putting a key that already exists would silently replace
        // the earlier name, because HashMap keeps only the last value.
        imageNames.put("060A2B060104012A026E01030607D0023F15240102-443135333933343641",
                       "GGL_ST54K_TEST_PROTO1.1");
        imageNames.put("060A2B060104012A026E01030607D0023F15240108-443135343038393441",
                       "GGL_ST54K_GSMALIVE_EVT_1.0");
        imageNames.put("060A2B060104012A026E01030607D0023F15240111-7072652D4454563031",
                       "GGL_ST54K_PreDVT_1.0");
        imageNames.put("060A2B060104012A026E01030607D0023F15240112-443135343439373641",
                       "GGL_ST54K_DVT_2.0_TOKEN");
        imageNames.put("060A2B060104012A026E01030607D0023F15240112-443135343633343641",
                       "GGL_ST54K_DVT_2.0");
        imageNames.put("060A2B060104012A026E01030607D0023F15240112-443135353032393441",
                       "GGL_ST54K_DVT_2.0_EVT_Certs");
        imageNames.put("060A2B060104012A026E01030607D0023F15240112-443135353431323541",
                       "GGL_ST54K_DVT_2.0_Patch_CCC");
        imageNames.put("060A2B060104012A026E01030607D0023F15240112-443135353633353041",
                       "GGL_ST54K_DVT_2.0_Patch_CCC_USRA2.1");
        imageNames.put("060A2B060104012A026E01030607D0023F15240112-443135353633353042",
                       "GGL_ST54K_DVT_2.0_Patch_CCC_USRA2.2");
        imageNames.put("060A2B060104012A026E01030607D0023F15240112-443135343734303441",
                       "GGL_B3_ST54K_PROTO1_1.0");
        imageNames.put("060A2B060104012A026E01030607D0023F15240112-443135353439333241",
                       "GGL_B3_ST54K_EVT1.1");
        imageNames.put("060A2B060104012A026E01030607D0023F15240112-443135353439343143",
                       "GGL_B3_ST54K_EVT1.1_V2_TOKEN");
        imageNames.put("060A2B060104012A026E01030607D0023F15240112-443135353439343144",
                       "GGL_B3_ST54K_EVT1.1_V2");
        imageNames.put("060A2B060104012A026E01030607D0023F15240112-443135353439343142",
                       "GGL_B3_ST54K_EVT1.1_TEST");
        imageNames.put("060A2B060104012A026E01030607D0023F15460106-443135363337323241",
                       "GGL_P22_ST54K_GSMALIVE_EVT1.1");
        // Same name as the entry above under a different build suffix, so both builds resolve to
        // one name and that name appears twice in values().
        imageNames.put("060A2B060104012A026E01030607D0023F15460106-443135363431383441",
                       "GGL_P22_ST54K_GSMALIVE_EVT1.1");
        imageNames.put("060A2B060104012A026E01030607D0023F15460106-443135363431383442",
                       "GGL_P22_ST54K_GSMATEST_EVT1.1");
        imageNames.put("060A2B060104012A026E01030607D0023F15460110-443135363737303441",
                       "GGL_P22_ST54K_GSMALIVE_DVT");
        // Again reuses the name of the previous entry; name-based checks cannot tell these two
        // builds apart.
        imageNames.put("060A2B060104012A026E01030607D0023F15460110-443135363737313041",
                       "GGL_P22_ST54K_GSMALIVE_DVT");
        imageNames.put("060A2B060104012A026E01030607D0023F15460110-443135363737313042",
                       "GGL_P22_ST54K_GSMATEST_DVT");
        imageNames.put("060B2B060104012A026E0103010607D0023415610004-443135363031383541",
                       "GGL_ST33J_GSMALIVE_M4_EVT1.0_TOKEN");
        imageNames.put("060B2B060104012A026E0103010607D0023415610004-443135363032373741",
                       "GGL_ST33J_GSMALIVE_M4_GSMA2.3_EVT1.0_V2");
        imageNames.put("060B2B060104012A026E0103010607D0023415690100-443135363739373441",
                       "GGLP22_ST33J_GSMALIVE_DVT1.0_TOKEN");
        imageNames.put("060B2B060104012A026E0103010607D0023415690100-443135363739373541",
                       "GGLP22_ST33J_GSMALIVE_DVT1.0");
        imageNames.put("060B2B060104012A026E0103010607D0023415690100-443135363739373542",
                       "GGLP22_ST33J_GSMATEST_DVT1.0");
        // Shares its name with the entry four lines up, so both keys are reported as one image.
        imageNames.put("060B2B060104012A026E0103010607D0023415690100-443135373736383941",
                       "GGLP22_ST33J_GSMALIVE_DVT1.0_TOKEN");
        imageNames.put("060A2B060104012A026E01030607D0026A159B0100-443135313835343941",
                       "GGL_P23_ST54L_GSMALIVE_M1_PROTO");
        imageNames.put("060A2B060104012A026E01030607D0026A159B0101-443135383133333941",
                       "GGL_P23_ST54L_GSMALIVE_M2_PROTO1.1_TOKEN");
        imageNames.put("060A2B060104012A026E01030607D0026A159B0101-443135383133333942",
                       "GGL_P23_ST54L_GSMALIVE_M2_PROTO1.1");
        imageNames.put("060A2B060104012A026E01030607D0026A159B0101-443135383133333943",
                       "GGL_P23_ST54L_GSMATEST_M2_PROTO1.1");
        imageNames.put("060A2B060104012A026E01030607D0026A159B0102-443135383831363541",
                       "GGL_P23_ST54L_GSMALIVE_M3_EVT1.0_TOKEN");
        imageNames.put("060A2B060104012A026E01030607D0026A159B0102-443135383831363542",
                       "GGL_P23_ST54L_GSMALIVE_M3_EVT1.0");
        imageNames.put("060A2B060104012A026E01030607D0026A159B0102-443135383831363543",
                       "GGL_P23_ST54L_GSMATEST_M3_EVT1.0");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0103-443135383831363544",
                       "GGL_P23_ST54L_GSMALIVE_M3.1_EVT1.0");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0103-443135383831363545",
                       "GGL_P23_ST54L_GSMATEST_M3.1_EVT1.0");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0106-443135393435383641",
                       "GGL_P23_ST54L_GSMATEST_M3.5_mDK2.2Build5_FIXDATA");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0108-443135393438353041",
                       "GGL_P23_ST54L_GSMALIVE_M4.0_DVT1.0_TOKEN");
        // Its build half matches an earlier entry's key, but the product half differs, so it gets
        // a different name; a match needs both halves.
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0108-443135313835343941",
                       "GGL_P23_ST54L_GSMATEST_M4.0_FIXDATA");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0108-443135393534343341",
                       "GGL_P23_ST54L_GSMALIVE_M4.1_DVT1.0_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0108-443135393534343342",
                       "GGL_P23_ST54L_GSMALIVE_M4.1_DVT1.0");
        // The doubled prefix is the exact string listed in excludedImages, and lookups there
        // compare exact spellings, so renaming this value needs the same change in that set or the
        // image reappears in listings.
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0108-443135393535343741",
                       "GGL_GGL_P23_ST54L_GSMATEST_M4.1_DVT1.0_QorvoTEST");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0108-443135393539313241",
                       "GGL_P23_ST54L_GSMALIVE_M4.2_DVT1.0_QorvoTEST");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0109-443135393632303141",
                       "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0109-443135393632373241",
                       "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0109-443135393632373341",
                       "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0_QorvoTEST");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0109-443135393632373342",
                       "GGL_P23_ST54L_GSMATEST_M5.0_PVT1.0_QorvoTEST");
        // Lacks the "GGL" substring, so the listing methods skip it whatever excludedImages holds.
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0109-443135393639363041",
                       "THA_P23_ST54L_M5_PVT1.0_FELICA_FMCT_TEST_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0109-443135393736313841",
                       "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0_ppVersion_Fixed");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0109-443135393933333741",
                       "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0_ppVersion_Fixed_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A159B0109-443135393730303941",
                       "GGL_P24_ST54L_GSMATEST_M5.0_PROTO1.0_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136303733353641",
                       "GGL_P24_ST54L_GSMALIVE_M5.0_EVT1.1_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136303833393941",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.1_QrvTEST");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136303833393942",
                       "GGL_P24_ST54L_GSMATEST_534-1.1_EVT1.1_QrvTEST");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136303938353741",
                       "GGL_P24_ST54L_GSMALIVE_DVT_CC9_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136303938353742",
                       "GGL_P24_ST54L_GSMALIVE_DVT_CC9_v2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313035303641",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CC9");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313035303643",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CC9_v2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136303938353941",
                       "GGL_P24_ST54L_GSMALIVE_DVT_CG7_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136303938353942",
                       "GGL_P24_ST54L_GSMALIVE_DVT_CG7_v2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313035303642",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313035303644",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7_v2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313038383641",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7_QrTST_FMCT");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313038383642",
                       "GGL_P24_ST54L_GSMATEST_534-1.1_DVT_CG7_QrTST_FMCT");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313138303241",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7_QrTST_FMCT2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313138303242",
                       "GGL_P24_ST54L_GSMATEST_534-1.1_DVT_CG7_QrTST_FMCT2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313339363041",
                       "GGL_P24_ST54L_GSMALIVE_EVT1.0_CI6_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313339363042",
                       "GGL_P24_ST54L_GSMALIVE_EVT1.0_CI6_v2_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313339363141",
                       "GGL_P24_ST54L_GSMALIVE_EVT1.0_CI7_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313536303941",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI6");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313536303942",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI6_v2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136313536303943",
                       "GGL_P24_ST54L_GSMATEST_534-1.1_EVT1.0_CI6_v2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136323737343741",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI7_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-443136323737343742",
                       "GGL_P24_ST54L_GSMATEST_534-1.1_EVT1.0_CI7_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-44313631303530365A",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7CC9_PATCH");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-44313630393835375A",
                       "GGL_P24_ST54L_GSMALIVE_DVT_CC9_TOKEN_PATCH");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-44313630393835395A",
                       "GGL_P24_ST54L_GSMALIVE_DVT_CG7_TOKEN_PATCH");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-44313631353630395A",
                       "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI6_PATCH");
        imageNames.put("060C2B060104012A026E010301000607D0026A15E00102-44313631333936305A",
                       "GGL_P24_ST54L_GSMALIVE_EVT1.0_CI6_TOKEN_PATCH");
        imageNames.put("060B2B060104012A026E0103010607D0023415690107-443136313635303441",
                       "GGL_25_ST33J_JP3_PROTO_GSMALIVE_UWBTEST_v1_TOKEN");
        imageNames.put("060B2B060104012A026E0103010607D0023415690107-443136313635303442",
                       "GGL_25_ST33J_JP3_EVT_GSMALIVE_v1");
        imageNames.put("060B2B060104012A026E0103010607D0023415690107-443136313635303443",
                       "GGL_25_ST33J_JP3_EVT_GSMATEST_v1");
        // Names here contain "CI9", which the retention filter below tests for, so these images
        // never support data retention.
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0102-443136313831353241",
                       "GGL_25_ST54L_CI9_PROTO_GSMALIVE_v1_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0102-443136313831373841",
                       "GGL_25_ST54L_CI9_PROTO_GSMALIVE_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0102-443136313831373842",
                       "GGL_25_ST54L_CI9_PROTO_GSMATEST_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136323331393241",
                       "GGL_25_ST54L_CJ4_EVT_GSMALIVE_v2_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136323331393141",
                       "GGL_25_ST54L_CJ6_EVT_GSMALIVE_v2_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0108-443136323434383241",
                       "GGL_25_ST54L_CJ4_EVT_GSMALIVE_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136323434383243",
                       "GGL_25_ST54L_CJ4_EVT_GSMALIVE_v2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0108-443136323434383242",
                       "GGL_25_ST54L_CJ4_EVT_GSMATEST_UWBTEST_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136323434383244",
                       "GGL_25_ST54L_CJ4_EVT_GSMATEST_v2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0108-443136323434383141",
                       "GGL_25_ST54L_CJ6_EVT_GSMALIVE_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136323434383143",
                       "GGL_25_ST54L_CJ6_EVT_GSMALIVE_v2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0108-443136323434383142",
                       "GGL_25_ST54L_CJ6_EVT_GSMATEST_UWBTEST_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136323434383144",
                       "GGL_25_ST54L_CJ6_EVT_GSMATEST_v2");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136323730323541",
                       "GGL_25_ST54L_CJ4_EVT_GSMALIVE_FMCT_TEST_v1");
        // The names from this block on pass every substring test in the retention filter, so they
        // end up in retentionImages.
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136333930313341",
                       "GGL_26_ST54L_PROTO_GSMALIVE_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136333930313342",
                       "GGL_26_ST54L_PROTO_GSMATEST_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136343338343841",
                       "GGL_26_ST54L_CM0_EVT1.0_GSMALIVE_v1_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136343532373341",
                       "GGL_26_ST54L_CM0_EVT1.0_GSMALIVE_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136343532373342",
                       "GGL_26_ST54L_CM0_EVT1.0_GSMATEST_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136343338343741",
                       "GGL_26_ST54L_CM3_EVT1.0_GSMALIVE_v1_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136343532373441",
                       "GGL_26_ST54L_CM3_EVT1.0_GSMALIVE_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136343532373442",
                       "GGL_26_ST54L_CM3_EVT1.0_GSMATEST_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136343630383441",
                       "GGL_26_ST54L_CM8_EVT1.1_GSMALIVE_v1_TOKEN");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136343835383141",
                       "GGL_26_ST54L_CM8_EVT1.1_GSMALIVE_v1");
        imageNames.put("060C2B060104012A026E010301000607D0026A15FA0109-443136343835383142",
                       "GGL_26_ST54L_CM8_EVT1.1_GSMATEST_v1");
    }

    /**
     * Filled once from imageNames.values() when the class loads; entries added to imageNames later
     * are not reflected here. Because it reads the table, this block must stay after the block
     * that fills imageNames, or the set would be built from an empty map.
     */
    public static final HashSet<String> retentionImages = new HashSet<>();
    static {
        // Every known image except those of the older platforms listed here
        for (String image : imageNames.values()) {
            // A name is kept only if none of the substrings occur anywhere in it, not just at the
            // start. For example, "GGL_26_ST54L_CM0_EVT1.0_GSMALIVE_v1" passes every test and is
            // kept, while "GGL_25_ST54L_CI9_PROTO_GSMALIVE_v1" fails on "CI9".
            if (!image.contains("ST33") && !image.contains("GGL_ST54K") && !image.contains("GGL_B3_ST54K")
                && !image.contains("GGL_P22_ST54K") && !image.contains("GGL_P23_ST54L")
                && !image.contains("THA_P23_ST54L") && !image.contains("GGL_P24_ST54L")
                && !image.contains("CI9")) {
                // Being a set, a name reached from two keys is stored once.
                retentionImages.add(image);
            }
        }
    }

    // Images left out of the listings below
    public static final Set<String> excludedImages = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "GGL_25_ST54L_CJ4_EVT_GSMALIVE_v1",
        "GGL_25_ST54L_CJ4_EVT_GSMATEST_UWBTEST_v1",
        "GGL_25_ST54L_CJ6_EVT_GSMALIVE_v1",
        "GGL_25_ST54L_CJ6_EVT_GSMATEST_UWBTEST_v1",
        "GGL_B3_ST54K_EVT1.1",
        "GGL_B3_ST54K_PROTO1_1.0",
        "GGL_GGL_P23_ST54L_GSMATEST_M4.1_DVT1.0_QorvoTEST",
        "GGL_P22_ST54K_GSMALIVE_EVT1.1",
        "GGL_P22_ST54K_GSMATEST_DVT",
        "GGL_P22_ST54K_GSMATEST_EVT1.1",
        "GGL_P23_ST54L_GSMALIVE_M1_PROTO",
        "GGL_P23_ST54L_GSMALIVE_M2_PROTO1.1",
        "GGL_P23_ST54L_GSMALIVE_M3.1_EVT1.0",
        "GGL_P23_ST54L_GSMALIVE_M4.1_DVT1.0",
        "GGL_P23_ST54L_GSMALIVE_M4.2_DVT1.0_QorvoTEST",
        "GGL_P23_ST54L_GSMATEST_M2_PROTO1.1",
        "GGL_P23_ST54L_GSMATEST_M3.1_EVT1.0",
        "GGL_P23_ST54L_GSMATEST_M3.5_mDK2.2Build5_FIXDATA",
        "GGL_P23_ST54L_GSMATEST_M3_EVT1.0",
        "GGL_P23_ST54L_GSMATEST_M4.0_FIXDATA",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CC9",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7CC9_PATCH",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7_QrTST_FMCT",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI6",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI6_PATCH",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.1_QrvTEST",
        "GGL_P24_ST54L_GSMALIVE_DVT_CC9_v2",
        "GGL_P24_ST54L_GSMALIVE_DVT_CG7_v2",
        "GGL_P24_ST54L_GSMATEST_534-1.1_DVT_CG7_QrTST_FMCT",
        "GGL_P24_ST54L_GSMATEST_534-1.1_EVT1.1_QrvTEST",
        "GGL_ST33J_GSMALIVE_M4_GSMA2.3_EVT1.0_V2",
        "GGL_ST54K_DVT_2.0_EVT_Certs",
        "GGL_ST54K_DVT_2.0_Patch_CCC",
        "GGL_ST54K_DVT_2.0_Patch_CCC_USRA2.1",
        "GGL_ST54K_DVT_2.0_Patch_CCC_USRA2.2",
        "GGL_ST54K_GSMALIVE_EVT_1.0",
        "GGL_ST54K_PreDVT_1.0",
        "GGL_ST54K_TEST_PROTO1.1",
        "THA_P23_ST54L_M5_PVT1.0_FELICA_FMCT_TEST_v1"
    )));

    /**
     * Gets the readable name by exact lookup of "productId-buildId". An unknown pair yields the
     * key itself: productId "A" with buildId "B" returns "A-B". That raw key is never in
     * retentionImages or the listings.
     */
    public String imageName() {
        // Both halves must be non-null and non-empty; otherwise the fixed "unknown_image" is
        // returned, so no key is ever built with a missing half.
        if (productId != null && !productId.isEmpty() && buildId != null && !buildId.isEmpty()) {
            String imageKey = String.format("%s-%s", productId, buildId);
            return imageNames.getOrDefault(imageKey, imageKey);
        } else {
            return "unknown_image";
        }
    }

    /**
     * Compares this image's name with hwVersion, which must be a readable image name (not a key)
     * because it is looked up in retentionImages by exact match. Returns true only when both names
     * are in that set and agree on "GSMALIVE"; every other path returns false, and all but the
     * null path log a line first.
     */
    public boolean supportsDataRetention(String hwVersion) {
        // A null target is rejected before any lookup or logging.
        if (hwVersion == null) {
            return false;
        }
        // An unmapped product/build pair gives the raw key here, which fails the set check below.
        String imageName = imageName();
        // Both names must pass the retention filter. Example: current
        // "GGL_26_ST54L_CM0_EVT1.0_GSMALIVE_v1" against target
        // "GGL_25_ST54L_CI9_PROTO_GSMALIVE_v1" fails here, because the target contains "CI9".
        if (retentionImages.contains(imageName) && retentionImages.contains(hwVersion)) {
            // Both images must be on the same side of GSMALIVE
            if (imageName.contains("GSMALIVE") == hwVersion.contains("GSMALIVE")) {
                // Example: "GGL_26_ST54L_CM0_EVT1.0_GSMALIVE_v1" to
                // "GGL_26_ST54L_CM3_EVT1.0_GSMALIVE_v1" reaches this line, since both contain
                // "GSMALIVE".
                return true;
            }
            // Reached when both are retention images but only one contains "GSMALIVE", e.g. the
            // CM0 GSMALIVE image against the CM0 GSMATEST image.
            EuiccPixelLogger.getInstance().info("Cert conversion won't support firmware upgrade with data retention.");
            return false;
        } else {
            // Covers an unknown current image, an unmapped key and a target outside the retention
            // set alike; the message does not say which side failed.
            EuiccPixelLogger.getInstance().info("Current or target image doesn't support data retention.");
            return false;
        }
    }

    /**
     * Filters the table's names by substring, drops any containing "TOKEN" and any listed in
     * excludedImages, then sorts them. Names with no "_" after "GGL" sort before those with
     * "GGL_", because natural String order compares characters by code, and 'P' comes before '_'.
     * There is no distinct step, so a name mapped from two keys would be listed twice. The list is
     * rebuilt on every call.
     */
    public static List<String> listSt33Images() {
        return imageNames.values().stream()
                .filter(name -> name.contains("GGL") && name.contains("ST33") && !name.contains("TOKEN") && !excludedImages.contains(name))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Same pipeline as listSt33Images with a different family substring. For example,
     * "GGL_P22_ST54K_GSMALIVE_DVT" is stored under two keys and not excluded, so it appears twice
     * in the result.
     */
    public static List<String> listSt54Images() {
        return imageNames.values().stream()
                .filter(name -> name.contains("GGL") && name.contains("ST54") && !name.contains("TOKEN") && !excludedImages.contains(name))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Returns the field as it is, which may be null or empty.
     */
    public String getBuildId() {
        return buildId;
    }
}
