/*
 * Classifies the chip by its OS version and config strings. isChipGenMismatch compares the derived
 * generation with the DeviceSupport device checks, getCertType picks a certificate label, and
 * getCleanCommands picks one of three fixed command arrays. All three test substrings in a fixed
 * order, so the first marker found decides. writeSpiState and readSpiState store and fetch a
 * one-line setting in a given file, and hasF0Marker checks one byte position of hex data.
 */
package app.ese.apdu;

import app.device.DeviceSupport;

import euicc.metrics.EuiccPixelLogger;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class SpiStateUtils {
    /**
     * Names for the integer modes 0 to 2, filled once by the static block; get on any other key
     * returns null, and the HashMap stays writable.
     */
    public static Map<Integer, String> modeNames;

    static {
        modeNames = new HashMap<Integer, String>();
        modeNames.put(0, "MODE_UNKNOWN");
        modeNames.put(1, "MODE_BOOTLOADER");
        modeNames.put(2, "MODE_OS");
    }

    /**
     * Chosen by getCleanCommands for a P21 DVT version whose config has none of 3.3, 3.5 or 3.6;
     * each entry is one hex command string.
     */
    public static final String[] cleanCommandsP21 = {
            "812A1810BE7F2181BA93061615816558294206476F6F676C655F20107E495F7E817E7E817E7E495FFFFF9191950200805F2404209912317F4946B041049D815F571773B1A9295F269F4BC5CC91C2CEE6773985AA305EB22005448497EA552CD970EA58D0D85C726A77ED188FC7A35AFB9D2466382BC3C09C1F6E97281EF001005F37405CB708990BCCB6811B1CCD4A1521716A859B5EC8FB29A1E061F78D94A2D4E9D0EC9AD996558C3A9EB581D61A16856B8F0116324A10C6C99C698F4B37F66E9431",
            "8182181553A60D9002110395011C8001888101105F49410412715FB4FCF113370848C7994979CE9314D7B810D6BCCA9F606E05185AD0C3916E070B1826BB045AAE956D398F4619B2CEE156A0EE885236A607DFB953A4D2C3",
            "85D6000018B83D7BA726ECF46F67675812B56AC4D1652CB694079D82EF"
    };

    /**
     * Chosen by getCleanCommands for a P22 version whose config has neither 5.1 nor 5.2.
     */
    public static final String[] cleanCommandsP22 = {
            "812A1810BE7F2181BA93061631629468854206476F6F676C655F20107E495F7E817E7E817E7E495FFFFF9191950200805F2404209912317F4946B041047BDB5365F024E3611358F9671EF5824174C1F777E47A45569A0A87F33F75BA58F8133645789BD2E54D290DDFA34F0274782979F63EFE34E86ED22849AE6DD993F001005F37408263096D7CC4C243372E84D3240A2E8BF773523BEB3E018B3D71649C4E62CDCD58AB9D3113DC38B0507C7C943925A28CFCDA4D07948BC236B0DB73D4F0CE868B",
            "8182181553A60D9002110395011C8001888101105F494104FF36BB1514188E4C3AA6E3F6D392CD1D46FCA444F4A80A7010A0D1EF2D8FA18BDA55AD4DBAC1368AE7ACFA6A65A8861473138388697013B195A4283E251AABD3",
            "85D6000018151838CFF9508728E389DDA6BF938E0D6D600E2B12D5A8A2"
    };

    /**
     * Chosen by getCleanCommands for a P22 version with config 5.1 or 5.2, and for the P21
     * versions that getCertType labels EVT.
     */
    public static final String[] cleanCommandsP22Config = {
            "812A1810BE7F2181BA93061612784169204206476F6F676C655F20107E495F7E817E7E817E7E495FFFFF9191950200805F2404209912317F4946B0410433466A0B0DB8D9F8503CAF4E2AFCCBA96D9DE9F451A445A4412DFDC175341C15767C977701460ECE1EA4753A184C4C81265CC3D249159895B1D0984320A623C9F001005F37407DCB214304A27A237354ED1833B7ED8587B9526C94303B0F03ECE51C75EC94E80EAAE8D1C1BDE4820567A6FB31C4E0EBF86DD6CF8E27285953A24F2EBDDB2693",
            "8182181553A60D9002110395011C8001888101105F49410466DC5FEE057F83E42613F88A7884C22E980F12BB1970EC36C1CC6F88028788CB3B65F3E5E56AC36BD6D8FA8F881CB1D3E7E2850BF772F7D5D88A4918C433F188",
            "85D600001820A674EB4D9A016F52F16C97C450D3E0E6C83612E347C72B"
    };

    /**
     * Determines if the chip generation differs from supported device generations
     * @param eOsVersion The OS version string from the eUICC, other methods/vars use the
     *                   abbreviated name osVersion
     * @return True if mismatch between chip and supported device generations, false otherwise
     */
    public static boolean isChipGenMismatch(String eOsVersion) {
        // Order matters: B3 is tested first, 25 before 24 and P23 before P22, and any non-empty
        // string with none of these markers counts as generation 21, not unknown. For example
        // "X_P23_Y" gives CHIP_GEN_23, which on a Gen22 device returns true.
        ChipGen chipGen;

        // CHIP_GEN_UNKNOWN equals no expected generation, so it reports a mismatch on any device
        // one of the DeviceSupport checks matches, and false on a device none of them matches.
        if (eOsVersion == null || eOsVersion.isEmpty()) {
            chipGen = ChipGen.CHIP_GEN_UNKNOWN;
        }
        else if (eOsVersion.contains("B3")) {
            chipGen = ChipGen.CHIP_GEN_B3;
        }
        else if (eOsVersion.contains("25_ST54L")) {
            chipGen = ChipGen.CHIP_GEN_25;
        }
        else if (eOsVersion.contains("24_ST54L")) {
            chipGen = ChipGen.CHIP_GEN_24;
        }
        else if (eOsVersion.contains("P23")) {
            chipGen = ChipGen.CHIP_GEN_23;
        }
        else if (eOsVersion.contains("P22")) {
            chipGen = ChipGen.CHIP_GEN_22;
        }
        else {
            chipGen = ChipGen.CHIP_GEN_21;
        }

        // There must be no mismatch between the chip generation and the device
        return (DeviceSupport.isGen21Device() && !chipGen.equals(ChipGen.CHIP_GEN_21)) ||
                (DeviceSupport.isB3Device() && !chipGen.equals(ChipGen.CHIP_GEN_B3)) ||
                (DeviceSupport.isGen22Device() && !chipGen.equals(ChipGen.CHIP_GEN_22)) ||
                (DeviceSupport.isGen23Device() && !chipGen.equals(ChipGen.CHIP_GEN_23)) ||
                (DeviceSupport.isGen24Device() && !chipGen.equals(ChipGen.CHIP_GEN_24)) ||
                (DeviceSupport.isGen25Device() && !chipGen.equals(ChipGen.CHIP_GEN_25));

    }

    /**
     * Results come from early returns inside the branches; certType is never reassigned, so each
     * unsupported or null input returns null after an error log. Example: "P22" with config
     * "ST54_CONFIG_5.2" gives "P22_EVT", while any other config gives "P22_DVT".
     */
    public static String getCertType(String osVersion, String config) {
        String certType = null;
        if (osVersion != null && config != null) {
            if (osVersion.contains("25_ST54L")) {
                return "25";
            } else if (osVersion.contains("24_ST54L")) {
                return "24";
            } else if (osVersion.contains("P23")) {
                return "23";
            } else if (osVersion.contains("P22")) {
                if (config.contains("ST54_CONFIG_5.1") || config.contains("ST54_CONFIG_5.2")) {
                    return "P22_EVT";
                } else {
                    return "P22_DVT";
                }
            } else if (osVersion.contains("P21")) {
                // An osVersion containing EVT wins outright; DVT counts as EVT only with config
                // 3.3, 3.5 or 3.6 and otherwise as DVT, and a P21 string with neither tag is
                // unsupported.
                if (osVersion.contains("EVT") || (osVersion.contains("DVT") && (
                        config.contains("ST54_CONFIG_3.3") || config.contains("ST54_CONFIG_3.5") ||
                                config.contains("ST54_CONFIG_3.6")))) {
                    return "EVT";
                } else if (osVersion.contains("DVT")) {
                    return "DVT";
                } else {
                    EuiccPixelLogger.getInstance().error("Unsupported eOsVersion %s or config %s",
                            osVersion, config);
                }
            } else {
                EuiccPixelLogger.getInstance().error("Unsupported eOsVersion %s or config %s",
                        osVersion, config);
            }
        } else {
            EuiccPixelLogger.getInstance().error("Get cert type: Invalid version or config");
        }
        return certType;
    }

    /**
     * Eight hex characters cover four bytes, enough for hasF0Marker to read characters 6 and 7
     * without substring throwing.
     */
    public static boolean isLongEnough(String data) {
        return data != null && data.length() >= 8;
    }

    /**
     * Checks whether the data carries the "F0" marker at characters 6 to 8.
     *
     * @param data hex data to check
     */
    public static boolean hasF0Marker(String data) {
        if (!isLongEnough(data)) {
            return false;
        }

        // Characters 6 and 7 are the fourth byte; the comparison is case-sensitive, so "f0" does
        // not match. Example: "010203F0" returns true.
        if (data.substring(6, 8).equals("F0")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns one of the shared static arrays itself, so a caller that changes an element changes
     * it for every later call; returns null for null input or any version other than P21 or P22,
     * such as P23.
     */
    public static String[] getCleanCommands(String osVersion, String config) {
        String[] cleanCommands = null;
        if (osVersion != null && config != null) {
            if (osVersion.contains("P22")) {
                if (config.contains("ST54_CONFIG_5.1") || config.contains("ST54_CONFIG_5.2")) {
                    cleanCommands = cleanCommandsP22Config;
                } else {
                    cleanCommands = cleanCommandsP22;
                }
            } else if (osVersion.contains("P21")) {
                if (osVersion.contains("EVT") || (osVersion.contains("DVT") && (
                        config.contains("ST54_CONFIG_3.3") || config.contains("ST54_CONFIG_3.5") ||
                                config.contains("ST54_CONFIG_3.6")))) {
                    cleanCommands = cleanCommandsP22Config;
                } else if (osVersion.contains("DVT")) {
                    cleanCommands = cleanCommandsP21;
                } else {
                    EuiccPixelLogger.getInstance().error("Unsupported eOsVersion %s or config %s",
                            osVersion, config);
                }
            } else {
                EuiccPixelLogger.getInstance().info("Unsupported eOsVersion %s or config %s\n",
                        osVersion, config);
            }
        } else {
            EuiccPixelLogger.getInstance().error("Get clean commands: Invalid version or config");
        }
        return cleanCommands;
    }

    /**
     * Creates or truncates the file and writes data plus a line separator. PrintWriter does not
     * throw on write errors, so the IOException caught comes from opening the file, and true means
     * the file opened and the text went to the writer.
     */
    public static boolean writeSpiState(String fileName, String data) {
        boolean success = false;

        EuiccPixelLogger.getInstance().debug("Writing SPI state setting:" + data);
        try (PrintWriter out = new PrintWriter(new FileOutputStream(fileName))) {
            out.println(data);
            success = true;
        } catch (SecurityException | IOException e) {
            String errorMessage = "SPI state setting failed: " + e.getMessage();
            EuiccPixelLogger.getInstance().error("%s", errorMessage);
        }
        return success;
    }

    /**
     * Returns the first line without its terminator, null for an empty file, and the placeholder
     * "not read" if opening or reading fails, so callers must tell these apart from real content.
     */
    public static String readSpiState(String fileName) {
        String fileContent = "not read";
        try (FileReader fr = new FileReader(fileName)) {
            fileContent = new BufferedReader(fr).readLine();
            EuiccPixelLogger.getInstance().debug("SPI state setting:" + fileContent);
        } catch (IllegalArgumentException | IOException e) {
            StringBuilder sb = new StringBuilder();
            EuiccPixelLogger.getInstance().error("%s", sb.append("Read: IO Exception: ").append(e.getMessage()).toString());
        }

        return fileContent;
    }

    public enum ChipGen {
        /**
         * Unknown chip generation
         */
        CHIP_GEN_UNKNOWN,
        /**
         * P21 chip generation
         */
        CHIP_GEN_21,
        /**
         * B3 chip generation
         */
        CHIP_GEN_B3,
        /**
         * P22 chip generation
         */
        CHIP_GEN_22,
        /**
         * P23 chip generation
         */
        CHIP_GEN_23,
        /**
         * ST54L 24 chip generation
         */
        CHIP_GEN_24,
        /**
         * ST54L 25 chip generation
         */
        CHIP_GEN_25,
    }

}
