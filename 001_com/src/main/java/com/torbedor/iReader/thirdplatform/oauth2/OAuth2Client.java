/*
 * Runs an OAuth2 authorization-code flow. authorize stores the listener and creates a Handler, and
 * startAuthorize then opens an OAuth2Dialog on the provider's authorize page with a random state.
 * The redirect result is checked against that state before requestAccessToken exchanges the code.
 * The token response is posted through the Handler, so listener.onComplete or onError runs on the
 * thread that created it. Subclasses supply only the two URLs, and the client id, secret and
 * redirect URL must be set before authorize.
 */
package com.torbedor.iReader.thirdplatform.oauth2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.net.HttpsClient;

import java.security.SecureRandom;
import java.util.HashMap;

import app.core.AuthListener;
import app.core.OAuth2AccessToken;
import app.core.NetCallback;
import app.core.QueryParamList;

/**
 * 第三方OAuth2授权流程
 */
public abstract class OAuth2Client
{
	public static final int MSG_ERROR = 0;
	public static final int MSG_SUCCESS = 1;
	
	public abstract String getAuthorizeUrl();

    public abstract String getAccessUrl();

    public Handler handler;
    public AuthListener listener;
    public String clientId;
    public String clientSecret;
    public String redirectUrl;
    
    private static final SecureRandom STATE_RANDOM = new SecureRandom();
    
    /**
     * Makes a 32-character lowercase hex string from 16 secure random bytes. Masking with 0xff
     * turns a byte such as -1 into 255, printed as ff, instead of a sign-extended value.
     */
    private static String newState()
    {
    	byte[] bytes = new byte[16];
    	STATE_RANDOM.nextBytes(bytes);
    	StringBuilder sb = new StringBuilder(bytes.length * 2);
    	for (byte b : bytes)
    	{
    		sb.append(String.format("%02x", b & 0xff));
    	}
    	return sb.toString();
    }
    
    /**
     * A Handler built without a looper binds to the calling thread's looper, so authorize must run
     * on a thread that has one, such as the main thread.
     */
    private void initHandler()
    {
    	handler = new Handler()
    	{
    		@Override
    		public void handleMessage(Message msg)
    		{
    			switch (msg.what)
    			{
    			case MSG_ERROR:
    				if(listener!=null)
    				{
    					listener.onError();
    				}
    				break;
    			case MSG_SUCCESS:
    				Bundle data = msg.getData();
    				if(listener!=null)
    				{
    					listener.onComplete(data);
    				}
    				break;    			
    				default:
    					break;
    			}
    		}
    	};
    }
    
	public void startAuthorize(Context context,QueryParamList params)
	{
        // 用参数完成url构建
        params.put("client_id", clientId);
        params.put("response_type", "code");
        params.put("redirect_uri", redirectUrl);
        // Kept final so the dialog callback can compare it with the state the redirect sends back.
        final String state = newState();
        params.put("state", state);
        
        String authorizeUrl = params.appendQuery(getAuthorizeUrl());
        OAuth2Dialog oautDialog = new OAuth2Dialog(context, authorizeUrl, 
        		getRedirectUrl(), new AuthListener()
			{
				
				@Override
				public void onComplete(Bundle config)
				{
					String code = config.getString("code");
					if(!TextUtils.isEmpty(code))
					{
						// A redirect whose state differs from the one sent is reported as an
						// error, and its code is never exchanged.
						if(state.equals(config.getString("state")))
						{
							requestAccessToken(code);
						}
						else
						{
							listener.onError();
						}
					}
				}
				
				@Override
				public void onError()
				{
					listener.onError();
				}
				
				@Override
				public void onCancel()
				{
					listener.onCancel();
				}
			});
        oautDialog.show();
	}

    public String getRedirectUrl() {
        return redirectUrl;
    }

	/**
	 * Sends the code with the client id, secret and redirect URL as query parameters on a GET. The
	 * callback uses handler, so authorize must have run first.
	 */
	public void requestAccessToken(String code)
	{
        QueryParamList params = new QueryParamList();   
        params.put("client_id",clientId);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        params.put("redirect_uri",redirectUrl);
        
        String accessUrl = params.appendQuery(getAccessUrl());
        HttpsClient client = new HttpsClient(new NetCallback()
		{
			@Override
			public void onResult(int retCode,
					Object data)
			{
				switch (retCode)
				{
				// Return code 5 carries the response text. A token that fails to parse or is not
				// valid is reported as MSG_ERROR, and so is return code 0.
				case 5:
					OAuth2AccessToken token = OAuth2AccessToken.parse((String)data);
					if(token!=null&&token.isValid())
					{
						Bundle config = OAuth2AccessToken.toBundle(token);
						Message msg = Message.obtain();
						msg.what = MSG_SUCCESS;
						msg.setData(config);
						handler.sendMessage(msg);
					}
					else
					{
						handler.sendEmptyMessage(MSG_ERROR);
					}
					break;
				case 0:
					handler.sendEmptyMessage(MSG_ERROR);
					break;

				default:
					break;
				}
			}
		});
        client.get(accessUrl, new HashMap<String, String>());
	}
	
	public void authorize(Activity activity, AuthListener listener)
    {
		this.listener = listener;
		// The handler is created once and reused by later authorize calls, while the listener is
		// replaced on every call.
		if(handler==null)
		{
			initHandler();
		}
		QueryParamList params = new QueryParamList();
        startAuthorize(activity, params);
    }
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}


	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}


	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}
