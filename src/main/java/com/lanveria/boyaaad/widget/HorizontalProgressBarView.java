/*
 * Draws a custom horizontal progress bar: a tip image with one to three trailing dots on top, and
 * below it a background image holding a rounded track. The track fills with an orange-to-yellow
 * gradient in proportion to progress over max, and a snail that switches between two frames rides
 * along the fill. The constructor decodes every bitmap once. onMeasure then scales the background
 * and works out every offset and size, and onDraw reads only those values, so a measure pass must
 * come before drawing. Each setProgress call moves the animation on one step and asks for a
 * redraw.
 */
package com.lanveria.boyaaad.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lanveria.boyaaad.util.ResourceUtil;

/**
 * 
 * 类名：HorizontalProgressBarView
 * 功能：自定义条形进度条
 */
@SuppressLint("DrawAllocation")
public class HorizontalProgressBarView extends View{
	//进度条的进度
	private int progress = 0;
	//进度条的最大值
	private int max = 100;
	//绘制进度条背景的宽度
	private int mwidth = 0;
	//绘制进度条背景的高度
	private int mhight = 0;
	//画笔
	private Paint paint;
	//判断蜗牛图片切换
	boolean isChange = true;
	//进度条背景对应的Bitmap
	private Bitmap progressBgBitmap;
	//蜗牛Bitmap1
	private Bitmap snailBitmap1;
	//蜗牛Bitmap2
	private Bitmap snailBitmap2;
	//动态提示其
	private Bitmap downBitmap;
	//动态“.”
	private Bitmap downPointBitmap;
	//控件进度条左侧距离控件左侧边框距离
	private int mPaddingLeft;
	//控件进度条上侧距离控件上侧边框距离
	private int mPaddingTop;
	//蜗牛上侧距离控件上侧边框距离
	private int snailTopPadding;
	//提示条高度
	private int tipHeight;
	//提示条距离控件左侧跟控件的距离
	private int tipLeftPadding;
	//提示条距离控件上侧边跟控件的距离
	private int tipTopPadding;
	//“.”的个数
	private int pointCount = 1;
	//控件的宽
	private float viewWidth;
	//控件的高
	private float viewHeight;
	//进度条背景上侧距离控件上侧边框距离
	private int viewPaddingTop;
	//进度条背景左侧距离控件左侧边框距离
	private int viewPaddingLeft;
	//进度条背景缩放比例
	 private float scale ;
	
	
	public int getMwidth() {
		return mwidth;
	}

	/**
	 * onMeasure overwrites this from the background width, so a value set here only lasts until
	 * the next measure pass.
	 */
	public void setMwidth(int mwidth) {
		this.mwidth = mwidth;
	}

	public int getMhight() {
		return mhight;
	}

	public void setMhight(int mhight) {
		this.mhight = mhight;
	}
	
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// pointCount cycles 1, 2, 3, 1 and isChange flips on every call, so the dots and the snail
		// frame animate only when progress is set, even if the value has not changed.
		pointCount++;
		if(pointCount > 3){
			pointCount = 1;
		}
		if(isChange){
			isChange = false;
		}else{
			isChange = true;
		}
		invalidate();
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	/**
	 * 
	* 创建一个新的实例
	* 参数：context
	* 参数：attributeSet
	 */
	public HorizontalProgressBarView(Context context, AttributeSet attributeSet){
		//这个构造函数才能显示布局文件中定义的效果
		super(context, attributeSet);
		// The bitmaps are looked up by resource name and decoded once here; onDraw assumes none of
		// them is null.
		paint = new Paint();
		progressBgBitmap = BitmapFactory.decodeResource(getResources(),
				ResourceUtil.getDrawableId(getContext(), "lanveria_ad_progress_bg"));
		snailBitmap1 = BitmapFactory.decodeResource(getResources(),
				ResourceUtil.getDrawableId(getContext(), "lanveria_snail_one"));
		snailBitmap2 = BitmapFactory.decodeResource(getResources(), 
				ResourceUtil.getDrawableId(getContext(), "lanveria_snail_two"));
		downBitmap = BitmapFactory.decodeResource(getResources(),
				ResourceUtil.getDrawableId(getContext(), "lanveria_ad_tip"));
		downPointBitmap = BitmapFactory.decodeResource(getResources(), 
				ResourceUtil.getDrawableId(getContext(), "lanveria_ad_downpointer"));
	}

