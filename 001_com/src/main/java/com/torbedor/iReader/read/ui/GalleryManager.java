/*
 * Shows a book's image gallery over the reading page, either inside the image's own rectangle or
 * full screen. show() loads the image list from LayoutCore and inflates a GalleryRelativeLayout
 * that holds a ViewPager. It then attaches it to the activity, while close() detaches it and
 * resets the open-animation flag. The inner adapter decodes each page on demand, using
 * decodeSampledBitmap for the rectangle mode and decodeFullBitmap for full screen, both going
 * through the VolleyLoader cache. Clicks or a two-finger touch in rectangle mode close the gallery
 * and reopen it full screen at the same image. Full-screen pages report zoom changes that toggle
 * the bottom caption panel, and back or menu dismisses the current page.
 */
package com.torbedor.iReader.read.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.read.edu.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * 图片浏览管理类
 */
public class GalleryManager implements View.OnClickListener {
    /** 模式:在当前View范围内浏览图片 */
    public static final int MODE_RECT = 1;
    /** 模式:在全屏范围浏览图片 */
    public static final int MODE_FULL = MODE_RECT + 1;
    
    // 是否正在显示
    private boolean isShowing;
    // 需要动画打开
    private boolean needAnimationOnShow = true;
    // 全局一次性启用动画
    private boolean hasOpenAnim = true;
    // 所属的主Activity
    private Activity_BookBrowser_TXT activity;
    // View分页
    private ViewPager viewPager;
    // Layout
    private LayoutCore layoutCore;
    // 图片点击时间
    private long lastTapTime = 0;
    // 小图gallery显示区域
    private Rect imageRect;
    // 模式(窗口,全屏)
    private int mode = MODE_RECT;
    // 当前index
    private int currentIndex = 0;
    // 数据
    private JNIGalleryImageInfo galleryInfo;
    // gallery数量
    private int imageCount;
    // gallery标识符
    private int galleryId;
    // 总的布局(包含viewpager)
    private GalleryRelativeLayout galleryLayout;
    // 背景
    private Bitmap frameBackground;
    // 底部显示信息
    private View bottomLayout;
    private TextView bottomTitle;
    private ScrollView bottomScrollView;
    private TextView bottomContent;
    private TextView bottomIndex;
    private TextView bottomCount;
 
    public GalleryManager(Activity_BookBrowser_TXT activity, LayoutCore layoutCore) {
        super();
        this.activity = activity;
        this.layoutCore = layoutCore;
    }

    /**
     * Page adapter over the gallery's image paths; it reads the outer manager's mode, imageRect
     * and currentIndex when building each page.
     */
    public class GalleryPagerAdaper extends PagerAdapter {
        private List<String> images;
        private LinkedList<View> recycledViews = new LinkedList<View>();

        public GalleryPagerAdaper(List<String> images) {
            this.images = images;
            recycledViews.clear();
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            recycledViews.push((View) object);
        }
        
