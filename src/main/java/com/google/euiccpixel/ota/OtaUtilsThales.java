/*
 * Static helpers that turn chip OS version and config strings into a certificate type label or one
 * of three fixed arrays of hex command strings, sort image labels into ChipGen values, test
 * patchability tags, and read or write a sysfs path. The methods share no state: each works only
 * on its arguments, the constant arrays and the device flags. The version-to-result rules in
 * getEosCertType and getWipeListCleanCommands use the same substring tests, and both return null
 * for unsupported or null input. ChipModeMap is the only mutable static, filled once by the static
 * initializer.
 */
package com.google.euiccpixel.ota;

import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.logging.OtaLog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * A library of utility methods for use OTA update.
 */
public class OtaUtilsThales {
    /**
     * Values produced by getChipGen; CHIP_GEN_UNKNOWN comes back only for a null or empty label.
     */
    public enum ChipGen {
        CHIP_GEN_UNKNOWN,
        CHIP_GEN_21,
        CHIP_GEN_B3,
        CHIP_GEN_22,
        CHIP_GEN_23,
        CHIP_GEN_24
    }

    /**
     * Public and mutable, filled with keys 0, 1 and 2 by the static block below; a lookup of any
     * other key returns null.
     */
    public static Map<Integer, String> ChipModeMap = new HashMap<>();

    /**
     * Three hex command strings; getWipeListCleanCommands returns this array object itself, so a
     * caller that writes into the result changes it for every later caller.
     */
    private static final String[] CLEAN_P21_DVT_WIPE_LIST_COMMANDS = new String[] {
            "812A1810BE7F2181BA93061615816558294206476F6F676C655F20107E495F7E817E7E817E7E495FFFFF"
                    + "9191950200805F2404209912317F4946B041049D815F571773B1A9295F269F4BC5CC91C2CEE6"
                    + "773985AA305EB22005448497EA552CD970EA58D0D85C726A77ED188FC7A35AFB9D246638"
                    + "2BC3C09C1F6E97281EF001005F37405CB708990BCCB6811B1CCD4A1521716A859B5EC8FB"
                    + "29A1E061F78D94A2D4E9D0EC9AD996558C3A9EB581D61A16856B8F0116324A10C6C99C698"
                    + "F4B37F66E9431",
            "8182181553A60D9002110395011C8001888101105F49410412715FB4FCF113370848C7994979CE93"
                        + "14D7B810D6BCCA9F606E05185AD0C3916E070B1826BB045AAE956D398F4619B2CEE156A0EE8"
                    + "85236A607DFB953A4D2C3",
            "85D6000018B83D7BA726ECF46F67675812B56AC4D1652CB694079D82EF"};

    /**
     * Selected for P22 versions whose config contains neither "ST54_CONFIG_5.1" nor
     * "ST54_CONFIG_5.2".
     */
    private static final String[] CLEAN_P22_DVT_WIPE_LIST_COMMANDS = new String[] {
            "812A1810BE7F2181BA93061631629468854206476F6F676C655F20107E495F7E817E7E817E7E495FFFFF"
                + "9191950200805F2404209912317F4946B041047BDB5365F024E3611358F9671EF5824174C1F777"
                + "E47A45569A0A87F33F75BA58F8133645789BD2E54D290DDFA34F0274782979F63EFE34E86ED2284"
                + "9AE6DD993F001005F37408263096D7CC4C243372E84D3240A2E8BF773523BEB3E018B3D71649C4"
                + "E62CDCD58AB9D3113DC38B0507C7C943925A28CFCDA4D07948BC236B0DB73D4F0CE868B",
            "8182181553A60D9002110395011C8001888101105F494104FF36BB1514188E4C3AA6E3"
                + "F6D392CD1D46FCA444F4A80A7010A0D1EF2D8FA18BDA55AD4DBAC1368AE7ACFA6A"
                + "65A8861473138388697013B195A4283E251AABD3",
            "85D6000018151838CFF9508728E389DDA6BF938E0D6D600E2B12D5A8A2"};

    /**
     * Shared by P21 EVT-class devices and P22 devices with config 5.1 or 5.2.
     */
    private static final String[] CLEAN_P21_P22_EVT_WIPE_LIST_COMMANDS = new String[] {
            "812A1810BE7F2181BA93061612784169204206476F6F676C655F20107E495F7E817E7E817E7E495FFFFF"
                + "9191950200805F2404209912317F4946B0410433466A0B0DB8D9F8503CAF4E2AFCCBA96D9DE9F45"
                + "1A445A4412DFDC175341C15767C977701460ECE1EA4753A184C4C81265CC3D249159895B1D0984"
                + "320A623C9F001005F37407DCB214304A27A237354ED1833B7ED8587B9526C94303B0F03ECE51C75"
                + "EC94E80EAAE8D1C1BDE4820567A6FB31C4E0EBF86DD6CF8E27285953A24F2EBDDB2693",
            "8182181553A60D9002110395011C8001888101105F49410466DC5FEE057F83E42613F88A"
                + "7884C22E980F12BB1970EC36C1CC6F88028788CB3B65F3E5E56AC36BD6D8FA8F881CB1"
                + "D3E7E2850BF772F7D5D88A4918C433F188",
            "85D600001820A674EB4D9A016F52F16C97C450D3E0E6C83612E347C72B"};

