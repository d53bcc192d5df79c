/*
 * Supplies the Youdao Note authorize and access-token URLs to the shared OAuth2 flow and keeps one
 * instance for the whole process.
 */
package com.torbedor.iReader.thirdplatform.cloudnote;

import android.text.TextUtils;

import com.torbedor.iReader.thirdplatform.oauth2.OAuth2Client;

class YoudaoAuthor extends OAuth2Client
{
	
	private static final String AUTHORIZE_URL = "https://note.youdao.com/oauth/authorize2";
	private static final String ACCESS_URL = "https://note.youdao.com/oauth/access2";
	
	private static OAuth2Client instance;
	
	public YoudaoAuthor()
	{
		
	}

	
	/**
	 * Rejects an empty client id or redirect URL before touching the instance, while the secret
	 * may be empty. The instance is created once under a lock, then each call overwrites its id,
	 * redirect URL and secret, so the last caller's values apply to every holder.
	 */
	public static OAuth2Client getInstance(String clientId,String clientSecret,
			String redirectUrl)
	{
		if(TextUtils.isEmpty(clientId)||TextUtils.isEmpty(redirectUrl))
        {
        	throw new RuntimeException("YoudaoAuthor parameter error");
        }
		
		if(instance==null)
		{
			synchronized(YoudaoAuthor.class)
			{
				if(instance==null)
				{
					instance = new YoudaoAuthor();
				}
			}
		}
		
		instance.setClientId(clientId);
		instance.setRedirectUrl(redirectUrl);
		instance.setClientSecret(clientSecret);
		
		return instance;
	}
	
	@Override
	public String getAccessUrl()
	{
		return ACCESS_URL;
	}


	@Override
	public String getAuthorizeUrl()
	{
		return AUTHORIZE_URL;
	}

}
