/*
 * Adds a "sig_hash" entry to a JSON object, computed by HexMd5Util.toHexMd5 over the first
 * signature of this app's own package.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureInfoCollector extends JsonMatcher
{

    public final Context context;

    public SignatureInfoCollector(Context context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public boolean search(JSONObject json) throws JSONException
    {
        String sigHash = null;
        PackageInfo pi = null;
        // Lookup errors are logged and swallowed; without package info or a first signature the
        // key is left out, and search still returns true.
        try {
            pi = PackageInfoCache.getPackageInfo2(context, context.getPackageName());
        } catch (Throwable e) {
            ErrorListenerLog.logThrowable(e);
        }
        if (null != pi && null != pi.signatures && pi.signatures.length > 0 &&
                null != pi.signatures[0]) {
            sigHash = HexMd5Util.toHexMd5(pi.signatures[0].toByteArray());
        }

        if (null != sigHash) {
            json.put("sig_hash", sigHash);
        }
        return true;
    }
}
