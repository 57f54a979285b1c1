/*
 * Base response holding raw JSON text and an image UUID, both null until set.
 */
package cos.upgrade;

public abstract class ResponseBase implements ProfileData {
    public String jsonText = null;

    public String imageUuid = null;
}
