/*
 * Holds three strings describing an image: its type, owner id and part number. The constructor
 * sets them once, and there are no setters. The has-methods count null and empty alike as absent.
 */
package com.google.euiccpixel.model;

/** Ota image metadata */
public class ImageParameters {

    private String mImageType;
    private String mOwnerId;
    private String mPartNumber;

    public ImageParameters(String imageType, String ownerId, String partNumber) {
        mImageType = imageType;
        mOwnerId = ownerId;
        mPartNumber = partNumber;
    }

    public String getImageType() {
        return mImageType;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public String getPartNumber() {
        return mPartNumber;
    }

    public boolean hasOwnerId() {
        return mOwnerId != null && !mOwnerId.isEmpty();
    }

    public boolean hasPartNumber() {
        return mPartNumber != null && !mPartNumber.isEmpty();
    }
}
