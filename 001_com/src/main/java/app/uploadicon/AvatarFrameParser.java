/*
 * Builds the preference key for avatar frame data and turns a JSON object into an AvatarFrameInfo.
 */
package app.uploadicon;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class AvatarFrameParser {

    public static final String KEY_PREFIX = "avatarFrameInfo";

    public static String buildKey(){
        // Joins the prefix, the user id and the package name's hash, so each user and package
        // keeps separate data.
        return KEY_PREFIX + Account.getInstance().getUserId() + APP.getPackageName().hashCode();
    }

    public static AvatarFrameInfo parse(final String source){
        AvatarFrameInfo frameInfo = null;
        try{
            JSONObject root = new JSONObject(source);
            frameInfo = new AvatarFrameInfo();
            frameInfo.deadline = root.optLong("deadline");
            frameInfo.avatarId = root.optString("avatarId");
            // Only isFree equal to 1 counts as free; absent fields fall back to 0 or an empty
            // string.
            frameInfo.free = root.optInt("isFree",0) == 1;
            frameInfo.avatarIcon = root.optString("avatarIcon");

        }catch (Exception e){
            // Malformed JSON is logged and null is returned.
            LOG.e(e);
        }
        return frameInfo;
    }

}
