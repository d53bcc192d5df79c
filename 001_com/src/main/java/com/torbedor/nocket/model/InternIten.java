package com.torbedor.nocket.model;

import android.text.TextUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.PushMessageBase64;
import app.core.Logger;

public class InternIten {
	
    public static final int ACTION_NOTIFY = 1;

    public static final String DESKEY = "DES_KEY_PLACEHOLDER";

    private static final String TAG = "InternIten";

    public class Body {
        public int mTypeId;
        public String mData;
    }

    public int mAction;
    public Body mBody = new Body();

    public long mStartTime;
    public long mEndTime;

    public static byte[] desDecrypt(byte[] src, String key) {
        try {

            SecureRandom sr = new SecureRandom();

            DESKeySpec dks = new DESKeySpec(key.getBytes());

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey securekey = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
            return cipher.doFinal(src);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param data json字符串数据
     * @param decode 是否要解密
     * @return 解析出来的结果,若解析失败，则返回null
     */
    public static InternIten parserData(String data, boolean decode) {
    	
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        InternIten iten = null;
        try {
            JSONObject root;
            if (decode) { // 解密
            	byte[] dataDES = InternIten. desDecrypt(PushMessageBase64.decode(data), DESKEY);
                String decryptData = new String(dataDES);
                Logger.debug("parserData:解密后数据:" + decryptData);
                root = new JSONObject(decryptData);
            } else { 
                Logger.debug("原始的数据:" + data);
                root = new JSONObject(data);
            }
            // 解析json
            InternIten parsed = new InternIten();
            parsed.mAction = root.getInt("action");    // 定位消息类型
            // 解析消息body
            JSONObject messageBody = root.getJSONObject("body");
            parsed.mBody.mTypeId = messageBody.getInt("type");    // 定位业务类型id
            parsed.mBody.mData = messageBody.getJSONObject("data").toString();
            // 解析message有效期
            JSONObject expire = root.getJSONObject("expire");
            parsed.mStartTime = expire.getLong("start_time"); // 定位开始时间
            parsed.mEndTime = expire.getLong("end_time");  // 定位结束时间  
            iten = parsed;
            
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iten;
    }

    /**
     * @return json字符串数据是否有效
     */
    public boolean isValid() {
        long curTime = System.currentTimeMillis();
        return curTime > mStartTime && curTime < mEndTime;
    }
}
