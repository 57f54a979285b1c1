/*
 * Builds the JSON request for a sample image. The caller fills the key, certificate and hash
 * fields first. buildSampleImageRequest then converts each of those fields to bytes,
 * Base64-encodes it and combines it with the owner, pn and image type into one JSON string, which
 * it also keeps in the json field.
 */
package cos.upgrade;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import app.client.cos.upgrade.codec.ByteStringCodec;
import util.MessageBuilder;

public class SampleImageRequest implements ImageRequest {
    public String sessionKey = "";
    public String atkPblEcdsa = "";
    public String certPnEcdsa = "";
    public String hm1 = "";
    public String m1 = "";
    public String pn = "";
    public String imageType = "";
    public String json = "";
    /**
     * Receives every log line of the build at level 4.
     */
    public LogSink logger;

    public SampleImageRequest(LogSink logger) {
        this.logger = logger;
    }

    /**
     * The pn and imageType parameters, not the same-named fields, go into the JSON.
     */
    public String buildSampleImageRequest(String imageOwnerId, String pn, String imageType) {
        JSONObject jsonObject = new JSONObject();
        logger.log(4, "build Json message to get Sample Image");

        MessageBuilder.appendAndLog(MessageBuilder.newBuilder("atkPblEcdsa "), atkPblEcdsa, logger, 4);
        MessageBuilder.appendAndLog(MessageBuilder.newBuilder("certPnEcdsa "), certPnEcdsa, logger, 4);
        MessageBuilder.appendAndLog(MessageBuilder.newBuilder("hm1 "), hm1, logger, 4);
        logger.log(4, MessageBuilder.newBuilder("m1 ").append(m1).toString());

        Base64.Encoder encoder = Base64.getEncoder();
        logger.log(4, MessageBuilder.newBuilder("atkPblEcdsa -- ").append(encoder.encodeToString(ByteStringCodec.stringToBytes(atkPblEcdsa))).toString());
        // If a put fails, the stack trace is printed and the method returns whatever json held
        // before, which is the empty string on a first call.
        try {
            jsonObject.put("atkPblEcdsa", encoder.encodeToString(ByteStringCodec.stringToBytes(atkPblEcdsa)));
            jsonObject.put("certPnEcdsa", encoder.encodeToString(ByteStringCodec.stringToBytes(certPnEcdsa)));
            jsonObject.put("hm1", encoder.encodeToString(ByteStringCodec.stringToBytes(hm1)));
            jsonObject.put("m1", encoder.encodeToString(ByteStringCodec.stringToBytes(m1)));
            jsonObject.put("imageOwnerId", imageOwnerId);
            jsonObject.put("pn", pn);
            jsonObject.put("imageType", imageType);
            json = jsonObject.toString();
            logger.log(4, "JSON message to get Sample Image : " + json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