    static {
        ChipModeMap.put(0, "MODE_UNKNOWN");
        ChipModeMap.put(1, "MODE_BOOTLOADER");
        ChipModeMap.put(2, "MODE_OS");
    }

    /**
     * Get cert type corresponding to the provided current running eosVersion.
     * @param eOsVersion The provided current running eosVersion.
     * @return cert type on this eosVersion device.
     */
    public static String getEosCertType(String eOsVersion, String eOsConfig) {
        // Null input gives the same null result as an unsupported version, so callers cannot tell
        // the two apart except through the log.
        if (eOsVersion == null || eOsConfig == null) {
            OtaLog.get().e("Get cert type: Invalid version or config");
            return null;
        }

        String certType;
        // The first matching substring wins, so the order matters: a version containing both "P23"
        // and "P22" yields "23".
        if (eOsVersion.contains("24_ST54L")) {
            certType = "24";
        } else if (eOsVersion.contains("P23")) {
            certType = "23";
        } else if (eOsVersion.contains("P22")) {
            // Any other P22 config, including an empty one, is treated as DVT.
            if (eOsConfig.contains("ST54_CONFIG_5.1") || eOsConfig.contains("ST54_CONFIG_5.2")) {
                certType = "P22_EVT";
            } else {
                certType = "P22_DVT";
            }
        } else if (eOsVersion.contains("P21")) {
            // A P21 version containing "EVT" is EVT whatever the config; a P21 DVT version counts
            // as EVT when the config contains 3.3, 3.5 or 3.6. For example, "P21_DVT" with
            // "ST54_CONFIG_3.5" gives "EVT", while the same version with "ST54_CONFIG_3.4" gives
            // "DVT".
            if (eOsVersion.contains("EVT") || (eOsVersion.contains("DVT")
                    && (eOsConfig.contains("ST54_CONFIG_3.3")
                    || eOsConfig.contains("ST54_CONFIG_3.5")
                    || eOsConfig.contains("ST54_CONFIG_3.6")) )) {
                certType = "EVT";
            } else if (eOsVersion.contains("DVT")) {
                certType = "DVT";
            } else {
                // A P21 version containing neither "EVT" nor "DVT" is unsupported.
                certType = null;
                OtaLog.get().e("Unsupported eOsVersion %s or config %s",
                        eOsVersion, eOsConfig);
            }
        } else {
            certType = null;
            OtaLog.get().e("Unsupported eOsVersion %s or config %s", eOsVersion, eOsConfig);
        }
        return certType;
    }

    /**
     * Get WipeList clean commands which can help clean the applet for current running eosVersion.
     * @param eOsVersion The provided current running eosVersion.
     * @return clean commands for this eosVersion device.
     */
    public static String[] getWipeListCleanCommands(String eOsVersion, String eOsConfig) {
        if (eOsVersion == null || eOsConfig == null) {
            OtaLog.get().e("Get clean commands: Invalid version or config");
            return null;
        }

        String[] commandString;
        // Unlike getEosCertType, there are no P23 or "24_ST54L" branches, so those versions reach
        // the final else and return null.
        if (eOsVersion.contains("P22")) {
            if (eOsConfig.contains("ST54_CONFIG_5.1") || eOsConfig.contains("ST54_CONFIG_5.2")) {
                commandString = CLEAN_P21_P22_EVT_WIPE_LIST_COMMANDS;
            } else {
                commandString = CLEAN_P22_DVT_WIPE_LIST_COMMANDS;
            }
        } else if (eOsVersion.contains("P21")) {
            // Same condition as the P21 branch of getEosCertType; keeping the two matched keeps
            // the cert type and the commands consistent for one device.
            if (eOsVersion.contains("EVT") || (eOsVersion.contains("DVT")
                    && (eOsConfig.contains("ST54_CONFIG_3.3")
                    || eOsConfig.contains("ST54_CONFIG_3.5")
                    || eOsConfig.contains("ST54_CONFIG_3.6")) )) {
                commandString = CLEAN_P21_P22_EVT_WIPE_LIST_COMMANDS;
            } else if (eOsVersion.contains("DVT")) {
                commandString = CLEAN_P21_DVT_WIPE_LIST_COMMANDS;
            } else {
                commandString = null;
                OtaLog.get().e("Unsupported eOsVersion %s or config %s", eOsVersion, eOsConfig);
            }
        } else {
            commandString = null;
            // This unsupported case is logged at info level, while the others are logged as
            // errors.
            OtaLog.get().i("Unsupported eOsVersion %s or config %s\n", eOsVersion,
                  eOsConfig);
        }

        return commandString;
    }

