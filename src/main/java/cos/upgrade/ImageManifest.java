package cos.upgrade;

import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.cos.upgrade.codec.ByteStringCodec;
import util.MessageBuilder;

public class ImageManifest extends ResponseBase implements ImageData {

    public LogSink logger;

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

    public ImageManifest(String json, LogSink logger) throws UpgradeException {
        this.logger = logger;
        this.jsonText = json;

        try {
            JSONObject jsonObject = new JSONObject(jsonText);
            // Logs only the last 400 characters; Math.max keeps the start at 0 for shorter text,
            // e.g. length 1000 logs 600 to 999.
            logger.log(4, "jsonObject " + jsonObject.toString().substring(Math.max(0, jsonObject.toString().length() - 400)));

            // get throws JSONException for a missing key, which becomes an UpgradeException below.
            JSONObject imageManifest = (JSONObject) jsonObject.get("manifest");
            if (imageManifest != null) {
                imageUuid = (String) imageManifest.get("imageUuid");

                guiDisplayInfo = (JSONObject) imageManifest.get("guiDisplayInfo");

                JSONArray segments = imageManifest.getJSONArray("segments");
                logger.log(4, "number of segments : " + segments.length());

                for (int s = 0; s < segments.length(); s++) {
                    // segmentLength arrives as a decimal string and is stored parsed, in segment
                    // order.
                    String segmentLength = (String) segments.getJSONObject(s).get("segmentLength");
                    segmentLengths.add(Integer.parseInt(segmentLength));
                    // Index s matches the list because segmentLengths starts empty for each
                    // instance.
                    logger.log(4, "Length of Segment : " + segmentLengths.get(s));
                }
            }

            if (guiDisplayInfo != null) {
                imageDescription = (String) guiDisplayInfo.get("imageDescription");
                imageOwnerId = (String) guiDisplayInfo.get("imageOwnerId");
            }
            JSONObject imagePackageStage2 = (JSONObject) jsonObject.get("imagePackageStage2");
            if (imagePackageStage2 != null) {
                imageParameter = ByteStringCodec.bytesToString(decoder.decode((String) imagePackageStage2.get("imageParameter")));
                // Takes characters 60 to 91 (32 characters) of the decoded parameter, uppercased;
                // imageParameter must be at least 92 characters long.
                transactId = imageParameter.substring(60, 92).toUpperCase();
                imageSegmentParameterList = ByteStringCodec.bytesToString(decoder.decode((String) imagePackageStage2.get("imageSegmentParameterList")));
                imageSegmentList = ByteStringCodec.bytesToString(decoder.decode((String) imagePackageStage2.get("imageSegmentList")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers see only the message text; the stack trace goes to standard error.
            throw new UpgradeException(e.getMessage());
        }
        MessageBuilder.appendAndLog(MessageBuilder.newBuilder("imageParameter: "), imageParameter, this.logger, 4);
        MessageBuilder.appendAndLog(MessageBuilder.newBuilder("imageSegmentParameterList: "), imageSegmentParameterList, this.logger, 4);

        // Long segment lists are cut to 1000 characters plus "...." before logging.
        MessageBuilder.appendAndLog(MessageBuilder.newBuilder("imageSegmentList: "), imageSegmentList.length() < 1000 ? imageSegmentList : imageSegmentList.substring(0, 1000) + "....", this.logger, 4);

        MessageBuilder.appendAndLog(MessageBuilder.newBuilder("imageUuid: "), imageUuid, this.logger, 4);

        MessageBuilder.appendAndLog(MessageBuilder.newBuilder("imageDescription: "), imageDescription, this.logger, 4);

        MessageBuilder.appendAndLog(MessageBuilder.newBuilder("imageOwnerId: "), imageOwnerId, this.logger, 4);

        MessageBuilder.appendAndLog(MessageBuilder.newBuilder("transact ID: "), transactId, this.logger, 4);
    }
}