	/**
	 * 
	* function:获取默认宽度
	 */
	private int getDefaultWidth() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Taking the smaller side gives the same value in portrait and landscape.
		return Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
	}
	
	/**
	* function:设置自定义大小
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthsize = MeasureSpec.getSize(widthMeasureSpec);
		switch (widthMode) {  
        //如果宽度是确定的值或有上限，则直接使用测量的宽度  
		case MeasureSpec.EXACTLY:
		case MeasureSpec.AT_MOST:
			
			// The height is the tip band plus the background, so the bar sits directly under the
			// tip.
			setMeasuredDimension(widthsize, progressBgBitmap.getHeight() + downBitmap.getHeight());
			break;
		case MeasureSpec.UNSPECIFIED:
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			break;
		}
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);  
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		// The background is only scaled down to fit the width, never up. For example, an 800px
		// image in a 600px view gives scale 0.75. A width of 0 (UNSPECIFIED) gives nothing to fit.
		if(viewWidth > 0 && progressBgBitmap.getWidth() > viewWidth){
			float pW = progressBgBitmap.getWidth();
			scale = viewWidth / pW;    
	        Matrix matrix = new Matrix();
	        matrix.postScale(scale,scale);
	        // Decoding the resource again scales from the full-size image each time, so repeated
	        // onMeasure calls don't shrink an already scaled bitmap further.
	        Bitmap tmp = BitmapFactory.decodeResource(getResources(),
					ResourceUtil.getDrawableId(getContext(), "lanveria_ad_progress_bg"));
	        progressBgBitmap = Bitmap.createBitmap(tmp, 0,0,tmp.getWidth(),tmp.getHeight(), matrix, true);
		}
		//进度条padding值
		viewPaddingTop = downBitmap.getHeight();
		// Centres the background horizontally; for a 600px view and a 500px background this gives
		// 50.
		viewPaddingLeft = (int) ((viewWidth - progressBgBitmap.getWidth()) / 2);
		//进度条实际宽度和高度
		mwidth = (int) (progressBgBitmap.getWidth() * 0.8);
		mhight = (int) (progressBgBitmap.getHeight() * 0.4);
		//提示条高度
		tipHeight = downBitmap.getHeight();
		//进度条背景padding值
		mPaddingLeft = (progressBgBitmap.getWidth() - mwidth) / 2 + viewPaddingLeft;
		mPaddingTop = (progressBgBitmap.getHeight() - mhight) / 2 + viewPaddingTop;
		//提示条padding值
		tipTopPadding = 0;
		tipLeftPadding = (int) ((viewWidth - downBitmap.getWidth()) / 2);
		// Centres the snail vertically on the background, below the tip band.
		snailTopPadding = (progressBgBitmap.getHeight() - snailBitmap2.getHeight()) / 2 + tipHeight;
	}
	
	/**
	* function：绘制控件
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	    //设置抗锯齿  
        paint.setAntiAlias(true);  
        //设置抗锯齿标志  
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);  
        paint.setColor(Color.parseColor("#014576"));  
        paint.setStrokeWidth(10);
        //画动态提示
        canvas.drawBitmap(downBitmap,tipLeftPadding, tipTopPadding, null);
        //画提示“.”
        for(int i = 0; i < pointCount; i++){
        	// The dots sit to the right of the tip one after another, aligned with its bottom
        	// edge.
        	canvas.drawBitmap(downPointBitmap,tipLeftPadding + downBitmap.getWidth() + i * downPointBitmap.getWidth(), tipTopPadding + tipHeight - downPointBitmap.getHeight(), null);
        }
        //画进度条背景图片
        canvas.drawBitmap(progressBgBitmap, viewPaddingLeft, viewPaddingTop, null);
        //画进度条背景
        RectF oval1 = new RectF(mPaddingLeft, mPaddingTop, mPaddingLeft + mwidth, mPaddingTop + mhight);
        // Three rounded rectangles are stacked: this border colour, a darker fill inset by 2px,
        // and the progress fill inset by 4px.
        paint.setColor(Color.parseColor("#22b2ee")); 
        canvas.drawRoundRect(oval1, 20f, 20f, paint);
        //进度条背景填充
        RectF oval2 = new RectF(mPaddingLeft + 2, mPaddingTop + 2, mPaddingLeft + mwidth - 2, mPaddingTop + mhight - 2);
        paint.setColor(Color.parseColor("#083351"));
        canvas.drawRoundRect(oval2, 20f, 20f, paint);
        //进度条填充
        RectF oval3 = new RectF(mPaddingLeft + 4, mPaddingTop + 4, mPaddingLeft + (float)progress / max * mwidth - 4, mPaddingTop + mhight - 4);
        //实现渐变
	    Shader mShader = new LinearGradient(0, 0, mwidth, mhight,
				new int[] { 
				Color.parseColor("#ff9212"),
				Color.parseColor("#ffd91e"),
				Color.parseColor("#ffd91e") },
				new float[] { 0, 0.5f, 1 }, Shader.TileMode.MIRROR);
	    paint.setShader(mShader);
	    canvas.drawRoundRect(oval3, 15f, 15f, paint);
	    //还原画笔
	    paint.reset();
	    //画蜗牛
	    if(isChange){
	    // The snail's x is the fill length plus the background's left offset, so it advances with
	    // the progress value.
	    canvas.drawBitmap(snailBitmap1, (float)progress / max * mwidth + viewPaddingLeft, snailTopPadding, null);
	    }else{
	    canvas.drawBitmap(snailBitmap2, (float)progress / max * mwidth + viewPaddingLeft, snailTopPadding, null);
	    }
	}
  
}
