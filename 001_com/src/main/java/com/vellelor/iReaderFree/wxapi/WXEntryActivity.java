/*
 * Entry point that the WeChat SDK calls back into: onCreate and onNewIntent hand the current
 * intent to the API object from WxApiHelper, which dispatches to onReq or onResp. A request of
 * type 3 opens WelcomeActivity; type 4 carries a file shared from WeChat, which is renamed within
 * its own folder to the name in extInfo and then opened in WelcomeActivity as intent data.
 * Responses that WxAuthorHelper does not consume are treated as share results and reported to the
 * Share singleton. Requests of any other type are ignored and leave the activity open.
 */
package com.vellelor.iReaderFree.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReaderFree.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdAuthor.WxAuthorHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;

import app.core.WxApiHelper;

public class WXEntryActivity extends ActivityBase implements IWXAPIEventHandler{
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);//must call	
		WxApiHelper.registerWxApi(getApplicationContext()).handleIntent(getIntent(), this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Without setIntent, getIntent on the next line would still return the first launch
		// intent, and that old intent would be handled again.
		setIntent(intent);		
		WxApiHelper.registerWxApi(getApplicationContext()).handleIntent(getIntent(), this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onReq(BaseReq req) {
		int type = req.getType();
		if(type == 3)
		{
			launchWelcome();
		}
		else if (type == 4) {
			//file shared from weixin
			handleFileMessage((ShowMessageFromWX.Req)req);
		}
	}
	
	/** opens a file shared from weixin */
	private void handleFileMessage(ShowMessageFromWX.Req req)
	{
		try {
			// If the media object is not a WXAppExtendObject, the cast throws; the catch below
			// logs it and the finally block still closes the activity.
			WXAppExtendObject myobj = (WXAppExtendObject)req.message.mediaObject;
			String name = myobj.extInfo;//from sdk is extinfo!
			// With no file path or no name there is nothing to open, so the welcome screen starts
			// without data.
			if (TextUtils.isEmpty(myobj.filePath)
				|| TextUtils.isEmpty(name)) 
			{
				startActivity(new Intent(WXEntryActivity.this, WelcomeActivity.class));
				return;
			}
			
			final File msg = new File(myobj.filePath);
			if (msg.exists())
			{
				String srcPath = myobj.filePath;
				// The target is the folder from FILE.getPath with the name appended directly, then
				// checked so it cannot resolve outside that folder; if dir is "/a/b/" and the name
				// is "../x", the target resolves to "/a/x", which is refused.
				String dir = FILE.getPath(srcPath);
				String dst = dir;
				dst += name;
				if (!isInsideFolder(dir, dst)) {
					startActivity(new Intent(WXEntryActivity.this, WelcomeActivity.class));
					return;
				}
				if (!srcPath.equals(dst)) {
					File srcFile = new File(srcPath);
					// The result of renameTo is ignored; the existence check below decides whether
					// the file is opened.
					srcFile.renameTo(new File(dst));
				}
				
				File file = new File(dst);
				if(file != null && file.exists()) {
					Intent i = new Intent(WXEntryActivity.this, WelcomeActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setData(Uri.fromFile(file));
					startActivity(i);
				} else {
					startActivity(new Intent(WXEntryActivity.this, WelcomeActivity.class));
				}
			}
			else
			{
				// When the source path no longer exists, the file is looked for under the target
				// name, and it is opened only if it exists and stays inside the folder.
				String dir = FILE.getPath(myobj.filePath);
				String dst = dir;
				dst += name;
				File file = new File(dst);
				if(file != null && file.exists() && isInsideFolder(dir, dst))
				{
					Intent i = new Intent(WXEntryActivity.this, WelcomeActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setData(Uri.fromFile(file));
					startActivity(i);
				}
				else
				{
					startActivity(new Intent(WXEntryActivity.this, WelcomeActivity.class));
				}
			}
		} catch(Exception e) {
			LOG.e(e);
		} finally {
			// Runs on every outcome, including the early returns and exceptions, so the activity
			// never stays open after handling a file request.
			finish();
		}
	}
	
	/**
	 * Canonical paths resolve "." and ".." segments before the prefix test; the separator is
	 * appended so "/a/bc/f" is not counted as inside "/a/b". getCanonicalPath can throw
	 * IOException, which the caller's catch handles.
	 */
	private static boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	private void launchWelcome()
	{
		Intent intent =  new Intent(WXEntryActivity.this, WelcomeActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// A true result means WxAuthorHelper handled the response as an authorization, so the
		// share callbacks are skipped and the activity only closes.
		if(!WxAuthorHelper.handleAuthResp(resp))
		{
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				Share.getInstance().onShareWxSuccess();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				Share.getInstance().onShareWxFail(resp.errCode, APP.getString(R.string.user_cancel));
				break;
			default:
				Share.getInstance().onShareWxFail(resp.errCode, APP.getString(R.string.share_fail));
		    }
		    
		    // The status is stored and Share is recycled for every non-authorization response,
		    // after the success or failure callback has run.
		    Share.getInstance().setSharedStatus(resp.errCode);
		    Share.getInstance().recycle();
		}
		
		finish();
	}
}
