/*
 * Runs a camera barcode scanner. Once the preview surface exists and camera permission is granted,
 * it opens the camera through the CameraManager singleton and starts a DecodeThread. CameraManager
 * then sends preview frames to that thread, and decode and autofocus results come back to
 * onHandleMessage on the UI handler. handleDecodeResult sends each result on to a web page, an
 * in-app page, a confirm dialog or ResultActivity. The fields state, previewActive, flashOn and
 * decodeThread are shared by the lifecycle callbacks and the open, restart, pause and stop
 * helpers. A separate path fetches a QR URL, parses the JSON reply, and can queue book downloads
 * after the user confirms.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.thirdplatform.barcode.CameraManager;
import com.torbedor.iReader.thirdplatform.barcode.DecodeThread;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.QrDownloadBook;
import app.core.HttpEventListener;
import app.core.PageRouter;
import app.core.QrResultParser;
import app.core.StorageLocation;
import app.core.TextCount;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 */
public class CaptureActivity extends ActivityBase
{

    /**
     * The current decoding worker. openCamera stops and joins any previous instance before it
     * creates a new one, and restartPreview reuses whatever instance is stored here.
     */
    private DecodeThread decodeThread;
    /**
     * Drives both the camera flash (through setDecodeActive) and the flash icon. It is reset to
     * true by resetState, openCamera, stopCamera and pauseCamera, and inverted by each click on
     * the flash layout.
     */
    private boolean flashOn = true; 
    private ImageView flashIcon;
    private LinearLayout flashLayout;
    private TextView contentText;
    private TextView flashSwitchText;
    /**
     * The HTTP client of the latest requestQrUrl call. It is cancelled when a newer request starts
     * or when cancelCallback fires.
     */
    private CacheHttpClient request;
    
    private SurfaceView previewView;
    private SurfaceHolder surfaceHolder;
    private ViewfinderView viewfinderView;
    /**
     * Passed unchanged to each new DecodeThread; within this class they are only ever set to null,
     * by resetState.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    /**
     * surfaceReady is maintained by SurfaceCallback. previewActive is set true by openCamera and
     * restartPreview and false by stopCamera and pauseCamera. scanRunnable copies both into the
     * viewfinder.
     */
    private boolean surfaceReady = false;
    private boolean previewActive = false;
	
	
    /**
     * PREVIEW means frames and focus are being requested, SUCCESS means a decode result is being
     * handled, and DONE means the camera was paused or stopped. The autofocus loop in
     * onHandleMessage only continues while the state is PREVIEW.
     */
    public enum ScanState {
        PREVIEW,
        SUCCESS,
        DONE
    }
    private ScanState state;
	
