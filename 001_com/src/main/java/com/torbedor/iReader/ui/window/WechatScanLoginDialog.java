/*
 * A bottom-anchored dialog for scan login that shows a QR code bitmap and offers a refresh path.
 * Built with a bitmap, it shows the code and the scan tip; built without one, it shows the expired
 * state with an enabled refresh button. Tapping refresh shows the loading bar, disables the button
 * and calls the refresh listener. The caller then either passes a new bitmap to showQrcodeBitmap()
 * or calls showScanInvalide() again, which re-enables the button. Close dismisses the dialog, and
 * quick repeated taps are ignored.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.read.edu.R;

public class WechatScanLoginDialog extends BaseDialog implements View.OnClickListener {

    private Bitmap qrcodeBitmap;
    private ImageView closeButton;

    private TextView errorTip;
    private TextView tipText;
    private TextView refreshButton;
    private BallProgressBar loadingBar;
    private ImageView qrcodeImage;

    /**
     * The bitmap is stored before build() runs so that build() can choose the initial state from
     * it.
     */
    public WechatScanLoginDialog(@NonNull Activity activity, Bitmap bmp) {
        super(activity, R.style.dialog_default);
        qrcodeBitmap = bmp;
        build(activity);
    }
    public interface OnRefreshQrcodeListener {
        void onRefreshQrcode();
    }

    private OnRefreshQrcodeListener refreshListener;

    /**
     * Inflates the layout, looks up the views and sets the initial state. Every view field is null
     * until this runs.
     */
    public void build(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_wechat_scan_login,null);

        setContentView(view);
        // The bottom-in animation applies to the dialog window whenever it is shown or dismissed.
        getWindow().getAttributes().windowAnimations = R.style.Animation_bottomIn;
        // Touches outside the dialog do not cancel it.
        setCanceledOnTouchOutside(false);
        closeButton = (ImageView) findViewById(R.id.weixin_scan_close);
        errorTip = (TextView) findViewById(R.id.weixin_scan_err_tip);
        tipText = (TextView) findViewById(R.id.weixin_scan_tip);
        refreshButton = (TextView) findViewById(R.id.weixin_scan_btn_refresh);
        loadingBar = (BallProgressBar) findViewById(R.id.weixin_scan_loading);
        qrcodeImage = (ImageView)findViewById(R.id.weixin_scan_qrcode);
        if(qrcodeBitmap!=null){
            showQrcodeBitmap(qrcodeBitmap);
            // With a code shown the dialog opens with these three GONE, taking no layout space.
            loadingBar.setVisibility(View.GONE);
            errorTip.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
        }else{
            showScanInvalide();
        }
        closeButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    @Override
    public int getDialogHeight() {
        // The height is 60% of the display height; for example, a 1920 px display gives a 1152 px
        // dialog.
        return  (int) (DeviceInfor.DisplayHeight() * 0.6f);
    }

    @Override
    public int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public void onClick(View v) {
        // Taps that Util.inQuickClick() reports as too close together are dropped, so a double tap
        // cannot trigger two refresh requests.
        if (Util.inQuickClick()) {
            return;
        }
        if(v==closeButton){
            dismiss();
        }else if(v==refreshButton){
            // The refresh button stays disabled until showScanInvalide() enables it again;
            // showQrcodeBitmap() only hides it. This stops a second refresh from starting while
            // one is pending.
            loadingBar.setVisibility(View.VISIBLE);
            refreshButton.setEnabled(false);
            errorTip.setText("\u6b63\u5728\u5237\u65b0\u4e8c\u7ef4\u7801");
            if(refreshListener!=null){
                refreshListener.onRefreshQrcode();
            }
        }
    }
    public void setOnRefreshQrcodeListener(OnRefreshQrcodeListener l){
        refreshListener = l;
    }
    /**
     * Only toggles the loading bar. It is a no-op before build().
     */
    public void showLoading(boolean bShow){
        if(loadingBar!=null)
            loadingBar.setVisibility(bShow?View.VISIBLE:View.GONE);
    }
    /**
     * Keeps the bitmap and shows it framed by a border. The error text and refresh button become
     * INVISIBLE, not GONE, so they keep their space and the layout does not shift.
     */
    public void showQrcodeBitmap(Bitmap bmp){
        qrcodeBitmap = bmp;
        if(qrcodeImage!=null){
            qrcodeImage.setBackgroundResource(R.drawable.shape_weixin_scan_bmp_border);
            qrcodeImage.setImageBitmap(qrcodeBitmap);
        }
        // 显示二维码时隐藏加载、错误提示和刷新按钮，显示扫码提示
        if(loadingBar!=null)
            loadingBar.setVisibility(View.GONE);
        if(tipText!=null)
            tipText.setVisibility(View.VISIBLE);
        if(errorTip!=null)
            errorTip.setVisibility(View.INVISIBLE);
        if(refreshButton!=null)
            refreshButton.setVisibility(View.INVISIBLE);
    }
    /**
     * Replaces the code with the expired icon on a transparent background, then shows the error
     * text and an enabled refresh button. The views are not null-checked here, so this must only
     * run after build().
     */
    public void showScanInvalide(){
        qrcodeImage.setBackgroundResource(R.color.transparent);
        qrcodeImage.setImageResource(R.drawable.icon_wx_qrcode_invalide);
        errorTip.setText("\u4e8c\u7ef4\u7801\u5df2\u5931\u6548\uff0c\u5237\u65b0\u540e\u91cd\u65b0\u83b7\u53d6");
        loadingBar.setVisibility(View.GONE);
        tipText.setVisibility(View.INVISIBLE);
        errorTip.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setEnabled(true);
    }
}
