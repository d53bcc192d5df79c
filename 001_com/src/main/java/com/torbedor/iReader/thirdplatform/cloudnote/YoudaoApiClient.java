/*
 * Calls two Youdao Note open API endpoints with an OAuth2 access token and reports each outcome to
 * one YoudaoApiListener. Both request methods first check that the token exists and is valid. They
 * then build a parameter map and give HttpsClient a NetCallback that maps return code 5 to
 * onSuccess and code 11 to onFailure. On code 11 with a 500 status, the JSON body is parsed for an
 * API error number. Chosen numbers raise onFailure(true), the same flag sent when no usable token
 * exists, and anything else raises onFailure(false).
 */
package com.torbedor.iReader.thirdplatform.cloudnote;

import android.os.Bundle;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpsClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.OAuth2AccessToken;
import app.core.CountedLabel;
import app.core.NetCallback;

class YoudaoApiClient
{
	
	private static final String USER_INFO_URL = "https://note.youdao.com/yws/open/user/get.json";
	private static final String CREATE_NOTE_URL = "https://note.youdao.com/yws/open/note/create.json";
	
	/**
	 * Replaced by setOAuthor2AccessToken and read only when a request starts, so a swap does not
	 * affect requests already sent.
	 */
	private OAuth2AccessToken authToken;
	/**
	 * Sent as oauth_consumer_key in the createNote Authorization header; getUserInfo does not use
	 * it.
	 */
	private String clientId;
	/**
	 * May be null; every callback path checks it before calling it, and it is read when the
	 * callback fires rather than when the request starts.
	 */
	private YoudaoApiListener listener;
	
	public YoudaoApiClient(OAuth2AccessToken authToken,String clientId)
    {
        this.authToken = authToken;
        this.clientId = clientId;
    }
	
	public void setIYoudaoApiListener(YoudaoApiListener listener)
	{
		this.listener = listener;
	}
	
	public void setOAuthor2AccessToken(OAuth2AccessToken authToken)
    {
        this.authToken = authToken;
    }
	
	 /**
	  * Returns the integer "error" field of a JSON error body and logs it with the optional
	  * "message". A body that is not JSON or lacks that field gives 0, which matches none of the
	  * numbers the callers test.
	  */
	 public int parseErrorCode(String errorJson)  
	 {  
	        int errorCode = 0;  
	        try   {  
	            JSONObject jsonObj = new JSONObject(errorJson);  
	            errorCode = jsonObj.getInt("error");  
	            LOG.E("Youdao", "Youdao API error:"+errorCode+",msg:"+jsonObj.optString("message"));
	        }   catch (JSONException e)  {  
	        	LOG.E("Youdao", "Youdao API error:"+errorJson);
	        }  
	          
	        return errorCode;  
	    }  
	
	public void getUserInfo()
	{
		 // Without a valid token no request is sent, and the listener gets onFailure(true) at
		 // once.
		 if (authToken != null && authToken.isValid()) 
		 {  
             String tokenStr = authToken.getToken();
             
             Map<String, String> params = new HashMap<String, String>();  
             // The token is passed as a request parameter here, whereas createNote sends it in an
             // Authorization header.
             params.put("oauth_token", tokenStr);
             
             HttpsClient client = new HttpsClient(new NetCallback()
			{
				
				@Override
				public void onResult(int retCode, Object data)
				{
					switch (retCode)
					{
						case 5:
							if(listener!=null)
							{
								listener.onSuccess(new Bundle());
							}
							break;
						case 11:
							if(data!=null&&(data instanceof CountedLabel))
							{
								CountedLabel label = (CountedLabel) data;
								if(label.statusCode==500)
								{
									// Only a 500 response has its body parsed for an error number.
									// For example, error 207 ends in onFailure(true) and returns
									// early, so onFailure(false) is not also sent.
									int errorCode = parseErrorCode(label.body);  
						            if (errorCode == 207 && listener!=null)  
						            {  
						                listener.onFailure(true);  
						                return;  
						            }  
								}
							}
							// Reached for code 11 when the status is not 500, when data is not a
							// CountedLabel, or when the error number is not one of those tested.
							if(listener!=null)
							{
								listener.onFailure(false);
							}
							break;
						// Other return codes are ignored, so the listener hears nothing for them.
						default:
							break;
					}
				}
			}); 
             client.get(USER_INFO_URL, params);  
             
         }   else   {
        	 if(listener!=null)
        	 {
        		 listener.onFailure(true);
        	 }
         }  
	}
	
	public void createNote(String source,String author,String title,String content)
	{
        if (authToken != null && authToken.isValid()) 
        {  
            String tokenStr = authToken.getToken();
            
            Map<String, String> params = new HashMap<String, String>();  
            params.put("source", source);
            params.put("author", author);
            params.put("title", title);
            params.put("content", content);
            
            Map<String, String> headers = new HashMap<String, String>();  
            headers.put("Authorization", "OAuth oauth_consumer_key=\""  
                    + clientId + "\", oauth_token=\"" + tokenStr + "\"");  
            HttpsClient client = new HttpsClient(new NetCallback()
			{
				
				@Override
				public void onResult(int retCode, Object data)
				{
					switch (retCode)
					{
						case 5:
							if(listener!=null)
							{
								listener.onSuccess(new Bundle());
							}
							break;
						case 11:
							if(data!=null&&(data instanceof CountedLabel))
							{
								CountedLabel label = (CountedLabel) data;
								if(label.statusCode==500)
								{
									int errorCode = parseErrorCode(label.body);
						            // Unlike getUserInfo, error 1001 also yields onFailure(true)
						            // here.
						            if (listener!=null&&(errorCode == 207||errorCode==1001))  
						            {  
						                listener.onFailure(true);  
						                return;  
						            }  
								}
							}
							if(listener!=null)
							{
								listener.onFailure(false);
							}
							break;
						default:
							break;
					}
				}
			}); 
            client.getWithHeaders(CREATE_NOTE_URL, headers, params);   
            
        }   else   {
       	 	if(listener!=null)
       	 	{
       	 		listener.onFailure(true);
       	 	}
        }  
	}
}
