/*
 * Parses the server's JSON answer for an OS image and turns it into hex command strings that load
 * it. The constructor reads the manifest, the display info and the Base64 stage 2 package;
 * _setHcpCommandForLoading then slices the decoded parameter and segment texts by the manifest's
 * segment lengths into hcpCommandList, which the two getters expose. The commands can only be
 * built after the constructor has filled those texts.
 */
package com.valravel.device.cosupgrademanager;

import android.util.Log;

import com.valravel.device.cosupgrademanager.util.Tools;

import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The image the server answers: its manifest (UUID, segment lengths) and the stage 2 package
 * (image parameter, segment parameters, segments), which become the HCP commands that load it.
 */
public class COSBoundImage implements IOSBoundImage {

    public ICOSUpgradeManagerLog logger;

    public String jsonText = null;

    public String imageUuid = null;

    // decoder
    public Base64.Decoder decoder = Base64.getDecoder();

    // raw data
    public String imageOwnerId;
    public String imageDescription;
    public JSONObject guiDisplayInfo;
    public ArrayList<Integer> segmentLengths = new ArrayList<>();
    public ArrayList<String > segmentNames = new ArrayList<>();

    // decoded data
    public String imageParameter;
    public String imageSegmentParameterList;
    public String imageSegmentList;
    public String transactId;

    /**
     * A JSONException from any step becomes a COSUpgradeManagerException carrying its message; the
     * field dump at the end runs only when parsing got through.
     */
    public COSBoundImage(String json, ICOSUpgradeManagerLog logger) throws COSUpgradeManagerException {
        this.logger = logger;
        this.jsonText = json;

        try {
            JSONObject jsonObject = new JSONObject(jsonText);
            // Only the last 400 characters are logged: for a 1000-character object, characters 600
            // to 999; a shorter one is logged whole.
            logger.writeLogMessage(Log.INFO, "jsonObject " + jsonObject.toString().substring(Math.max(0, jsonObject.toString().length() - 400)));

            // get throws JSONException for a missing key, which becomes a COSUpgradeManagerException below.
            JSONObject imageManifest = (JSONObject) jsonObject.get("manifest");
            if (imageManifest != null) {
                imageUuid = (String) imageManifest.get("imageUuid");

                guiDisplayInfo = (JSONObject) imageManifest.get("guiDisplayInfo");

                JSONArray segments = imageManifest.getJSONArray("segments");
                logger.writeLogMessage(Log.INFO, "number of segments : " + segments.length());

                for (int s = 0; s < segments.length(); s++) {
                    String segmentLength = (String) segments.getJSONObject(s).get("segmentLength");
                    segmentLengths.add(Integer.parseInt(segmentLength));
                    logger.writeLogMessage(Log.INFO, "Length of Segment : " + segmentLengths.get(s));
                }
            }

            if (guiDisplayInfo != null) {
                imageDescription = (String) guiDisplayInfo.get("imageDescription");
                imageOwnerId = (String) guiDisplayInfo.get("imageOwnerId");
            }
            JSONObject imagePackageStage2 = (JSONObject) jsonObject.get("imagePackageStage2");
            if (imagePackageStage2 != null) {
                // Each package field is Base64 text; the decoded bytes go through
                // Tools.byteToString and are later sliced two characters per byte.
                imageParameter = Tools.byteToString(decoder.decode((String) imagePackageStage2.get("imageParameter")));
                // Characters 60 to 91 of the decoded parameter, 32 characters, uppercased; the
                // parameter must be at least 92 characters long.
                transactId = imageParameter.substring(60, 92).toUpperCase();
                imageSegmentParameterList = Tools.byteToString(decoder.decode((String) imagePackageStage2.get("imageSegmentParameterList")));
                imageSegmentList = Tools.byteToString(decoder.decode((String) imagePackageStage2.get("imageSegmentList")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new COSUpgradeManagerException(e.getMessage());
        }
        logger.writeLogMessage(Log.INFO, "imageParameter: " + imageParameter);
        logger.writeLogMessage(Log.INFO, "imageSegmentParameterList: " + imageSegmentParameterList);

        logger.writeLogMessage(Log.INFO, "imageSegmentList: " + Tools.trunc(imageSegmentList, 1000));

        logger.writeLogMessage(Log.INFO, "imageUuid: " + imageUuid);

        logger.writeLogMessage(Log.INFO, "imageDescription: " + imageDescription);

        logger.writeLogMessage(Log.INFO, "imageOwnerId: " + imageOwnerId);

        logger.writeLogMessage(Log.INFO, "transact ID: " + transactId);
    }

    @Override
    public String getUUID() {
        return imageUuid;
    }

    /**
     * Built only by _setHcpCommandForLoading and empty before its first call.
     */
    private ArrayList<String> hcpCommandList = new ArrayList<>();

    /**
     * Rebuilds the load commands: PBL_OPERATE ("10" + image parameter) the first time, else
     * PBL_RETRY ("1F"); then for each segment PBL_CHANGE_SEGMENT ("12" + its 128-byte parameter)
     * and PBL_LOAD_SEGMENT ("11" + its segmentLength bytes of the segment list).
     */
    public void _setHcpCommandForLoading(boolean isFirstTime) {
        // Cleared first, so a retry replaces the previous list rather than appending to it.
        hcpCommandList.clear();
        if (isFirstTime) {
            hcpCommandList.add("10" + imageParameter.toUpperCase());
            logger.writeLogMessage(Log.DEBUG, "HCP PBL_OPERATE : " + imageParameter.length() / 2 + " bytes ");
        } else {
            hcpCommandList.add("1F");
            logger.writeLogMessage(Log.DEBUG, "HCP PBL_RETRY");
        }
        // Character offset into imageSegmentList; it advances by each segment's text length, so
        // segments are read back to back.
        int loadIndex = 0;
        for (int s = 0; s < segmentLengths.size(); s++) {
            // Each segment parameter is a fixed 256-character slice, so segment s uses characters
            // s*256 to s*256+255; the list needs 256 characters per manifest segment.
            String segmentParameter = imageSegmentParameterList.substring(s * 256, (s + 1) * 256).toUpperCase();
            hcpCommandList.add("12" + segmentParameter);
            logger.writeLogMessage(Log.DEBUG, "HCP PBL_CHANGE_SEGMENT : " + segmentParameter.length() / 2 + " bytes ");
            // With lengths [3, 2], segment 0 takes characters 0 to 5 and segment 1 characters 6 to
            // 9, giving commands 10 or 1F, then 12, 11, 12, 11.
            String segment = imageSegmentList.substring(loadIndex, loadIndex + segmentLengths.get(s) * 2).toUpperCase();
            loadIndex += segment.length();
            hcpCommandList.add("11" + segment);
            logger.writeLogMessage(Log.DEBUG, "HCP PBL_LOAD_SEGMENT : " + segment.length() / 2 + " bytes ");
        }
        logger.writeLogMessage(Log.DEBUG, "End extraction of loading command");
    }

    /**
     * Returns the field itself, so the next _setHcpCommandForLoading call changes what callers
     * hold.
     */
    public ArrayList<String> get_hcpCommandList() {
        return hcpCommandList;
    }

    /** Total length, in hex characters, of the load commands. */
    public int get_hcpCommandListDataLength() {
        // Counts the two-character prefixes too: "1F", one 256-character parameter and a 3-byte
        // segment give 2 + 258 + 8 = 268.
        int length = 0;
        for (String command : hcpCommandList) {
            length += command.length();
        }
        return length;
    }
}
