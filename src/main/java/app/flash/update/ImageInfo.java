/*
 * Builds the flashing parameters for one firmware image from a Triplet and the application config.
 * Field initializers read the config of OtaApplication.instance before the constructor body runs,
 * so that instance must exist before any ImageInfo is created. The constructor then picks one of
 * three chip profiles (part number, SPI device, device code) by matching the Triplet title against
 * configured image-type names. It lets optional Triplet values override the owner id and the part
 * number, and callers read the result through the getters and toString.
 */
package app.flash.update;

import app.device.DeviceSupport;
import app.ese.model.Triplet;

import com.google.euiccpixel.OtaApplication;

public class ImageInfo {

    /**
     * Hex string constant that the constructor copies into certIdsEcka; it is not parsed anywhere
     * in this class.
     */
    public String certHex = "7F2181E5930532303030374210EE186D6FDE158C9EA21B8B630C2266875F2010AA9DB6F4B0836ED473D44869A1195A6E950200805F2504201705115F2404202705097319C80101C914288EADD5D293778DA870E665497B7843301556FA7F4946B041040C53C0BA4FA48B26D4518D8F3B68279E95D54D1957863EBEF6F05CAEA1AD3200F082843D69085E4C20A87A724098D1A1F6A6D4557955167FBE3A7DE021472080F001005F374010C899BCCC4F49F858597304B5CEF0CC2FE69AF3DF74BB9E401B230CDE4F7A6B228B0F5AFBDAA78E3E559E8D0D728F6276FC60E22BCCF9B6F8D5E22EF93FE6AA";
    public String certIdsEcka;
    public String codeM = null;

    public String imageUrl;
    public String ownerId;
    public String partNumber;
    public boolean dataRetentionSupported;
    public String deviceCode;

    public String defaultImageUrl = "https://firmware.example:38901/pbl/int12/v1.0/getPreSeriesImage";
    public String defaultOwnerId = OtaApplication.instance.getConfig().getDefaultOwnerId();
    public String partNumberPrimary = OtaApplication.instance.getConfig().getDefaultPartP23Chip1();
    public String partNumberSecondary = OtaApplication.instance.getConfig().getDefaultPartChip2();
    public String defaultPartNumber = OtaApplication.instance.getConfig().getDefaultPartChip1();

    public String imageTypePrimary = OtaApplication.instance.getConfig().getDefaultNameP23Chip1();
    public String imageTypeSecondary = OtaApplication.instance.getConfig().getDefaultNameChip2();
    public String imageTypeFallback = OtaApplication.instance.getConfig().getDefaultNameChip1();

    public String imageType;
    public String spiDev;

    public String spiDevicePrimary = OtaApplication.instance.getConfig().getDefaultSpiP23Chip1();
    public String spiDeviceSecondary = OtaApplication.instance.getConfig().getDefaultSpiChip2();
    public String spiDeviceDefault = OtaApplication.instance.getConfig().getDefaultSpiChip1();

    public String codeMPrimary = OtaApplication.instance.getConfig().getDefaultReaderP23Chip1();
    public String codeMSecondary = OtaApplication.instance.getConfig().getReaderForUpgradeChip2();
    public String codeMDefault = OtaApplication.instance.getConfig().getDefaultReaderChip1();

    public ImageInfo(Triplet imageInfo) {

        String defaultImageP23Chip1 = OtaApplication.instance.getConfig().getDefaultImageP23Chip1();
        String defaultImageP21Chip1 = OtaApplication.instance.getConfig().getDefaultImageP21Chip1();
        String defaultImageP21Chip2 = OtaApplication.instance.getConfig().getDefaultImageP21Chip2();

        certIdsEcka = this.certHex;
        // Every instance starts with the same default image URL, and nothing in this class changes
        // it afterwards.
        imageUrl = defaultImageUrl;

        this.imageType = imageInfo.title;
        // A null or empty Triplet value falls back to the configured default owner id.
        this.ownerId = imageInfo.value != null && !imageInfo.value.isEmpty() ? imageInfo.value : defaultOwnerId;

        // chip-specific part number, SPI device and device code
        if (imageType.contains(imageTypePrimary)) {
            // The title must be non-null because contains is called on it. The primary name is
            // tested first, so a title containing both the primary and fallback names gets the
            // primary profile, and a title matching neither gets the secondary profile.
            partNumber = partNumberPrimary;
            spiDev = spiDevicePrimary;
            deviceCode = codeMPrimary;

        } else if (imageType.contains(imageTypeFallback)) {
            // When DeviceSupport.isSt33jOnlyDevice() is true, the fallback image takes the
            // secondary reader value as its device code but keeps the default part number and SPI
            // device.
            deviceCode = DeviceSupport.isSt33jOnlyDevice() ? codeMSecondary : codeMDefault;
            partNumber = defaultPartNumber;
            spiDev = spiDeviceDefault;
        } else {
            partNumber = partNumberSecondary;
            spiDev = spiDeviceSecondary;
            deviceCode = codeMSecondary;
        }

        // A non-empty Triplet detail replaces whichever part number the branch chose, and leaves
        // the SPI device and device code untouched.
        if (imageInfo.detail != null && !imageInfo.detail.isEmpty()) {
            partNumber = imageInfo.detail;
        }

        dataRetentionSupported = imageInfo.processed;
    }

    public String getCertIdsEcka() {
        return certIdsEcka;
    }

    public String getCodeM() {
        return codeM;
    }

    public String getImageType() {
        return imageType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getDeviceCode() {
        return this.deviceCode;
    }

    public boolean isDataRetentionSupported() {
        return dataRetentionSupported;
    }

    @Override
    public String toString() {
    // Each null field prints as N/A and the data-retention flag prints as supported or
    // unsupported; spiDev appears here even though it has no getter.
    return "CodeM: " + (codeM != null ? codeM : "N/A") + "\n"
            + "certIdsEcka:" + (certIdsEcka != null ? certIdsEcka : "N/A") + "\n"
            + "mImageURL:" + (imageUrl != null ? imageUrl : "N/A") + "\n"
            + "mOwnerId:" + (ownerId != null ? ownerId : "N/A") + "\n"
            + "mPartNumber:" + (partNumber != null ? partNumber : "N/A") + "\n"
            + "imageType:" + (imageType != null ? imageType : "N/A") + "\n"
            + "spi dev:" + (spiDev != null ? spiDev : "N/A") + "\n"
            + "data retention:" + (dataRetentionSupported ? "supported" : "unsupported") + "\n"; }
}
