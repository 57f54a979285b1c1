/*
 * Builds the parameter set for one secure element upgrade by combining an OTA request with values
 * read from the app settings. The field initializers read settings through OtaApplication.instance
 * before the constructor body runs, so that singleton must exist before any instance is created.
 * The constructor chooses a primary, secondary or default profile by substring match on the
 * request's image type. That profile supplies the part number, SPI device and flash type, and a
 * non-empty owner ID or part number in the request overrides the default. toString renders a
 * line-per-field summary for logging.
 */
package app.se.upgrade;

import com.google.euiccpixel.OtaApplication;

import ota.config.DeviceState;
import ota.request.OtaRequest;

/** A class holding all relevant data to upgrade a secure element */
public class OtaImageParams {

  // Fields holding the parameters for any secure element
  public String codeM; // always null
  public String certIdsEcka; // cert IDs (ECKA) as a HEX string
  public String imageUrl; // the url of the upgrade image
  public String ownerId; // field to hold the owner ID string
  public String partNumber; // field to hold the part number string
  public String imageType; // holds the image type string
  public String spiDevice; // SPI device name.
  public String spiFlashType; // type of SPI flash memory

  public boolean dataRetention; // whether data retention is supported.

  /**
   * Hex constant that every construction copies into certIdsEcka; changing this public field after
   * construction does not affect certIdsEcka.
   */
  public String defaultCertIdsEcka =
          "7F2181E5930532303030374210EE186D6FDE158C9EA21B8B630C226687"
          + "5F2010AA9DB6F4B0836ED473D44869A1195A6E950200805F2504201705"
          + "115F2404202705097319C80101C914288EADD5D293778DA870E665497B"
          + "7843301556FA7F4946B041040C53C0BA4FA48B26D4518D8F3B68279E95"
          + "D54D1957863EBEF6F05CAEA1AD3200F082843D69085E4C20A87A724098"
          + "D1A1F6A6D4557955167FBE3A7DE021472080F001005F374010C899BCCC"
          + "4F49F858597304B5CEF0CC2FE69AF3DF74BB9E401B230CDE4F7A6B228B"
          + "0F5AFBDAA78E3E559E8D0D728F6276FC60E22BCCF9B6F8D5E22EF93FE6AA";
  /**
   * Every construction copies this into imageUrl; the request cannot override the URL here.
   */
  public String defaultImageUrl = "https://ota-images.example:38901/ids/pbl/int12/v1.0/getPreSeriesImage";
  /**
   * Initializers run before the constructor body, so each of these settings reads happens again on
   * every construction and needs OtaApplication.instance to be non-null.
   */
  public String defaultOwnerId = OtaApplication.instance.createSettings().getDefaultOwnerId();
  public String primaryPartNumber = OtaApplication.instance.createSettings().getPrimaryPartNumber();
  public String defaultPartNumber = OtaApplication.instance.createSettings().getDefaultPartNumber();
  public String secondaryPartNumber = OtaApplication.instance.createSettings().getSecondaryPartNumber();
  public String primaryImageType = OtaApplication.instance.createSettings().getPrimaryImageType();

  public String defaultImageType = OtaApplication.instance.createSettings().getDefaultImageType();
  public String secondaryImageType = OtaApplication.instance.createSettings().getSecondaryImageType();

  /**
   * These SPI fields are not set by their declarations; the constructor fills all six before it
   * chooses a profile, so the branches below see the loaded values.
   */
  public String primarySpiDevice;

  public String defaultSpiDevice;
  public String secondarySpiDevice;
  public String primarySpiFlashType;
  public String defaultSpiFlashType;
  public String secondarySpiFlashType;

  public OtaImageParams(OtaRequest otaRequest) {
    // The results of these calls are not used.
    OtaApplication.instance.createSettings().getPrimaryImageOption();
    OtaApplication.instance.createSettings().getDefaultImageOption();
    OtaApplication.instance.createSettings().getSecondaryImageOption();

    this.primarySpiDevice = OtaApplication.instance.createSettings().getPrimarySpiDevice();
    this.defaultSpiDevice = OtaApplication.instance.createSettings().getDefaultSpiDevice();
    this.secondarySpiDevice = OtaApplication.instance.createSettings().getSecondarySpiDevice();
    this.primarySpiFlashType = OtaApplication.instance.createSettings().getPrimarySpiFlashType();
    this.defaultSpiFlashType = OtaApplication.instance.createSettings().getDefaultSpiFlashType();
    this.secondarySpiFlashType = OtaApplication.instance.createSettings().getSecondarySpiFlashType();

    this.codeM = null;

    this.certIdsEcka = defaultCertIdsEcka;

    this.imageUrl = defaultImageUrl;

    // The request must carry a non-null image type, because the profile choice below calls
    // contains on it.
    this.imageType = otaRequest.imageType;

    // Use the request's owner ID if it has one, else the default.
    if (otaRequest.ownerId != null && !otaRequest.ownerId.isEmpty()) {
      this.ownerId = otaRequest.ownerId;
    } else {
      this.ownerId = defaultOwnerId;
    }

    // Primary is tested first and matching is by substring, so a type containing both profile
    // strings gets the primary profile. For example, with primary "A" and secondary "AB", the type
    // "xAB" matches primary.
    if (this.imageType.contains(primaryImageType)) {
      this.partNumber = primaryPartNumber;
      this.spiDevice = primarySpiDevice;
      this.spiFlashType = primarySpiFlashType;
    } else if (this.imageType.contains(secondaryImageType)) {
      // Only on the secondary branch does the flash type depend on the device: the default flash
      // type replaces the secondary one when DeviceState reports support for it.
      this.spiFlashType = DeviceState.supportsDefaultSpiFlashType() ? defaultSpiFlashType : secondarySpiFlashType;
      this.partNumber = secondaryPartNumber;
      this.spiDevice = secondarySpiDevice;
    } else {
      // An image type that matches neither profile string falls back to all three default values.
      this.partNumber = defaultPartNumber;
      this.spiDevice = defaultSpiDevice;
      this.spiFlashType = defaultSpiFlashType;
    }

    // The request's part number overrides whichever profile was chosen, while the SPI device and
    // flash type stay from that profile.
    if (otaRequest.partNumber != null && !otaRequest.partNumber.isEmpty()) {
      this.partNumber = otaRequest.partNumber;
    }

    this.dataRetention = otaRequest.dataRetention;
  }

  @Override
  public String toString() {
    // Each line is a label followed by the value, or "N/A" when it is null; spiFlashType is not
    // printed.
    StringBuilder sb = new StringBuilder();
    sb.append("CodeM: ").append((this.codeM == null ? "N/A" : this.codeM)).append("\n");
    sb.append("certIdsEcka:")
            .append(this.certIdsEcka == null ? "N/A" : this.certIdsEcka)
            .append("\n");
    sb.append("mImageURL:")
            .append(this.imageUrl == null ? "N/A" : this.imageUrl)
            .append("\n");
    sb.append("mOwnerId:").append(this.ownerId == null ? "N/A" : this.ownerId).append("\n");
    sb.append("mPartNumber:")
            .append(this.partNumber == null ? "N/A" : this.partNumber)
            .append("\n");
    sb.append("imageType:")
            .append(this.imageType == null ? "N/A" : this.imageType)
            .append("\n");
    sb.append("spi dev:").append(this.spiDevice == null ? "N/A" : this.spiDevice).append("\n");
    // dataRetention is a primitive, so it prints as supported or unsupported and never as "N/A".
    sb.append("data retention:")
            .append(dataRetention ? "supported" : "unsupported")
            .append("\n");
    return sb.toString();
  }
}
