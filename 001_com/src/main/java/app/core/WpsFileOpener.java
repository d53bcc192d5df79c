/*
 * Opens a local file in an external office app by packing the option fields into an intent's
 * extras and starting a fixed activity named by package and class. The ReadSettings setters only
 * store values, so they must be called before openFile to take effect. openFile returns false when
 * the file is missing, no content URI can be made, or the target activity cannot be started.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.torbedor.iReader.tools.LOG;

import java.io.File;

public class WpsFileOpener implements ReadSettings {

	public WpsFileOpener(Context context) {
		this.context = context;
	}

	@Override
	public boolean openFile(String path) {
		// Stored before the existence check, so filePath holds the last requested path even when
		// opening fails.
		filePath = path;
		File file = new File(filePath);
		if (!file.exists()) {
			return false;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// 打开模式参数
		bundle.putString("OpenMode", formatOpenMode(openMode));

		// 是否向第三方发送保存广播参数
		bundle.putBoolean("SendSaveBroad", sendSaveBroad);
		// 是否发送关闭广播参数
		bundle.putBoolean("SendCloseBroad", sendCloseBroad);
		// 第三方包名参数
		bundle.putString("ThirdPackage", thirdPackage);
		// 清除缓存参数
		bundle.putBoolean("ClearBuffer", clearBuffer);
		// 清除痕迹参数
		bundle.putBoolean("ClearTrace", clearTrace);
		// 清除文件参数
		bundle.putBoolean("ClearFile", clearFile);
		// 是否自动跳转参数
		bundle.putBoolean("AutoJump", autoJump);
		// 阅读进度、缩放比例、水平和垂直滚动距离参数
		bundle.putFloat("ViewProgress", readProgress);
		bundle.putFloat("ViewScale", readScale);
		bundle.putInt("ViewScrollX", readScrollX);
		bundle.putInt("ViewScrollY", readScrollY);

		//保存路径
		if(!TextUtils.isEmpty(savePath)){
			bundle.putString("SavePath", savePath);
		}

		// Required when starting an activity from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("android.intent.action.VIEW");
		intent.setClassName("cn.wps.moffice_eng",
				"cn.wps.moffice.documentmanager.PreStartActivity2");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try{
				// Throws IllegalArgumentException when the file lies outside the paths configured
				// for this provider authority.
				intent.setData(FileProvider.getUriForFile(context, "com.torbedor.read.edu.provider", file));
			}catch (IllegalArgumentException e){
				LOG.e(e);
				return false;
			}
		}else {
			intent.setData(Uri.fromFile(file));
		}
		intent.putExtras(bundle);
		try{
			// ActivityNotFoundException, thrown when no activity matches the explicit component,
			// for example when the app is not installed, yields false.
			context.startActivity(intent);
			return true;
		}catch (ActivityNotFoundException e){
			LOG.e(e);
			return false;
		}
	}

	/**
	 * 打开模式参数
	 */
	private int openMode = 0;
	/**
	 * 是否向第三方发送保存广播参数
	 */
	private boolean sendSaveBroad = false;
	/**
	 * 是否发送关闭广播参数
	 */
	private boolean sendCloseBroad = false;
	/**
	 * 第三方包名参数
	 */
	private String thirdPackage = "";
	/**
	 * 清除缓存参数
	 */
	private boolean clearBuffer = false;
	/**
	 * 清除痕迹参数
	 */
	private boolean clearTrace = false;
	/**
	 * 清除文件参数
	 */
	private boolean clearFile = false;
	/**
	 * 是否自动跳转参数
	 */
	private boolean autoJump = false;

	private float readProgress = 0;
	/**
	 * 保存路径参数
	 */
	private String savePath = "";

	/**
	 * 阅读缩放比例
	 */
	private float readScale = 1;
	/**
	 * 水平滚动距离
	 */
	private int readScrollX = 0;

	/**
	 * 垂直滚动距离
	 */
	private int readScrollY = 0;
	private final Context context;
	private String filePath = "";

	@Override
	public void setAutoJump(boolean autoJump) {
		this.autoJump = autoJump;
	}

	@Override
	public void setClearBuffer(boolean clearBuffer) {
		this.clearBuffer = clearBuffer;
	}

	@Override
	public void setClearFile(boolean clearFile) {
		this.clearFile = clearFile;
	}

	@Override
	public void setClearTrace(boolean clearTrace) {
		this.clearTrace = clearTrace;
	}

	@Override
	public void setOpenMode(int openMode) {
		this.openMode = openMode;
	}

	@Override
	public void setReadProgress(float readProgress) {
		this.readProgress = readProgress;
	}

	/**
	 * Takes a percentage: 150 becomes 1.5f, and the default field value 1 means unscaled.
	 */
	@Override
	public void setReadScale(int readScale) {
		this.readScale = readScale / 100.0f;
	}

	@Override
	public void setReadScrollX(int readScrollX) {
		this.readScrollX = readScrollX;
	}

	@Override
	public void setReadScrollY(int readScrollY) {
		this.readScrollY = readScrollY;
	}

	@Override
	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	@Override
	public void setSendCloseBroad(boolean sendCloseBroad) {
		this.sendCloseBroad = sendCloseBroad;
	}

	@Override
	public void setSendSaveBroad(boolean sendSaveBroad) {
		this.sendSaveBroad = sendSaveBroad;
	}

	@Override
	public void setThirdPackage(String thirdPackage) {
		this.thirdPackage = thirdPackage;
	}

	/**
	 * 1, 2 and 3 map to ReadOnly, ReadMode and SaveOnly; any other value, including the default 0,
	 * gives Normal.
	 */
	private String formatOpenMode(int openMode) {
		switch (openMode) {
			case 1:
				return "ReadOnly";
			case 2:
				return "ReadMode";
			case 3:
				return "SaveOnly";
			default:
				return "Normal";
		}
	}

}
