package app.info.cert;

/**
 * Holds the name and location of a certificate file.
 */
public class CertificateFile {
    /**
     * Location of the certificate file
     */
    public enum CertificateFileLocalisation {
        NONE, // the certificate file has not been set
        ASSETS, // the certificate is bundled in the application assets
        PUBLIC_FOLDER, // the certificate used is in the public folder of the device
        PRIVATE_FOLDER // the certificate used is in the private folder of the application


    }
    public String fileName;
    public CertificateFileLocalisation localisation; // localisation of the certificate (default value is NONE)
    /**
     * Neither constructor sets this, so it stays null until a caller assigns it.
     */
    public char[] certificateChars;

    /**
     * Leaves fileName null with localisation NONE.
     */
    public CertificateFile() {
        this.localisation = CertificateFileLocalisation.NONE;
    }

    /**
     * The localisation is stored as given, so a null argument replaces the NONE default.
     */
    public CertificateFile(String bundlePath, CertificateFileLocalisation localisation) {
        this.fileName = bundlePath;
        this.localisation = localisation;
    }
}
