/*
 * Runs a camera screen for reading a vehicle VIN, with a scan frame and an animated scan line that
 * can be set up for vertical or horizontal recognition. onCreate finds the views, records the
 * screen size and enters vertical mode, and onStart re-enables recognition and reports any engine
 * start-up error. onClick switches the mode, the torch or a recognition parameter. The fields
 * isVerticalRecog, flashOn and recogParamOn hold the current toggle states. Each layout margin is
 * a fraction of screenHeight, so the screen size must be read before resetToVerticalScan runs.
 */
package com.minovel.activity;

import app.sync.CacheCleaner;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minovel.view.VinCameraView;
import com.minovel.view.VinScanRectView;
import com.minovel.vin.VINAPI;

import config.VinConfig;

import java.io.File;

import net.galnorex.gwl.app.R;

public class EtopScanVinActivity extends Activity implements View.OnClickListener {
	public ImageButton backButton;
	public ImageButton rightButton;
	public TextView titleText;
	public VinCameraView cameraView;
	public VinScanRectView rectView;
	public ImageView verticalScanline;  //竖线扫描
	public ImageView horizontalScanline;  //横线扫描
	public TranslateAnimation verticalScanAnim;  //竖线扫描动画
	public TranslateAnimation horizontalScanAnim;  //横线扫描动画
	public LinearLayout flashlightLayout;  //点击闪光灯布局
	public ImageView flashlightImage; //闪光灯图标
	public TextView cueText;
	public TextView submitText;
	
	/**
	 * The mode given to rectView and cameraView follows this flag; onClick flips it only after
	 * both views have been told the new mode.
	 */
	public boolean isVerticalRecog = true;  //是否垂直识别
	public boolean flashOn = false;    //闪光灯是否打开
	public boolean recogParamOn = false;    //高级识别员开关
	