    /**
     * Checks for patchability tag is valid.
     *
     * @return true if it is valid tag, false otherwise
     */
    public static boolean isPatchabilityTagValid(String patchabilityTag) {
        // Only the length is checked, not the characters, so "abcdefgh" counts as valid.
        return patchabilityTag != null && patchabilityTag.length() >= 8;
    }

    /**
     * Checks if pachabilityTag corresponds to OFL op
     *
     * @return true if it is OFL patchabilityTag, false otherwise
     */
    public static boolean isPatchabilityTagTypeOfl(String patchabilityTag) {
        if (!isPatchabilityTagValid(patchabilityTag)) {
            return false;
        }

        // OFL type OP is encoded as binary "11110000".
        String patchabilityTagOfl = patchabilityTag.substring(6, 8);
        return patchabilityTagOfl.equals("F0");
    }


    /**
     * Writes to the sysfs entry to enable/disable the SPI clock.
     *
     * @return result of SPI state set Enable/Disable.
     */
    public static boolean writeSpiState(String spiStateSysfsPath, String val) {

        OtaLog.get().d("Writing SPI state setting:" + val);
        // The catch covers failure to open the path. Once it opens, true is returned, because
        // PrintWriter records write errors internally instead of throwing. println writes val
        // followed by a line separator.
        try (PrintWriter outStream = new PrintWriter(new FileOutputStream(spiStateSysfsPath))) {
            outStream.println(val);
            return true;
        } catch (SecurityException | IOException e) {
            // Failure is reported through the return value.
        }
        return false;
    }

    /**
     * Reads the status of SPI clk using sysfs.
     *
     * @return String with message that describes if clk is on/off
     */
    public static String readSpiState(String spiStateSysfsPath) {
        // "not read" is returned if opening or reading fails. readLine returns null for an empty
        // file, so the result can be null.
        String val = "not read";
        try (FileReader fr = new FileReader(spiStateSysfsPath);
             BufferedReader br = new BufferedReader(fr)) {
            val = br.readLine();
            OtaLog.get().d("SPI state setting:" + val);
        } catch (IllegalArgumentException | IOException e) {
            // On failure the default value is returned.
        }
        return val;
    }

    /**
     * Checks run in order and the first hit wins, so a label containing both "B3" and "P22" is B3.
     * Any other non-empty label, such as "P21_DVT" or an arbitrary string, falls through to
     * CHIP_GEN_21.
     */
    public static ChipGen getChipGen(String imageLabel) {
        if (imageLabel == null || imageLabel.isEmpty()) {
            return ChipGen.CHIP_GEN_UNKNOWN;
        }
        if (imageLabel.contains("B3")) {
            return ChipGen.CHIP_GEN_B3;
        }
        if (imageLabel.contains("24_ST54L")) {
            return ChipGen.CHIP_GEN_24;
        }
        if (imageLabel.contains("P23")) {
            return ChipGen.CHIP_GEN_23;
        }
        if (imageLabel.contains("P22")) {
            return ChipGen.CHIP_GEN_22;
        }
        return ChipGen.CHIP_GEN_21;
    }

    /**
     * The imageType argument is passed to getChipGen as an image label.
     */
    public static boolean isNonCompliantImage(String imageType) {
        ChipGen targetImageChip = OtaUtilsThales.getChipGen(imageType);
        // && binds tighter than ||, so each device flag pairs with its own generation test. The
        // result is true when the device's flag is set but the image's generation differs: a Gen22
        // device given a "P23" label gives true. With no flag set, the result is false. A null
        // label maps to CHIP_GEN_UNKNOWN, so it is non-compliant on any flagged device.
        return (DevicesFlags.isGen21Device()
                && !targetImageChip.equals(OtaUtilsThales.ChipGen.CHIP_GEN_21)
                || (DevicesFlags.isB3Device()
                && !targetImageChip.equals(OtaUtilsThales.ChipGen.CHIP_GEN_B3))
                || (DevicesFlags.isGen22Device()
                && !targetImageChip.equals(OtaUtilsThales.ChipGen.CHIP_GEN_22))
                || (DevicesFlags.isGen23Device()
                && !targetImageChip.equals(OtaUtilsThales.ChipGen.CHIP_GEN_23))
                || (DevicesFlags.isGen24Device()
                && !targetImageChip.equals(OtaUtilsThales.ChipGen.CHIP_GEN_24)));
    }
}
