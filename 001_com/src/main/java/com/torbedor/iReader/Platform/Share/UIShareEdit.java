/*
 * Full-screen bottom dialog that previews share content and lets the user add a remark before
 * sharing. Callers pack the data with initBundle and pass it, with a button index and an
 * IShareEdit callback, to the constructor. The constructor inflates the views, and onCreate fills
 * them from the bundle. A text watcher mirrors the typed remark into a preview row. When the
 * button group reports action 0, the dialog can render the preview area to a cached image and then
 * hands the remark and that image path to the callback.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.GroupButtonUnSelected;
import com.torbedor.iReader.ui.extension.view.ZYTitleBar;
import com.torbedor.read.edu.R;

import app.core.CompoundChangeListener;
import app.core.StringUtil;

/**
 * @ClassName UIShareEdit
 * @describe 分享前编辑框  可编辑后分享
 */
public class UIShareEdit extends Dialog{
	
	private ZYTitleBar titleBar ;
	
	private LinearLayout summaryLayout;
	private ImageView bookImage;
	private ImageView contentImage;
	private TextView bookNameText;
	private TextView speakText;
	private TextView noteText;
	private TextView contentText;
	private TextView summaryText;
	private EditText shareEditText;
	
	private GroupButtonUnSelected buttonGroup;
	
	private int animStyle;// 显示或隐藏时的动画效果
	
    private int gravity;// 显示位置
    private Activity activity;
   
	/**
	 * Holds the values packed by initBundle. It is read in onCreate and again when sharing, to
	 * decide whether to capture the preview.
	 */
	private Bundle dataBundle;
	
	private IShareEdit editCallback;
	
	/**
	 * Index passed to the button group's show call in onCreate.
	 */
	private int  buttonIndex;
	/**
	 * Preview area that is drawn into a bitmap when the bundle asks for a screen image.
	 */
	private FrameLayout screenScroll;
	

	private CompoundChangeListener editListener = new CompoundChangeListener(){

        @Override
        public void onCompoundChange(View view, CharSequence content, int action, Object obj) {
            // The dialog closes for every action. Only action 0 goes on to share; any other action
            // just dismisses.
            dismiss();
            if(action == 0){
            	// 分享
            	String bitmapPath = "";
            	if(getScreenImage(dataBundle)){
            		// The file name uses this dialog's hash code, so each dialog instance writes
            		// its own capture file in the cache directory.
            		bitmapPath = PATH.getCacheDir()+"screen_"+hashCode();
            		// The capture uses the area's current laid-out size. drawViewToBitmap returns
            		// null if that size is zero or allocation fails.
            		BitmapUtil.saveBitmapToFile(drawViewToBitmap(screenScroll, screenScroll.getWidth(),
            				screenScroll.getHeight()), bitmapPath);
            	}
            	// The path stays empty when no screen image was requested. The callback always
            	// receives the current remark text.
            	editCallback.onEdit(shareEditText.getText().toString(), bitmapPath);
            }
        }
	    
	};
	
	public UIShareEdit(Activity activity, int viewIndex, IShareEdit callback, Bundle bundle){
	    super(activity, R.style.DialogYesDimEnabled);
		this.activity = activity;
		this.animStyle = R.style.Animation_menuAnim;  
        this.gravity = Gravity.BOTTOM;
        this.buttonIndex = viewIndex;
        this.editCallback = callback;
        this.dataBundle = bundle;
        // Views are inflated here in the constructor, so every view field is set before onCreate
        // configures them.
        initViews(activity);
	}
	