	/**
	 * On any camera error, fully releases the camera and decode thread, then reopens them on the
	 * stored surfaceHolder.
	 */
	private Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
			@Override
			public void onError(int onError, Camera camera) {
				stopCamera();
				openCamera(surfaceHolder);
			}
		};
	
	
	/**
	 * Defers opening the camera until surfaceChanged, which asks for the CAMERA permission. The
	 * first runnable opens the camera once it is granted. The other two finish the activity, and
	 * one of them first opens the app's details settings. surfaceDestroyed releases the camera and
	 * decode thread so nothing stays bound to the dead surface.
	 */
	public class SurfaceCallback implements SurfaceHolder.Callback{

		private SurfaceCallback() {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceReady = true;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceReady = false;
			stopCamera();
		}
		
		@Override
		public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
            surfaceReady = true;
            PermissionUtils.requestPermissionWithSettings("5", "android.permission.CAMERA",
                    APP.getString(R.string.zz_tip_msg_permission_request_camera),
                    new Runnable() {
                        @Override
                        public void run() {
                            openCamera(holder);
                        }
                    }, null,
                    new Runnable() {
                        @Override
                        public void run() {
                            PermissionUtils.openAppDetailsSettings(APP.getCurrActivity(), APP.getPackageName());
                            PermissionUtils.isAlwaysGranted();
                            finish();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            PermissionUtils.isAlwaysGranted();
                            finish();
                        }
                    });
		}
    }
	
	/**
	 * Copies surfaceReady and previewActive into the viewfinder, then posts itself again 30 ms
	 * later for as long as a handler exists. Callers call removeCallbacks before each post so that
	 * two copies of the loop never run.
	 */
	private Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			viewfinderView.setDrawFlags(surfaceReady, previewActive);
	        if(getHandler()!=null){
	        	long interval = (long)30;
	        	getHandler().postDelayed(this,interval);	
	        }
		}
	};
	
    /**
     * Result of the "open link" dialog, with the scanned URL as tag. Only which == 1, msg == true
     * and a non-null tag try the browser. Every other outcome restarts scanning, and so does a
     * failed browser launch (with a toast). After a successful launch the preview is left paused,
     * and onResume restarts it on return.
     */
    private ListenerDialogEvent dialogListener = new ListenerDialogEvent() {
		@Override
		public void onEvent(int which, Object msg, Object tag, int tagInt) {
			if(which == 1){
				boolean ok = (Boolean)msg;
				if(ok){
					if(tag != null){
						String url = (String)tag;
						if(!APP.openURLByBrowser(url)){
		    				APP.showToast(APP.getString(R.string.barcode_no_browser_open));
		    				//恢复扫码
		    				restartPreview();
		    			}
					}
					else{
						//恢复扫码
						restartPreview();
					}
				}
				else{
					//恢复扫码
					restartPreview();
				}
			}
			else{
				//恢复扫码
				restartPreview();
			}
		}	
	};
	
	/**
	 * Cancelling the progress dialog aborts the pending QR request and goes back to scanning.
	 */
	private APP.ProgressDialogListener cancelCallback = new APP.ProgressDialogListener() {
		@Override
		public void onCancel(Object tag) {
			//取消HTTP请求
			if(request != null){
				request.cancel();
			}
			//恢复扫码
			restartPreview();			
		}	
	};
	
	
	/**
	 * Confines a book path to the book directory. Canonical paths resolve ".." and links, and the
	 * trailing separator requires a strict child. For example, a fileName of "../x" resolves
	 * outside the directory and returns false. A sibling directory whose name merely starts with
	 * the book directory's name is also rejected. An IOException counts as outside.
	 */
	private static boolean isInBookDir(String bookPath)
	{
		try
		{
			String base = new File(PATH.getBookDir()).getCanonicalPath();
			String target = new File(bookPath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e)
		{
			LOG.e(e);
			return false;
		}
	}

	/**
	 * Asks the user to add the parsed books. Any button first restarts scanning. On confirm, each
	 * book is either handed to ReadOrderDispatcher as a QRDownload push message or downloaded into
	 * the book directory. The activity then finishes with result code 10. A cancel leaves the
	 * scanner running.
	 */
	private void showAddBookDialog(final ArrayList<QrDownloadBook> books, String msg)
	{
		String title = APP.getString(R.string.ask_tital);

		final ListenerDialogEvent listenerDialogEvent = new ListenerDialogEvent()
		{

			public void onEvent(int which, Object msg, Object tag, int tagInt)
			{
				//重新扫描
				restartPreview();
				//添加书到书架
				switch (which)
				{
				case 1:
					boolean ok = (Boolean) msg;
					if (ok)
					{
						for (int i = 0; i < books.size(); i++)
						{
							QrDownloadBook book = books.get(i);
							// Books with kind 1 and subKind 5 take the push-message route when
							// getP3 parses to at least 16020003. All other books fall through to
							// the direct download below.
							if (Integer.parseInt(PluginRely.getP3()) >= 16020003 && book.kind == 1 && book.subKind == 5)
							{
								JSONObject jsonObject = new JSONObject();
								try
								{
									jsonObject.put("Action", "QRDownload");
									jsonObject.put("Data", book.qrData);
									ReadOrderDispatcher.getInstance().handlePushMessage(jsonObject);
								} catch (Exception e)
								{
									LOG.e(e);
								}
							} else
							{
								// The server-supplied fileName is joined to the book directory.
								// Any book that would land outside it is logged and skipped, with
								// no toast.
								String bookPath = PATH.getBookDir() + book.fileName;
								if (!isInBookDir(bookPath))
								{
									LOG.E("scanTest", "invalid book path:" + bookPath);
									continue;
								}
								// With no existing task, a non-empty URL is required. The old
								// file, its cache file and its database row are removed first, so
								// the download starts fresh. A book with an empty URL is skipped
								// silently.
								if (!Ebk3DownloadManager.getInstance().hasTask(bookPath))
								{
									String downloadURL = book.downloadUrl;
									LOG.E("scanTest", "downloadURL:"+downloadURL);
									if (!TextUtils.isEmpty(downloadURL))
									{
										FILE.delete(bookPath);
										FILE.delete(PATH.getBookCachePathNamePostfix(bookPath));
										DBAdapter.getInstance().deleteBook(bookPath);

										int bookId = book.bookId;
										downloadURL = URL.appendURLParam(downloadURL);
										HashMap<String, Object> extraParams = new HashMap<String, Object>();
										extraParams.put("getDRMAuth", false);
										extraParams.put("bookVersion", 0);
										extraParams.put("resourceName", book.resourceName);
										extraParams.put("resourceId", book.resourceId);
										extraParams.put("resourceType", book.resourceType);
										extraParams.put("resourceVersion", book.resourceVersion);
										Ebk3DownloadManager.getInstance().downloadBook(bookId, bookPath, 0, "", downloadURL, extraParams);
										String str = "《" + PATH.getBookNameNoQuotation(book.bookName) + "》";
										APP.showToast(str + APP.getString(R.string.add_bookshelf_succ));
									}
								} else
								{
									// With an existing task, it is resumed unless it is already
									// downloading. The toast is shown in both cases.
									if (!Ebk3DownloadManager.getInstance().isDownloading(bookPath))
									{
										Ebk3DownloadManager.getInstance().startTask(bookPath);
									}
									String str = "《" + PATH.getBookNameNoQuotation(book.bookName) + "》";
									APP.showToast(str + APP.getString(R.string.add_bookshelf_succ));
								}
							}
						}
						//finish activity
						setResult(10);
						finish();
					}
					break;
				default:
					break;
				}
			}
		};

		APP.showDialog(title, msg, R.array.alert_btn_d, listenerDialogEvent,null);
	}
	
	
	/**
	 * The keep-screen-on flag is set before super.onCreate. resetState runs before initViews. The
	 * camera is not opened here; it is opened later from surfaceChanged.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		//设置屏幕常亮
		getWindow().setFlags(
        	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
		
		super.onCreate(icicle);
        setContentView(R.layout.barcode_capture_act);

        resetState();
        
        initViews();
        bindFlashClick();
        
        
    }

    /**
     * Binds the views and positions the hint text above the framing rectangle and the flash toggle
     * below it. Example: if frame.top is 400, the margin converts to 60 px and fontHeight is 53,
     * then the text's topMargin is 400 - 60 - 53 = 287. If there is no framing rectangle, both
     * views stay hidden.
     */
    private void initViews()
    {
    	previewView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();   
        surfaceHolder.addCallback(new SurfaceCallback());
        // Push-buffer surfaces are needed for camera preview on old Android versions; later
        // versions ignore this setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	
        
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        
        flashIcon = (ImageView) findViewById(R.id.ivFlashLight);
        flashLayout = (LinearLayout) findViewById(R.id.rlFlashLight);
        contentText = (TextView) findViewById(R.id.tvBarContent);
        flashSwitchText = (TextView) findViewById(R.id.tvSwitch);
        
        // 先隐藏文字和闪光灯
        flashLayout.setVisibility(View.INVISIBLE);
        Rect frame = CameraManager.getInstance().getFramingRect();
        if(frame != null){
	        int margin = Util.dipToPixel2(getApplicationContext(), 20);
	        String textStr = APP.getString(R.string.barcode_content_text);
	        Paint paint = new Paint();
	        paint.setTextSize(Util.spToPixel(this, 15));
	        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
	        // ascent is negative, so descent minus ascent gives the full line height of 15sp text.
	        int fontHeight = (int) (fontMetrics.descent - fontMetrics.ascent);
	        contentText.setText(textStr);
	        contentText.setVisibility(View.VISIBLE);
	        RelativeLayout.LayoutParams txtParams = (RelativeLayout.LayoutParams)contentText.getLayoutParams();
	        if(txtParams == null){
	        	txtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        }
	        txtParams.topMargin = frame.top - margin - fontHeight;
	        contentText.setLayoutParams(txtParams);
	        
	        flashLayout.setVisibility(View.VISIBLE);
	        RelativeLayout.LayoutParams flashLayParams = (RelativeLayout.LayoutParams)flashLayout.getLayoutParams();
	        if(flashLayParams == null){
	        	flashLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        }
	        //相对于父控件居中
	        flashLayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        flashLayParams.topMargin = frame.bottom + margin;
	        flashLayout.setLayoutParams(flashLayParams);
        }else{
        	contentText.setVisibility(View.INVISIBLE);
    		flashLayout.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Clears the per-scan settings. This must run before initViews and before any openCamera,
     * because the decode formats and character set are read when the DecodeThread is built.
     */
    private void resetState(){
    	previewActive = false;
        decodeFormats = null;
        characterSet = null;
	    flashOn = true;
    }
    
    /**
     * Each click inverts flashOn, redraws the icon, and switches the real flash through
     * setDecodeActive.
     */
    private void bindFlashClick()
    {
		flashLayout.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				flashOn = !flashOn;
				updateFlashIcon(flashOn);
				//设置闪光灯状态
				setDecodeActive(flashOn);
			}
		});
    }
    
    /**
     * Any failure while loading resources is logged rather than thrown, so a click or a queued
     * message cannot crash the screen.
     */
    private void updateFlashIcon(boolean flashOnTag)
    {
    	try {
			if (flashOnTag) {
				flashIcon.setImageResource(R.drawable.barcode_light_on);
				flashSwitchText.setText(APP.getString(R.string.open));
				flashSwitchText.setTextColor(getResources().getColor(R.color.barcode_light_off_color));
			} else {
				flashIcon.setImageResource(R.drawable.barcode_light_off);
				flashSwitchText.setText(APP.getString(R.string.close));
				flashSwitchText.setTextColor(getResources().getColor(R.color.barcode_light_off_color));
			}
		} catch (Exception e) {
			LOG.e(e);
		}
    }
    
    /**
     * The order matters. The driver opens first, and on failure a toast is shown and nothing else
     * changes. Next the old decode thread is shut down and a new one started, the viewfinder loop
     * and icon refresh are restarted, preview begins, and the flash is applied. Last, frame
     * requests go to the decode thread as 7005 and focus results come back to the UI handler as
     * 7001.
     */
    private void openCamera(SurfaceHolder surface_holder){
    	try 
		{
			CameraManager.getInstance().openDriver(surface_holder);
		} catch (Throwable e)
		{
			APP.showToast(APP.getString(R.string.barcode_camera_error));
			return;
		}
    	
        flashOn = true;
        previewActive = true;
        // 启动扫描线程
		if (decodeThread != null) {
			try {
				// This is the same shutdown that stopCamera performs. join blocks the UI thread
				// until the old worker exits.
				Message.obtain(decodeThread.getHandlerDecodeThread(), 7006).sendToTarget();
				decodeThread.join();
			} catch (Exception e) {
				LOG.e(e);
			}
		}
		decodeThread = new DecodeThread(decodeFormats, characterSet);
		decodeThread.start();

		if (getHandler() != null)
		{
			getHandler().removeCallbacks(scanRunnable);
			getHandler().post(scanRunnable);
			getHandler().removeMessages(7011);
			getHandler().sendEmptyMessage(7011);
		}
		
		// 开始预览
		CameraManager.getInstance().startPreview();
        setDecodeActive(flashOn);
        
		if (decodeThread != null)
		{
			state = ScanState.PREVIEW;
			CameraManager.getInstance().setErrorCallback(errorCallback);
			// 请求获得预览
			CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandlerDecodeThread(), 7005);
			CameraManager.getInstance().requestAutoFocus(getHandler(), 7001);
		}
    }
    
    /**
     * Despite the name, this only switches the camera flash on or off; failures are logged.
     */
    private void setDecodeActive(boolean active)
    {
    	try {
			if(active){
				//打开闪光灯
				CameraManager.getInstance().openFlashLight();
			}
			else{
				//关闭闪光灯
				CameraManager.getInstance().closeFlashLight();
			}
		} catch (Exception e) {
			LOG.e(e);
		}
    }

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(APP.getString(R.string.bookshelf_barcode));
	}
	
	@Override
	public int getStatusBarBgColor() {
		return 0;
	}

	 @Override
	public int getContentPaddingTop() {
		return 0;
	}

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    /**
     * 7001 re-requests autofocus only while in PREVIEW, so focus stops after a success or a pause.
     * 7003 moves the state to SUCCESS and passes the decoded Result on with no thumbnail. After
     * that no new frame is requested until restartPreview runs. 7004 puts the state back to
     * PREVIEW and asks for the next frame.
     */
    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 7001:
                // 预览中继续请求对焦
                if (state == ScanState.PREVIEW) {
                    CameraManager.getInstance().requestAutoFocus(getHandler(), 7001);
                }
                break;
            case 7011:
                updateFlashIcon(flashOn);
                break;
            case 7003:
                APP.removeMessage(7003);
                state = ScanState.SUCCESS;
                handleDecodeResult((Result) msg.obj, null);
                break;
            case 7004:
                // 识别失败，重新请求预览帧
                if (decodeThread != null) {
                    state = ScanState.PREVIEW;
                    CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandlerDecodeThread(), 7005);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Scanning restarts on every resume, including after returning from a page that a scan opened.
     * The camera itself is opened by the surface callback, not here.
     */
    @Override
    public void onResume() {
        super.onResume(); 
        SensorDataUtil.INSTANCE.updateCurrentPage("searchscan");
        LOG.E("scanTest", "onResume");
		//恢复扫码
	    restartPreview();
	    try {
			if (PermissionUtils.isDialogShowing() && PermissionUtils.isPermissionGranted("android.permission.CAMERA")) {
				PermissionUtils.isAlwaysGranted();
			}
		} catch (Throwable throwable) {
			LOG.e(throwable);
		}
    }
    
    /**
     * Pausing keeps the camera and decode thread; only stopCamera releases them.
     */
    @Override
    public void onPause() {
        super.onPause();
        LOG.E("scanTest", "onPause");
		pauseCamera();
    }
    
    /**
     * Resumes preview on the existing camera and decode thread without reopening either. If there
     * is no decode thread, only the preview and the viewfinder loop restart.
     */
    private void restartPreview(){
        previewActive = true;
    	if (getHandler() != null)
		{
			getHandler().removeCallbacks(scanRunnable);
			getHandler().post(scanRunnable);
			getHandler().removeMessages(7011);
			getHandler().sendEmptyMessage(7011);
		}
		
		// 开始预览
		CameraManager.getInstance().startPreview();
		state = ScanState.PREVIEW;
        if (decodeThread != null)
		{
			// 请求获得预览
			CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandlerDecodeThread(), 7005);
			CameraManager.getInstance().requestAutoFocus(getHandler(), 7001);
		}
    }
    
    /**
     * State is set to DONE first, so a pending 7001 does not request focus again. Preview stops
     * before the decode thread is shut down and joined. Queued results and loop callbacks are
     * removed so a late 7003 is not handled. The camera is released last. Any Throwable is logged.
     */
    private void stopCamera(){
    	try {
            state = ScanState.DONE;
            flashOn = true;
            previewActive = false;
            setDecodeActive(true);
            // 停止预览
            CameraManager.getInstance().stopPreview();
            // 中止扫描线程
            if (decodeThread != null) {
            	try {
	    			Message quit = Message.obtain(decodeThread.getHandlerDecodeThread(), 7006);
	    			quit.sendToTarget();
	    			decodeThread.join();
            	} catch (InterruptedException e) {
            		LOG.e(e);
            	} catch(Exception e) {
					LOG.e(e);
				}
    		}
    		// Be sure to take out handler messages.
    		if (getHandler() != null) {
    			getHandler().removeMessages(7003);// DECODE_SUCCEEDED
    			getHandler().removeMessages(7004);// DECODE_FAILED
                getHandler().removeCallbacks(scanRunnable);
                getHandler().removeMessages(7011);// refreshFlashIcon
    		}
    		CameraManager.getInstance().release();
		} catch (Throwable e) {
			LOG.e(e);
		}
    }
    
    /**
     * Like stopCamera, but it keeps the decode thread and the open camera so restartPreview can
     * resume them. The 7011 messages redraw the icon for the reset flashOn value.
     */
    private void pauseCamera(){
    	try {
			state = ScanState.DONE;
			flashOn = true;
			previewActive = false;
			if (getHandler() != null) {
				getHandler().sendEmptyMessage(7011);
				getHandler().removeMessages(7003);// DECODE_SUCCEEDED
				getHandler().removeMessages(7004);// DECODE_FAILED
				getHandler().sendEmptyMessage(7011);
			}
			setDecodeActive(flashOn);
			// 停止预览
			CameraManager.getInstance().stopPreview();
		} catch (Exception e) {
			LOG.e(e);
		}
    }
    
    @Override
    public void finish()
    {
        // The right-in/right-out transition is applied after super.finish.
        super.finish();
        PluginUtil.activityRightInRightOut(this);
    }

    @Override
    public Resources getResources() {
    	// Every resource lookup in this activity, including the colours in updateFlashIcon, goes
    	// through the application instance.
    	return IreaderApplication.getInstance().getResources();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	LOG.E("scanTest", "onStop");
		// Closes any dialog this screen has open when it leaves the foreground.
		tryDismissDialog();
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		LOG.E("scanTest", "onDestroy");
    }
    
    
    /**
     * Called when the orientation changes from portrait to landscape, or vice versa.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		// After a 100 ms delay the camera is fully stopped, the viewfinder rectangle is
		// recomputed, and the camera is reopened. The hint and flash views are then repositioned
		// with the same arithmetic as initViews. Any Throwable in this sequence is ignored.
		super.onConfigurationChanged(newConfig);
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				//停止照相机
				try {
					stopCamera();
					//设置点位标志区域
	            	if(viewfinderView != null){
	            		viewfinderView.resetFramingRect();
	            	}
	            	//重新启动照相机
	            	openCamera(surfaceHolder);
					
	            	Rect frame = CameraManager.getInstance().getFramingRect();
	    	        if(frame != null){
	    		        int margin = Util.dipToPixel2(getApplicationContext(), 20);
	    		        String textStr = APP.getString(R.string.barcode_content_text);
	    		        Paint paint = new Paint();
	    		        paint.setTextSize(Util.spToPixel(CaptureActivity.this, 15));
	    		        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
	    		        int fontHeight = (int) (fontMetrics.descent - fontMetrics.ascent);
	    		        contentText.setText(textStr);
	    		        contentText.setVisibility(View.VISIBLE);
	    		        RelativeLayout.LayoutParams txtParams = (RelativeLayout.LayoutParams)contentText.getLayoutParams();
	    		        if(txtParams == null){
	    		        	txtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    		        }
	    		        txtParams.topMargin = frame.top - margin - fontHeight;
	    		        contentText.setLayoutParams(txtParams);
	    		        
	    		        flashLayout.setVisibility(View.VISIBLE);
	    		        RelativeLayout.LayoutParams flashLayParams = (RelativeLayout.LayoutParams)flashLayout.getLayoutParams();
	    		        if(flashLayParams == null){
	    		        	flashLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    		        }
	    		        //相对于父控件居中
	    		        flashLayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    		        flashLayParams.topMargin = frame.bottom + margin;
	    		        flashLayout.setLayoutParams(flashLayParams);
	    	        }else{
	    	        	contentText.setVisibility(View.INVISIBLE);
	    	    		flashLayout.setVisibility(View.INVISIBLE);
	    	        }
				} catch (Throwable e) {
				}
            	
			}
		}, 100);
    }
    
    /**
     * A valid barcode has been found, so handle the result.
     */
    public void handleDecodeResult(Result rawResult, Bitmap thumbnail) {
        // ISBN codes open the online web page with "&isbn=" and the text appended; for example, a
        // scan of 123 adds "&isbn=123". Internal QR URLs pause scanning and open in a new page
        // with common parameters and "&in_k12=1". Other links pause scanning and show
        // dialogListener's confirm dialog. Any other QR text goes to ResultActivity. Formats that
        // are neither ISBN nor QR do nothing, and state stays SUCCESS.
        String result = rawResult.getText();
        BarcodeFormat format = rawResult.getBarcodeFormat();
        
		if(QrResultParser.isIsbnFormat(format)){
			//打开在线书库网页
			String url = URL.BARCODE_URL;
			url += "&isbn=" + result;
			OnlineLauncher.openWebActivity(CaptureActivity.this, url, false);
		}
		else if(QrResultParser.isQrFormat(format)){
			if(QrResultParser.isInternalUrl(result)){
				pauseCamera();
				PageRouter.openUrlWithNewActivity(CaptureActivity.this,URL.appendURLParam(result)+ "&in_k12=1", null,
                        24576, true);
			}
			else if (QrResultParser.isLink(result)) {/*是否可以点击跳转*/
				pauseCamera();
				String msg = APP.getString(R.string.barcode_scan_link) + result + APP.getString(R.string.barcode_open);
				APP.showDialog(APP.getString(R.string.ask_tital), msg, R.array.alert_btn_d, dialogListener, result);
			} else {
				Intent i = new Intent(CaptureActivity.this, ResultActivity.class);
				i.putExtra("content", result);
				APP.startActivity(i);
			}
		}   
		
    }

	// 解析服务端返回的二维码 JSON
	private boolean handleQrJson(String resultStr) {
		// Returns false, after restarting scanning, when the reply is empty, not JSON, lacks
		// Action or Data, lists no books, or gives a link with no type. QRDownload builds the
		// prompt and returns true while the dialog waits. For one book the prompt is the name plus
		// the "zhe" string; for three it is the name, the "deng" string, then 3. QRError restarts
		// scanning and returns false only if no message can be parsed. Unknown actions return true
		// with no effect.
		if (TextUtils.isEmpty(resultStr)) {
			restartPreview();
			return false;
		}
		try {
			JSONObject root = new JSONObject(resultStr);
			String action = root.optString("Action", "");
			JSONObject data = root.optJSONObject("Data");
			if (TextUtils.isEmpty(action) || data == null) {
				restartPreview();
				return false;
			}
			if ("QRDownload".equalsIgnoreCase(action)) {
				ArrayList<QrDownloadBook> books = QrResultParser.parseDownloadBooks(data);
				if (books == null || books.size() <= 0) {
					restartPreview();
					return false;
				}
				String name = "《" + PATH.getBookNameNoQuotation(books.get(0).bookName) + "》";
				String msg = APP.getString(R.string.barcode_scan_data);
				if (books.size() == 1) {
					msg += name + APP.getString(R.string.barcode_zhe) + APP.getString(R.string.barcode_add_bookshelf);
				} else {
					msg += name + APP.getString(R.string.barcode_deng) + books.size() + APP.getString(R.string.barcode_add_bookshelf);
				}
				showAddBookDialog(books, msg);
			} else if ("QRLink".equalsIgnoreCase(action)) {
				StorageLocation location = QrResultParser.parseLink(data);
				if (location == null || TextUtils.isEmpty(location.type)) {
					restartPreview();
					return false;
				}
				// Only the type "inside" opens in an in-app page; every other type is handed to
				// the external browser.
				if (location.type.equals("inside")) {
					PageRouter.openUrlWithNewActivity(CaptureActivity.this,location.url, null,
		                        24576, true);
				} else {
					APP.openURLByBrowser(location.url);
				}
			} else if ("QRError".equalsIgnoreCase(action)) {
				restartPreview();
				TextCount error = QrResultParser.parseError(data);
				if(error == null) {
					return false;
				}
				APP.showToast(error.message);
			}
		} catch (JSONException e) {
			LOG.e(e);
			restartPreview();
			return false;
		}
		return true;
	}
	
	/**
	 * Any earlier request is cancelled before a new client is built. Event 0 hides the progress
	 * dialog, restarts scanning and shows a network error. Event 5 hides it and parses the reply
	 * string, with a failure toast when handleQrJson returns false. Other events are ignored.
	 */
	private void requestQrUrl(String url) {
		if(request != null){
			request.cancel();
		}
		request = new CacheHttpClient();
		request.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpChannel task, int what, Object msg) {
				switch (what) {
					case 0: {
						APP.hideProgressDialog();
						restartPreview();
						APP.showToast(APP.getString(R.string.tip_net_error));
						break;
					}
					case 5: {
						APP.hideProgressDialog();
						String strReply = (String) msg;
						boolean result = handleQrJson(strReply);
						if (!result) {
							APP.showToast(APP.getString(R.string.barcode_get_error));
						}
						break;
					}
					default:
						break;
				}
			}
		});

		// Common parameters are appended to the URL before the GET.
		url = URL.appendURLParam(url);
		LOG.E("scanTest", "request qr url:"+url);
		request.get2(url);
		
	}

}
