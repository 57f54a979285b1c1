/*
 * Builds the settings for preparing or upgrading a chip image from an ImageParameters object and
 * from preset values read from the application's OTA flags. The constructor chooses one chip's
 * preset part number, SPI device node and reader name by looking for chip names in the image type.
 * It then lets an owner id and a part number taken from the image parameters replace the presets.
 * isValid rejects any null, empty or unknown value, and any mix of values from different chips, so
 * callers should check it before relying on the getters.
 */
package com.google.euiccpixel.ota.thales;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.model.ImageParameters;

public class UpgradeParameters {
    /**
     * This object stores all the parameters necessary to prepare an image or perform an upgrade.
     */
    private String mCodeM = null;

    /**
     * Fixed default certificate value; certIdsEcka is never reassigned, so getCertIdsEckaValue
     * always returns this string.
     */
    private String defaultCertIdsEckaValue =
            "7F2181E5930532303030374210EE186D6FDE158C9EA21B8B630C226687"
            + "5F2010AA9DB6F4B0836ED473D44869A1195A6E95020080"
            + "5F2504201705115F2404202705097319C80101C914288EADD5D293778DA870E665497B7843301556FA"
            + "7F4946B041040C53C0BA4FA48B26D4518D8F3B68279E95D54D1957863EBEF6F05CAEA1AD32"
            + "00F082843D69085E4C20A87A724098D1A1F6A6D4557955167FBE3A7DE021472080F001005F374010C89"
            + "9BCCC4F49F858597304B5CEF0CC2FE69AF3DF74BB9E401B230CDE4F7A6B228B0F5AFBDAA78E3E559E8D"
            + "0D728F6276FC60E22BCCF9B6F8D5E22EF93FE6AA";
    private String certIdsEcka = defaultCertIdsEckaValue;

    /**
     * Like every default below, this is read from the OTA flags during field initialization, which
     * runs before the constructor body, so OtaApplication.get() must already return a usable
     * instance.
     */
    private String defaultImageURL = OtaApplication.get().getOtaFlags().getUpgradeImageUrl();
    /**
     * Never reassigned, so the image URL is always the flag value; an empty flag value makes
     * isValid return false.
     */
    private String mImageURL = defaultImageURL;

    private String mOwnerId;
    /**
     * Used only when the image parameters carry no owner id.
     */
    String defaultOwnerId = OtaApplication.get().getOtaFlags().getDefaultOwnerId();

    private String mPartNumber;
    /**
     * Presets come in three sets (P23Chip1, Chip1 and Chip2); the constructor copies one whole
     * set, and isValid checks that the values still belong to a single set.
     */
    String defaultPartP23Chip1 = OtaApplication.get().getOtaFlags().getDefaultPartP23Chip1();
    String defaultPartChip1 = OtaApplication.get().getOtaFlags().getDefaultPartChip1();
    String defaultPartChip2 = OtaApplication.get().getOtaFlags().getDefaultPartChip2();

    private String mImageType;
    /**
     * Name presets are matched as substrings of the image type, not compared for equality.
     */
    String defaultNameP23Chip1 = OtaApplication.get().getOtaFlags().getDefaultNameP23Chip1();
    String defaultNameChip1 = OtaApplication.get().getOtaFlags().getDefaultNameChip1();
    String defaultNameChip2 = OtaApplication.get().getOtaFlags().getDefaultNameChip2();
    String defaultImageP23Chip1 = OtaApplication.get().getOtaFlags().getDefaultImageP23Chip1();
    String defaultImageChip1 = OtaApplication.get().getOtaFlags().getDefaultImageChip1();
    String defaultImageChip2 = OtaApplication.get().getOtaFlags().getDefaultImageChip2();

    private String mSpiDevNode;
    String defaultSpiP23Chip1 = OtaApplication.get().getOtaFlags().getDefaultSpiP23Chip1();
    String defaultSpiChip1 = OtaApplication.get().getOtaFlags().getDefaultSpiChip1();
    String defaultSpiChip2 = OtaApplication.get().getOtaFlags().getDefaultSpiChip2();

    private String mReaderName;
    String defaultReaderP23Chip1 = OtaApplication.get().getOtaFlags().getDefaultReaderP23Chip1();
    String defaultReaderChip1 = OtaApplication.get().getOtaFlags().getDefaultReaderChip1();
    String defaultReaderChip2 =
            OtaApplication.get().getOtaFlags().getDefaultReaderForUpgradeChip2();