	private void initViews(Context context){
		View dialogView = LayoutInflater.from(activity).inflate(R.layout.share_edit, null);
		setContentView(dialogView);
		
		buttonGroup = (GroupButtonUnSelected) dialogView.findViewById(R.id.buttom_unselected);
		shareEditText = (EditText) dialogView.findViewById(R.id.share_edit_note);
		contentText = (TextView) dialogView.findViewById(R.id.share_edit_content);
		summaryText = (TextView) dialogView.findViewById(R.id.share_edit_summary);
		titleBar = (ZYTitleBar) dialogView.findViewById(R.id.share_titleBar);
		bookNameText = (TextView) dialogView.findViewById(R.id.share_out_bookName);
		bookImage = (ImageView) dialogView.findViewById(R.id.share_out_image);
		contentImage = (ImageView) dialogView.findViewById(R.id.share_out_Content_Image);
		screenScroll = (FrameLayout) dialogView.findViewById(R.id.share_out_scroll);
		summaryLayout = (LinearLayout) dialogView.findViewById(R.id.edit_layout_summary);
		noteText = (TextView) dialogView.findViewById(R.id.share_note_tv);
		speakText = (TextView) dialogView.findViewById(R.id.share_speak_tv);
		shareEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty remark hides the whole preview row (the speak text's parent); any text
				// shows the row and copies the text into it.
				String speak = shareEditText.getText().toString();
			    if(!StringUtil.isEmpty(speak)){
			    	((View)speakText.getParent()).setVisibility(View.VISIBLE);
			        speakText.setText(speak);
			    }else{
			    	speakText.setText("");
			    	((View)speakText.getParent()).setVisibility(View.GONE);
			    }
			}
			
			
		});
		
		
	}
	
	/**
	 * Every key, touch and trackball event is reported to the owning activity as user interaction
	 * before normal dispatch.
	 */
	private void onUserActivity(){
		activity.onUserInteraction();
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	onUserActivity();
    	return super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	onUserActivity();
    	return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
    	onUserActivity();
    	return super.dispatchTrackballEvent(ev);
    }
	
	/**
	 * 将View绘制到指定尺寸的Bitmap上，失败时返回null
	 */
	private Bitmap drawViewToBitmap(View view, int desWidth, int desHeight) {
        Bitmap bitmap = null;
        try {
        	// Bitmap.createBitmap throws IllegalArgumentException for a width or height of 0 or
        	// less. That lands in the Exception catch, and null is returned.
        	bitmap = Bitmap.createBitmap(desWidth, desHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The view is laid out again at its current bounds so that draw paints it at its
            // existing position and size.
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(canvas);
        } catch (OutOfMemoryError e) {
			LOG.e(e);
			// On OutOfMemoryError the error is logged and a collection is requested. The bitmap
			// stays null in that case.
			System.gc();
		} catch (Exception e) {
			LOG.e(e);
		}
        return bitmap;
    }
	
    private static final String TITLE = "Title";
    private static final String CONTENT = "Content";
    private static final String SUMMARY = "Summary";
    private static final String OTHER = "Other";
    private static final String IMAGE_PATH = "ImagePath";
    
    private static final String EDIT_TEXT = "EditText";
    
    private static final String SCREEN_IMAGE = "ScreenImage";
    /**
     * 初始化分享数据
     */
    public static Bundle initBundle(String title, String content, String summary, String imagePath, String other, String editText, boolean isScreenImage){
    	// Each empty or null text value is stored as "" so the getters return a non-null string
    	// for any bundle built here.
    	Bundle bundle = new Bundle();
    	title = StringUtil.isEmpty(title) ? "" : title;
    	content = StringUtil.isEmpty(content)?"":content;
    	summary = StringUtil.isEmpty(summary)?"":summary;
    	imagePath = StringUtil.isEmpty(imagePath)?"":imagePath;
    	other = StringUtil.isEmpty(other)?"":other;
		
		bundle.putString(TITLE, title);
		bundle.putString(CONTENT, content);
		bundle.putString(SUMMARY, summary);
		bundle.putString(IMAGE_PATH, imagePath);
		bundle.putString(OTHER, other);
		bundle.putBoolean(SCREEN_IMAGE, isScreenImage);
    	// The edit text uses TextUtils for the empty check instead of StringUtil, but it is
    	// normalized the same way.
    	editText = TextUtils.isEmpty(editText)?"":editText;
    	
    	bundle.putString(EDIT_TEXT, editText);
    	return bundle;
    }
    
    /**
     * These getters return null for a key missing from the bundle. This can only happen for
     * bundles not built by initBundle.
     */
    public String getTitle(Bundle bundle){
    	return bundle.getString(TITLE);
    }
    public String getContent(Bundle bundle){
    	return bundle.getString(CONTENT);
    }
    public String getSummary(Bundle bundle){
    	return bundle.getString(SUMMARY);
    }
    public String getImagePath(Bundle bundle){
    	return bundle.getString(IMAGE_PATH);
    }
    public String getOther(Bundle bundle){
    	return bundle.getString(OTHER);
    }
    
    public String getEditText(Bundle bundle){
    	return bundle.getString(EDIT_TEXT);
    }
    
    public boolean getScreenImage(Bundle bundle){
    	// Defaults to false, so a bundle without the flag never triggers a screen capture.
    	return bundle.getBoolean(SCREEN_IMAGE,false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	buttonGroup.setColorRight(activity.getResources().getColor(R.color.color_common_text_secondary));
    	buttonGroup.setColorLeft(activity.getResources().getColor(com.apm.applog.R.color.white));
    	buttonGroup.setBackgroundID(R.drawable.select_btn_selector, R.drawable.share_left_selector, R.drawable.share_left_selector);
    	// Selects the button chosen by the constructor's index and then attaches the listener that
    	// drives sharing.
    	buttonGroup.show(buttonIndex, true);
    	buttonGroup.setCompoundChangeListener(editListener);
    	titleBar.setTitleText(R.string.share_note_remark);
    	titleBar.setIcon(R.drawable.online_selector_return_button);
    	// Any exception while filling views is swallowed. Views after the failing step keep their
    	// layout defaults, and the back-icon handler set at the end stays unattached.
    	try{
    		String title = getTitle(dataBundle);
    		String sum = getSummary(dataBundle);
    		String content = getContent(dataBundle);
    		if(!StringUtil.isEmpty(title)){
    			// A non-empty bundle title replaces the default remark title set just above.
    			titleBar.setTitleText(title);
    		}
    		if(StringUtil.isEmpty(sum)){
    			summaryLayout.setVisibility(View.GONE);
    			((View)noteText.getParent()).setVisibility(View.GONE);
    		}else{
	    		((TextView)summaryLayout.getChildAt(1)).setText(sum);
	    		noteText.setText(sum);
    		}
    		
    		if(StringUtil.isEmpty(content)){
    			contentText.setVisibility(View.GONE);
    		}else{
    			contentText.setText(content);
    		}
    		String imagePath = getImagePath(dataBundle);
    		if(!StringUtil.isEmpty(imagePath)){
    			Bitmap bitmap = VolleyLoader.getInstance().get(imagePath,0,0);
    			// The cover is set only when the loader returns a valid bitmap. Otherwise the
    			// layout's default image stays.
    			if(!BitmapUtil.isBitmapInvalid(bitmap)){
    				bookImage.setImageDrawable(new BitmapDrawable(bitmap));
    			}
    		}
    		
			if (!StringUtil.isEmpty(content)) {
				// The text image width is the display width minus twice 10dp. For example, a 1080
				// px display at 3x density gives 1080 − 60 = 1020 px.
				int bookMarkSize = DeviceInfor.DisplayWidth(getContext()) - (Util.dipToPixel(getContext(), 10) << 1);
				contentImage.setImageBitmap(BitmapUtil.createTextBitmap(content, Color.WHITE, activity.getResources().getColor(android.R.color.black),
						activity.getResources().getDimensionPixelSize(R.dimen.font_size_large__), -1, bookMarkSize));
			}
    		
    		String otherText = getOther(dataBundle);
    		if(!StringUtil.isEmpty(otherText)){
    			bookNameText.setText(otherText);
    		}
    		
    		String edittingText = getEditText(dataBundle);
    		if(!TextUtils.isEmpty(edittingText)){
    			shareEditText.setText(edittingText);
    			// Places the cursor after the prefilled text so typing continues from its end.
    			shareEditText.setSelection(edittingText.length());
    		}
    		
    		titleBar.setIconOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The back icon closes the dialog and recycles the Share singleton without
					// calling the edit callback.
					dismiss();
					Share.getInstance().recycle();
				}
			});
    	} catch (Exception e){
    		
    	}
    }
    
    public void setIconSummaryText(String text){
    	((TextView)summaryLayout.getChildAt(0)).setText(text);
    }
    
    @Override
    public void show() {
    	// Window size, gravity and animation are applied only when the dialog is not already
    	// showing. The listeners below are replaced on every call.
    	if(!isShowing()){
			WindowManager.LayoutParams l = getWindow().getAttributes();
			l.height = WindowManager.LayoutParams.MATCH_PARENT;
			l.width = WindowManager.LayoutParams.MATCH_PARENT;
			l.gravity = gravity;
			getWindow().setAttributes(l);
			if (animStyle != 0) {
				getWindow().setWindowAnimations(animStyle);
			}
		}
		// Cancel and dismiss both hide the navigation bar again, but only when the owner is the
		// TXT reading activity.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// 解决虚拟按键的View变为可见状态
				if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});
		
		setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});
    	super.show();
    }
}