        public int getItemPosition(int position, Object object) {
            if (position >= 0 && position < getCount()) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // A null list is treated as an empty gallery with zero pages.
            return images == null ? 0 : images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View imageView = null;
            Bitmap bitmap;
            // Full-screen mode builds a zoomable view sized to the screen; the other branch builds
            // a plain view sized by imageRect.
            if (mode == MODE_FULL) {
                bitmap = decodeFullBitmap(images.get(position));
                // 创建可缩放View,全屏浏览
                PinchImageView pinchImageView = new PinchImageView(activity);
                pinchImageView.setisHasOpenAnim(hasOpenAnim);
                // hasOpenAnim is true only for the first page built after close(), so only that
                // page receives the caller's opening-animation request; every later page gets
                // false.
                if (hasOpenAnim) {
                    hasOpenAnim = false;
                    pinchImageView.setisNeedAnimationOnShow(needAnimationOnShow);
                }
                pinchImageView.setImageViewRect(imageRect);
                pinchImageView.setImageViewBgNinePath(frameBackground);
                pinchImageView.setStartingPosition(imageRect.centerX(), imageRect.centerY());
                if (bitmap != null) {
                    // The view starts at the rectangle's scale, e.g. a 400 px wide rectangle and a
                    // 1600 px wide bitmap give 0.25. It is skipped when decoding failed.
                    pinchImageView.setInitalScale((float) imageRect.width() / bitmap.getWidth());
                }
                pinchImageView.setonImageViewStateChangeListener(new PinchImageView.onImageViewStateChangeListener() {
                    
                    @Override
                    public void onShareShow() {
                        // Only the page at currentIndex may change the shared caption panel;
                        // neighbouring pages kept alive by the pager are ignored.
                        if(bottomLayout!=null && bottomLayout.getVisibility()!=View.VISIBLE && position==currentIndex){
                            bottomLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    @Override
                    public void onShareHide() {
                        if(bottomLayout!=null && bottomLayout.getVisibility()!=View.GONE && position==currentIndex){
                            bottomLayout.setVisibility(View.GONE);
                        }
                    }
                    
                    @Override
                    public void onImageViewShow() {
                    }
                    
                    @Override
                    public void onImageViewDismiss() {
                        // When the zoom view finishes its dismiss, the whole gallery is removed.
                        close();
                    }
                });
                imageView = pinchImageView;
            } else {
                bitmap = decodeSampledBitmap(images.get(position));
                imageView = new ImageView(activity);
                // 点击穿透
                imageView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // ACTION_MASK strips the pointer index from the action, so any second
                        // finger going down matches. Exactly two pointers reopens the gallery full
                        // screen at the current page.
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                            int ptCount = event.getPointerCount();
                            if (ptCount > 1) {
                                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN && ptCount == 2) {
                                    close();
                                    // 双指头触发全屏
                                    show(imageRect, MODE_FULL, currentIndex, galleryId, true);
                                }
                            }
                        }
                        // Returning false leaves the event unconsumed, so the click listener and
                        // the pager still see it.
                        return false;
                    }
                });
            }
            // The id equals the page position, which is how getPinchImageViewAt finds a page with
            // findViewById(index).
            imageView.setId(position);
            ((ImageView) imageView).setImageBitmap(bitmap);
            attachOpenListener(imageView, position);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    };
    
    /**获取希望的图片采样率*/
    private int calculateInSampleSize(BitmapFactory.Options options, int expectedWidth, int expectedHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (expectedHeight != 0 && expectedWidth != 0) {
            if (height > expectedHeight || width > expectedWidth) {
                if (width > height) {
                    // Calculate ratios of height and expectedHeight to reduce the image size
                    inSampleSize = Math.round((float) height / (float) expectedHeight);
                } else {
                    // Calculate ratios of width and expectedWidth to reduce the image size
                    inSampleSize = Math.round((float) width / (float) expectedWidth);
                }
                // For images with a strange aspect ratio the total pixels might still
                // be too large, so increase the sample size until the decoded pixel
                // count no longer exceeds the expected pixel count.
                final float totalPixels = width * height;
                final float expectedPixels = expectedWidth * expectedHeight;
                while ((totalPixels / (inSampleSize * inSampleSize)) > expectedPixels) {
                    inSampleSize++;
                }
            }
        }
        return inSampleSize;
    }

    /**创建小图*/
    private Bitmap decodeSampledBitmap(String path) {
        InputStream is = null;
        try {
        	//取出图片文件流
            is = layoutCore.createResStream(path);
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the width and height; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        if (options.outWidth < 1 || options.outHeight < 1) {
            FILE.close(is);
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options, imageRect == null ? 0 : imageRect.width(), imageRect == null ? 0 : imageRect.height());
        options.inJustDecodeBounds = false;
        // The bounds pass consumed the stream, so it is rewound before the real decode.
        if (is != null) {
            try {
                is.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The key includes the sample size, so the same image decoded at different sizes gets
        // separate cache entries. A cache hit skips decoding.
        final String tempPath = buildCacheKey(path, options.inSampleSize);
        Bitmap ret = VolleyLoader.getInstance().get(tempPath, 0, 0);
        if (BitmapUtil.isInvalid(ret)) {
            ret = BitmapUtil.decodeStream(is, options);
        }
        FILE.close(is);
        VolleyLoader.getInstance().addCache(tempPath, ret);
        if (ret == null)
            return null;
        return ret;
    }
    
    @SuppressLint("RtlHardcoded")
    public void show(Rect innerRect, int infoMode, int index, int galleryId, boolean needAnimation) {
        if (this.galleryId != galleryId) {
            // 不是同一个gallery的图
            close();
        }
        if (isShowing) {
            return;
        }
        galleryInfo = layoutCore.getCurGalleryInfo(galleryId);
        if (galleryInfo == null) {
            return;
        }
        needAnimationOnShow = needAnimation;
        currentIndex = index;
        mode = infoMode;
        this.galleryId = galleryId;
        imageRect = innerRect;
        isShowing = true;
        galleryLayout = (GalleryRelativeLayout) View.inflate(activity, R.layout.gallery_viewpager, null);
        viewPager = (ViewPager) galleryLayout.findViewById(R.id.gallery_viewpager);
        List<String> images = galleryInfo.getGalleryImages();
        imageCount = images.size();
        //设定底部信息
        initBottomViews(galleryLayout);
        if (mode == MODE_RECT) {
            // Rectangle mode keeps two pages on each side alive, draws the page-count indicator
            // and paints a black background behind the images.
            viewPager.setOffscreenPageLimit(2);
            galleryLayout.setShowPageIndicator(true);
            galleryLayout.setPageInfo(index + 1, imageCount);
            galleryLayout.setBackgroundColor(Color.BLACK);
        } else {
        	//全屏查看时的背景
        	frameBackground = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.image_frame_bg);
        }
        GalleryPagerAdaper adaper = new GalleryPagerAdaper(images);
        viewPager.setAdapter(adaper);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                galleryLayout.setPageInfo(currentIndex + 1, imageCount);
                galleryLayout.postInvalidate();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // 刷新页面,保证跟滑动切换的页数一致
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                	setBottomText(currentIndex);
                    layoutCore.setGalleryIndex(GalleryManager.this.galleryId, currentIndex);
                    layoutCore.onRefreshPage(false);
                }
            }
        });
        viewPager.setCurrentItem(currentIndex);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Full screen covers the whole content area. Rectangle mode places a view of the
        // rectangle's size at its left and top offsets.
        if (mode == MODE_RECT) {
            // 特殊处理小图大小
            params = new FrameLayout.LayoutParams(imageRect.width(), imageRect.height());
            params.leftMargin = imageRect.left;
            params.topMargin = imageRect.top;
            params.gravity = Gravity.LEFT | Gravity.TOP;
        }
        activity.addContentView(galleryLayout, params);
    }

    /**
     * 小图模式下点击图片时切换到全屏浏览
     */
    private void attachOpenListener(View image, int position) {
        if (mode != MODE_RECT) {
            return;
        }
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
                // 切换到其它模式
                show(imageRect, MODE_FULL, position, galleryId, true);
            }
        });
    }

    /**
     * 点击穿透,转发事件
     */
    public boolean forwardTouchEvent(MotionEvent ev) {
        if (viewPager != null) {
            return viewPager.onTouchEvent(ev);
        }
        return false;
    }

    /**
     * 判断点击点是否在指定矩形范围内
     */
    public boolean isTouchInsideRect(MotionEvent ev) {
        if (mode != MODE_RECT) {
            return false;
        }
        float x = ev.getX();
        float y = ev.getY();
        boolean isIn = false;
        if (viewPager != null) {
            isIn = x > imageRect.left && x < imageRect.right && y > imageRect.top && y < imageRect.bottom;
        }
        return isIn;
    }

    public PinchImageView getCurrPinchImageView() {
        return getPinchImageViewAt(currentIndex);
    }

    /**
     * Finds only pages the pager currently holds, and only when they are zoom views.
     * Rectangle-mode pages and unloaded positions give null.
     */
    public PinchImageView getPinchImageViewAt(int index) {
        if (viewPager != null && viewPager.findViewById(index) != null && viewPager.findViewById(index) instanceof PinchImageView) {
            return (PinchImageView) viewPager.findViewById(index);
        }
        return null;
    }

    private void dismissCurrentPinchImageView() {
        PinchImageView iv = getCurrPinchImageView();
        if (iv != null && iv.isShown()) {
            // Starts the page's dismiss, whose callback later calls close().
            iv.dismiss();
        }
    }

    /**
     * Returns true when the key is consumed. Keys are handled only in full-screen mode while
     * showing: volume and search are swallowed, while back and menu dismiss the current page.
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        if(mode != MODE_FULL){
            return false;
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_SEARCH:
            if (isShowing) {
                return true;
            }
            break;
        case KeyEvent.KEYCODE_BACK:
            if (isShowing) {
                if (viewPager != null) {
                    dismissCurrentPinchImageView();
                    return true;
                }
            }
            break;
        case KeyEvent.KEYCODE_MENU:
            if (isShowing) {
                if (viewPager != null) {
                    dismissCurrentPinchImageView();
                    return true;
                }
            }
            break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (galleryInfo != null && galleryInfo.getGalleryImages()!=null ) {
        	String image = galleryInfo.getGalleryImages().get(currentIndex);
        }
    }

    public boolean isShowing() {
        return isShowing;
    }
    
    /**
     * Resets the open-animation flag so the next show() may animate. The layout and pager
     * references are cleared only when the layout was attached to a parent.
     */
    public void close() {
        hasOpenAnim = true;
        frameBackground = null;
        isShowing = false;
        if(galleryLayout !=null){
        	ViewParent parent = galleryLayout.getParent();
        	if (parent != null) {
        		((ViewGroup) parent).removeView(galleryLayout);
        		galleryLayout = null;
        		viewPager = null;
        	}
        }
    }
    
    /**
     * Decodes a page for full screen. The sample-size limit comes from the screen size rather than
     * the rectangle, because the whole image must fit on screen.
     */
    private Bitmap decodeFullBitmap(String path) {
        InputStream is = null;
        try {
        	//取出图片文件流
            is = layoutCore.createResStream(path);
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        if (options.outWidth < 1 || options.outHeight < 1) {
            FILE.close(is);
            return null;
        }
        // 获取合适的采样率
        // 不是以RECT的宽高+-boader作为尺寸标准，因需完整显示，故使用屏幕尺寸作为标准
        Resources res = APP.getAppContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        //计算合适的采样率
        int inSampleSize = calculateInSampleSize(options, dm.widthPixels, dm.heightPixels);
        // The limit is only an upper bound; decoding starts from full resolution.
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        //存储cache的key
        final String tempPath = buildCacheKey(path, 1);
        Bitmap ret = VolleyLoader.getInstance().get(tempPath, 0, 0);
        // 从原图开始逐步增大采样率,直到解码成功或超过计算出的采样率
        int sampleSize = 1;
        // Each failed decode, including an error such as running out of memory, is caught and
        // triggers System.gc(). The next try uses a sample size one higher. For example, with a
        // limit of 3 it tries 1, 2 and 3, then stops with whatever it has.
        while ((BitmapUtil.isInvalid(ret) && sampleSize <= inSampleSize)) {
            options.inSampleSize = sampleSize++;
            try {
                is.reset();
                ret = BitmapFactory.decodeStream(is, null, options);
            } catch (Throwable e) {
                System.gc();
            }
        }
        FILE.close(is);
        // Only a usable bitmap is cached, under the sample-size-1 key that is also looked up
        // above.
        if(!BitmapUtil.isInvalid(ret))
        	VolleyLoader.getInstance().addCache(tempPath, ret);
        if (ret == null || ret.isRecycled())
            return null;
        return ret;
    }
    /**当前页改变时候,修改底部显示信息*/
    @SuppressLint("SetTextI18n")
	private void setBottomText(int position){
    	//非全屏模式，取底部显示不显示图片介绍
    	if(mode!=MODE_FULL || bottomLayout==null || galleryInfo==null){
    		return;
    	}
    	//当前页面检查 是否是用户想要显示出来的
    	final PinchImageView piv = getPinchImageViewAt(position);
    	//判断是否是用户主动要显示的字符 展示和隐藏；
    	if(piv!=null){
    		if(piv.mScaleAdjust == piv.mStartingScale){
    			bottomLayout.setVisibility(View.VISIBLE);
    		}else{
    			bottomLayout.setVisibility(View.GONE);
    		}
    	}
    	bottomIndex.setText(String.valueOf(position+1));
    	// The count text is prefixed with " / " so that it reads after the index, e.g. "3" and " /
    	// 10".
    	bottomCount.setText(" / "+galleryInfo.getGalleryImages().size());
    	String title = galleryInfo.getGalleryMainTitles().get(currentIndex);
		String content = galleryInfo.getGallerySubTitles().get(currentIndex);
		// When the read config's mLanguage flag is set, both strings go through
		// core.convertStrFanJian with argument 1.
		if(ConfigMgr.getInstance().getReadConfig().mLanguage){
			title = core.convertStrFanJian(title, 1);
			content = core.convertStrFanJian(content, 1);
		}
		//判断有无标题;
		if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)){
			bottomTitle.setVisibility(View.VISIBLE);
			bottomTitle.setText(title);
		}else{
			bottomTitle.setVisibility(View.GONE);				
		}
		//判断有无详细介绍
		if(TextUtils.isEmpty(content)){
			bottomScrollView.setVisibility(View.GONE);
			if(!TextUtils.isEmpty(title)){
				bottomScrollView.setVisibility(View.VISIBLE);
				bottomContent.setText(title);
			}
		}else{
			bottomScrollView.setVisibility(View.VISIBLE);
			bottomContent.setText(content);
		}
    }
    /**生成图片缓存的key*/
	private String buildCacheKey(String resPath, int sampleSize) {
		if (!TextUtils.isEmpty(resPath))
			return resPath + "_" + sampleSize;
		return "";
	}
	
	/**全屏模式的下面的图片的描述信息，当前的第几张等等 */
	private void initBottomViews(View galleryLayout) {
		if (mode == MODE_FULL) {
			bottomLayout = (View)galleryLayout.findViewById(R.id.gallery_bottom_ll);
			bottomTitle = (TextView) galleryLayout.findViewById(R.id.gallery_bottom_title);
			bottomContent = (TextView) galleryLayout.findViewById(R.id.gallery_bottom_content);
			bottomIndex = (TextView) galleryLayout.findViewById(R.id.gallery_bottom_index);
			bottomCount = (TextView) galleryLayout.findViewById(R.id.gallery_bottom_count);
			bottomScrollView = (ScrollView) galleryLayout.findViewById(R.id.gallery_bottom_scrollview);
			setBottomText(currentIndex);
		}
	}
}