	/**
	 * 水平方向和垂直方向的屏幕分辨率
	 */
	public int screenWidth = 0;
	/**
	 * Stay zero until onCreate reads the display metrics; on a 1920-pixel-tall screen, horizontal
	 * mode puts the flashlight margin at (int)(1920*0.83) = 1593.
	 */
	public int screenHeight = 0;
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.etop_title_ib_left :
			this.finish();
			break;
		case R.id.etop_title_ib_right :
			// Horizontal mode moves the flashlight row low (83% of height) and turns the cue text
			// 90 degrees so it reads along the rotated frame.
			if(isVerticalRecog){
				//切换成水平识别
				//设置水平识别视图
				RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) flashlightLayout.getLayoutParams();
				rParams.topMargin = (int) (screenHeight*0.83);
				flashlightLayout.setLayoutParams(rParams);
				rParams = (RelativeLayout.LayoutParams) cueText.getLayoutParams();
				rParams.topMargin = (int) (screenHeight*0.435);
				cueText.setLayoutParams(rParams);
				cueText.setRotation(90);
				rParams = (RelativeLayout.LayoutParams) horizontalScanline.getLayoutParams();
				rParams.topMargin = (int) (screenHeight*0.45);
				horizontalScanline.setLayoutParams(rParams);

				
				// onCreate has already built the vertical animation, but the check keeps the
				// switch from failing if it has not.
				if(verticalScanAnim != null){
					verticalScanAnim.cancel();
					verticalScanline.clearAnimation();
					verticalScanline.invalidate();
					verticalScanline.setVisibility(View.GONE);
				}
				// Slides the line sideways from -12.5% to +12.5% of the parent width with no
				// vertical movement, reversing every 950 ms without end.
				horizontalScanAnim = new TranslateAnimation(
						  Animation.RELATIVE_TO_PARENT, -0.125f, Animation.RELATIVE_TO_PARENT, 0.125f,
						  Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
				horizontalScanAnim.setDuration(950);
				horizontalScanAnim.setRepeatMode(Animation.REVERSE);
				horizontalScanAnim.setRepeatCount(Animation.INFINITE);
				horizontalScanline.startAnimation(horizontalScanAnim);  //开启水平扫描动画
				horizontalScanline.setVisibility(View.VISIBLE);
				
				rectView.setIsVertical(false);
				cameraView.setIsVerticalRecog(false);
				isVerticalRecog = false;
			}else{
				//切换成垂直识别
				resetToVerticalScan();
				cameraView.setIsVerticalRecog(true);
				isVerticalRecog = true;
			}
			break;
		case R.id.aevs_ll_flashlight :  //闪光灯开关
			if(cameraView.camera == null){
				break;  // no camera open, so no torch to switch
			}
			Camera.Parameters parameters = cameraView.camera.getParameters();
			boolean hasFlash;
			// The requested mode comes from flashOn before it is flipped, so an off torch is set
			// to TORCH and a lit one to OFF.
			if(cameraView.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
				parameters.setFlashMode(!flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
				cameraView.camera.setParameters(parameters);
				hasFlash = true;
			}else{
				hasFlash = false;
			}
			// flashOn and the icon change only when parameters were actually applied, so the icon
			// keeps showing the real torch state.
			if(hasFlash){
				flashOn = !flashOn;
				flashlightImage.setBackgroundResource(flashOn?R.mipmap.etop_vin_flash_light_on:R.mipmap.etop_vin_flash_light);
			}else{
				// One static toast is reused and its text replaced, so repeated taps show a single
				// message rather than stacking new ones.
				if(CacheCleaner.toast == null){
					CacheCleaner.toast = Toast.makeText(getApplicationContext(), "当前设备不支持闪光灯", Toast.LENGTH_SHORT);
				}else{
					CacheCleaner.toast.setText("当前设备不支持闪光灯");
				}
				CacheCleaner.toast.show();
			}
			break;
		case R.id.sbmtc_tv :  //提交按钮
			// Each tap toggles the setting, passes 1 (on) or 0 (off) to the engine, and tints the
			// text teal while it is on.
			recogParamOn = !recogParamOn;
			submitText.setTextColor(recogParamOn?Color.argb(255, 89, 212, 209):Color.WHITE);
			VINAPI.getInstance().VinSetRecogParam(recogParamOn ? 1 : 0);
			break;
		}
	}

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.etop_activity_scan_vin);
        cameraView = (VinCameraView) findViewById(R.id.aevs_vin_cameraview);
        backButton = (ImageButton) findViewById(R.id.etop_title_ib_left);
        titleText = (TextView) findViewById(R.id.etop_title_tv_head);
        rightButton = (ImageButton) findViewById(R.id.etop_title_ib_right);
        rectView = (VinScanRectView) findViewById(R.id.aevs_vsrv_rectview);
        verticalScanline = (ImageView) findViewById(R.id.aevs_ivv_scanline);
        horizontalScanline = (ImageView) findViewById(R.id.aevs_ivh_scanline);
        flashlightLayout = (LinearLayout) findViewById(R.id.aevs_ll_flashlight);
        flashlightImage = (ImageView) findViewById(R.id.aevs_iv_flashlight);
        submitText = (TextView) findViewById(R.id.sbmtc_tv);
        cueText = (TextView) findViewById(R.id.aevs_tv_cue);
        
        // The screen size is read here because resetToVerticalScan, called below, sizes its
        // margins from screenHeight.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        
        titleText.setText("车架号VIN码识别");

        cameraView.setFullHeight(screenHeight);
        cameraView.setScreenWidth(screenWidth);
        cameraView.setActivity(this);
		resetToVerticalScan();
		// The configured directory is created, along with any missing parents, when it is absent
		// or is not a directory.
		File file=new File(VinConfig.dirPath);
		if(!file.exists() || !file.isDirectory()){
			file.mkdirs();  //创建文件夹
		}
        
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        flashlightLayout.setOnClickListener(this);
        submitText.setOnClickListener(this);
    }

    @Override
	public final void onStart() {
		super.onStart();
		// onStart runs each time the screen returns to the foreground, so recognition is turned
		// back on each time.
		cameraView.setIsStopRecog(false);  //不停止识别线程		
		int kernalcode = cameraView.getInitKernalCode();		
		// A nonzero engine code is shown in the cue text together with the description that
		// VinConfig gives for it.
		if(kernalcode != 0){
			cueText.setText("OCR核心激活失败，ErrorCode:"+kernalcode+"\r\n错误信息："+VinConfig.getErrorInfo(kernalcode));
		}
	}

	// 重新回到竖线扫描
	public final void resetToVerticalScan() {
		// Restores the vertical layout, used both for the first setup and when leaving horizontal
		// mode; on a 1920-pixel screen the flashlight margin becomes 998 and the cue margin 787.
		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) flashlightLayout
				.getLayoutParams();
		rParams.topMargin = (int) (screenHeight * 0.52);
		flashlightLayout.setLayoutParams(rParams);
		rParams = (RelativeLayout.LayoutParams) cueText.getLayoutParams();
		rParams.topMargin = (int) (screenHeight * 0.41);
		cueText.setLayoutParams(rParams);
		cueText.setRotation(0);

		rectView.setIsVertical(true);
		rParams = (RelativeLayout.LayoutParams) verticalScanline
				.getLayoutParams();
		rParams.topMargin = (int) (screenHeight * 0.417);
		verticalScanline.setLayoutParams(rParams);

		// 恢复竖线扫描
		if (horizontalScanAnim != null) {
			horizontalScanAnim.cancel();
			horizontalScanline.clearAnimation();
			horizontalScanline.invalidate();
			horizontalScanline.setVisibility(View.GONE);
		}
		// Moves the line up and down between -7% and +7% of the parent height with no sideways
		// movement, reversing every 1000 ms.
		verticalScanAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
				-0.07f, Animation.RELATIVE_TO_PARENT, 0.07f);// 垂直移动
		verticalScanAnim.setDuration(1000);
		verticalScanAnim.setRepeatMode(Animation.REVERSE);
		verticalScanAnim.setRepeatCount(Animation.INFINITE); // 无限循环
		verticalScanline.startAnimation(verticalScanAnim); // 开启竖线扫描动画
		verticalScanline.setVisibility(View.VISIBLE);
	}
}
