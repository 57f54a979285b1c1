package com.google.euiccpixel.ota.thales.certificate;

/** This object stores the certificate information, including name, localisation, and password. */
public class CertificateFileInfo {
    /**
     * NONE marks an instance built with the default constructor, which has no file name.
     */
    public enum CertificateFileLocalisation {
        NONE,
        ASSETS,
        PUBLIC_FOLDER,
        PRIVATE_FOLDER
    }

    private String mCertificateFileName;
    private CertificateFileLocalisation mCertificateFileLocalisation;
    private char[] mCertificatePassword;

    /** Default constructor creating an empty instance. */
    public CertificateFileInfo() {
        // An empty instance has NONE rather than a null localisation, so callers can test for
        // emptiness.
        mCertificateFileLocalisation = CertificateFileLocalisation.NONE;
    }

    /**
     * Constructor to use to generate a non-empty instance.
     *
     * @param certificateFileName name of the certificate file
     * @param certificateFileLocalisation location of the certificate file
     */
    public CertificateFileInfo(
            String certificateFileName,
            CertificateFileLocalisation certificateFileLocalisation) {
        mCertificateFileName = certificateFileName;
        mCertificateFileLocalisation = certificateFileLocalisation;
    }

    public String getCertificateFileName() {
        return mCertificateFileName;
    }

    public CertificateFileLocalisation getCertificateFileLocalisation() {
        return mCertificateFileLocalisation;
    }

    /**
     * Returns the stored array itself rather than a copy, so clearing it clears this instance's
     * password.
     */
    public char[] getCertificatePassword() {
        return mCertificatePassword;
    }
}
