package com.torbedor.iReader.thirdplatform.cloudnote;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorUtil;
import com.torbedor.read.edu.R;

import app.core.AuthListener;
import app.core.OAuth2AccessToken;
import app.core.AuthTokenStore;

/**
 * Sends one note to Youdao. It uses the token stored under "youdao" while that token is valid, and
 * runs authorization first otherwise.
 */
public class CloudNoteExporter
{
	private static String clientId;
    private static String clientSecret;
    private static String redirectUrl;
    
    private Activity activity;
    private String title;
    private String content;
    
    private boolean exportSucceeded;
    
    public CloudNoteExporter(Activity activity)
    {
    	if(activity==null)
    	{
    		throw new IllegalArgumentException("Youdao note exporter <init> params error");
    	}
    	
    	this.activity = activity;
    	// Credentials are static and are read once, from the first activity given. Later exporters
    	// reuse them.
    	if(clientId==null||clientSecret==null||redirectUrl==null)
    	{
    		clientId = ThirdAuthorUtil.getAppId(activity,"youdao");
        	clientSecret = ThirdAuthorUtil.getAppSecret(activity,"youdao");
        	redirectUrl = ThirdAuthorUtil.getRedirectUrl(activity,"youdao");
    	}
    }
    
    
    private YoudaoApiListener apiListener = new YoudaoApiListener()
	{
		
		@Override
		public void onSuccess(Bundle config)
		{
			APP.showToast(R.string.export_succ);
		}
		
		// An authorization failure restarts authorization once per export. exportSucceeded marks
		// that this retry was used, so a second such failure shows the failure toast instead of
		// looping.
		@Override
		public void onFailure(boolean isAuthorize)
		{
			//restart authorize once
			if(isAuthorize&&!exportSucceeded)
			{
				authorize();
				exportSucceeded = true;
				return;
			}
			
			APP.showToast(R.string.export_fail);
		}
	};

    /**
     * 导出笔记
     * @param title 笔记标题
     * @param content 笔记内容
     */
	public void export(String title, String content) throws IllegalArgumentException{
		// Reset on every export so each export gets its own single re-authorization retry.
		exportSucceeded = false;
		if (title == null || content == null){
			throw new IllegalArgumentException("Youdao note Exporter title or content is null");
		}
		this.title = title;
		this.content = content;
		OAuth2AccessToken token = AuthTokenStore.load(activity,"youdao");
		if(token!=null&&token.isValid())
		{
			sendNote(token, clientId, this.title, content);
		}
		else
		{
			authorize();
		}
	}
	
	/**
	 * Posted to the UI thread because it opens a dialog, and the client's Handler binds to the
	 * thread of the first authorize call. A cancel shows nothing.
	 */
	private void authorize()
	{
		activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                YoudaoAuthor.getInstance(clientId,clientSecret,redirectUrl)
                .authorize(activity,new AuthListener()
				{
					@Override
					public void onComplete(Bundle config)
					{
						if(config!=null)
						{
							OAuth2AccessToken token = OAuth2AccessToken.fromBundle(config);
							if(token!=null&&token.isValid())
							{
								// Saved before sending so the next export can skip authorization.
								AuthTokenStore.save(activity, "youdao", token);
								sendNote(token, clientId, title, content);
							}
							else
							{
								APP.showToast(R.string.youdao_author_error);
							}
						}
						else
						{
							APP.showToast(R.string.youdao_author_error);
						}
					}
					
					@Override
					public void onError()
					{
						APP.showToast(R.string.youdao_author_error);
					}
					
					@Override
					public void onCancel()
					{
						
					}
				});
            }
        });       
	}
	
	private void sendNote(OAuth2AccessToken token,String clientId,String title,String content)
	{
		APP.showToast(R.string.export_start);
		
		YoudaoApiClient client = new YoudaoApiClient(token, clientId);
		client.setIYoudaoApiListener(apiListener);
		// createNote takes (source, author, title, content), so the download link goes in as
		// source and the app name as author.
		String source = APP.getString(com.apm.applog.R.string.app_name);
		String downloadUrl = "https://qr.app.example/c4j83";
		client.createNote(downloadUrl, source, title, content);
	}
}