    /**
     * imageParams.getImageType() must not return null, because contains is called on the result
     * directly.
     */
    public UpgradeParameters(ImageParameters imageParams) {
        this.mImageType = imageParams.getImageType();

        if (imageParams.hasOwnerId()) {
            this.mOwnerId = imageParams.getOwnerId();
        } else {
            this.mOwnerId = defaultOwnerId;
        }

        // Use the preset part number, spi device node and reader name of the chip named in the
        // image type; a part number given in the image parameters overrides the preset one.
        if (mImageType.contains(defaultNameP23Chip1)) {
            // The P23 name is tested first, so an image type that also contains another chip's
            // name still gets the P23 presets.
            this.mPartNumber = defaultPartP23Chip1;
            this.mSpiDevNode = defaultSpiP23Chip1;
            this.mReaderName = defaultReaderP23Chip1;
        } else if (mImageType.contains(defaultNameChip2)) {
            this.mPartNumber = defaultPartChip2;
            this.mSpiDevNode = defaultSpiChip2;
            this.mReaderName = defaultReaderChip2;
        } else {
            // Fallback: an image type containing neither the P23 nor the Chip2 name gets the Chip1
            // presets, even if it names no chip; isValid later rejects that case.
            this.mPartNumber = defaultPartChip1;
            this.mSpiDevNode = defaultSpiChip1;
            this.mReaderName = defaultReaderChip1;
        }

        // The override is applied after the presets and is not checked here; a part number that
        // belongs to another chip makes isValid return false.
        if (imageParams.hasPartNumber()) {
            this.mPartNumber = imageParams.getPartNumber();
        }
    }

    public String getCodeM() {
        return mCodeM;
    }

    public String getCertIdsEckaValue() {
        return certIdsEcka;
    }

    public String getImageURL() {
        return mImageURL;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public String getPartNumber() {
        return mPartNumber;
    }

    public String getImageType() {
        return mImageType;
    }

    public String getSpiDevNode() {
        return mSpiDevNode;
    }

    public String getReaderName() {
        return mReaderName;
    }

    /**
     * Checks in three stages: any null value, then empty or unknown values, then consistency with
     * each chip named in the image type. For example, an image type with the Chip2 name and a part
     * number overridden to the Chip1 part passes stage two, because that part is known, but fails
     * stage three.
     */
    public boolean isValid() {
        if (certIdsEcka == null
                || mImageURL == null
                || mOwnerId == null
                || mPartNumber == null
                || mImageType == null
                || mSpiDevNode == null
                || mReaderName == null) {
            return false;
        }

        // isValidOwnerId accepts only two fixed literals, so an owner id from the flags or from
        // the image parameters that matches neither also fails.
        if (certIdsEcka.isEmpty()
                || mImageURL.isEmpty()
                || !isValidOwnerId(mOwnerId)
                || !(mPartNumber.equals(defaultPartChip1)
                        || mPartNumber.equals(defaultPartChip2)
                        || mPartNumber.equals(defaultPartP23Chip1))
                || !(mImageType.contains(defaultNameChip1)
                        || mImageType.contains(defaultNameChip2)
                        || mImageType.contains(defaultNameP23Chip1))
                || !(mSpiDevNode.equals(defaultSpiChip1)
                        || mSpiDevNode.equals(defaultSpiChip2)
                        || mSpiDevNode.equals(defaultSpiP23Chip1))
                || !(mReaderName.equals(defaultReaderChip1)
                        || mReaderName.equals(defaultReaderChip2)
                        || mReaderName.equals(defaultReaderP23Chip1))) {
            return false;
        }

        // Check that part number, spi device node and reader name match each chip named in the
        // image type
        if (mImageType.contains(defaultNameP23Chip1)) {
            if (!mPartNumber.equals(defaultPartP23Chip1)
                    || !mSpiDevNode.equals(defaultSpiP23Chip1)
                    || !mReaderName.equals(defaultReaderP23Chip1)) {
                return false;
            }
        }
        // Excluding the P23 name means that when both names appear, only the P23 set is required,
        // which matches the constructor's choice.
        if (mImageType.contains(defaultNameChip1) && !mImageType.contains(defaultNameP23Chip1)) {
            if (!mPartNumber.equals(defaultPartChip1)
                    || !mSpiDevNode.equals(defaultSpiChip1)
                    || !mReaderName.equals(defaultReaderChip1)) {
                return false;
            }
        }
        // This check has no exclusion, so an image type containing both the Chip2 and P23 names
        // must match both sets at once; it passes only if those presets are equal.
        if (mImageType.contains(defaultNameChip2)) {
            if (!mPartNumber.equals(defaultPartChip2)
                    || !mSpiDevNode.equals(defaultSpiChip2)
                    || !mReaderName.equals(defaultReaderChip2)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        // Prints "N/A" in place of each null value.
        String upgradeParameters = "";
        upgradeParameters += "CodeM: " + (mCodeM == null ? "N/A" : mCodeM) + "\n";
        upgradeParameters += "certIdsEcka:" + (certIdsEcka == null ? "N/A" : certIdsEcka) + "\n";
        upgradeParameters += "mImageURL:" + (mImageURL == null ? "N/A" : mImageURL) + "\n";
        upgradeParameters += "mOwnerId:" + (mOwnerId == null ? "N/A" : mOwnerId) + "\n";
        upgradeParameters += "mPartNumber:" + (mPartNumber == null ? "N/A" : mPartNumber) + "\n";
        upgradeParameters += "imageType:" + (mImageType == null ? "N/A" : mImageType) + "\n";
        upgradeParameters += "spi dev:" + (mSpiDevNode == null ? "N/A" : mSpiDevNode) + "\n";
        return upgradeParameters;
    }

    private boolean isValidOwnerId(String ownerId) {
        return "GGL".equals(ownerId) || "THA".equals(ownerId);
    }
}
