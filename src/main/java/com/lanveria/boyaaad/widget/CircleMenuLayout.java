/*
 * Arranges its children on a circle, enlarges and highlights whichever child sits at the top, and
 * lets the user turn the wheel by dragging. setMenuAdapter inflates one item per ad entry, and
 * onMeasure sizes the wheel. onLayout places each item from the shared mStartAngle, picks the
 * selected item and calls updateView to resize its inner views and show any download progress.
 * dispatchTouchEvent turns finger movement into changes of mStartAngle and requests layout. On
 * release it posts AutoFlingRunnable, which moves the wheel in 5-degree steps until it rests a
 * whole number of item steps from where the drag began, and touches are swallowed while isFling is
 * set.
 */
package com.lanveria.boyaaad.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Scroller;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class CircleMenuLayout extends ViewGroup {
	/**
	 * Holds the larger measured side and serves as the wheel's diameter: onLayout and the touch
	 * math both take mRadius / 2 as the centre on each axis.
	 */
	private int mRadius;
     /**
      * 菜单项的大小相对于布局大小的比例
      */
     private static final float RADIO_DEFAULT_CHILD_DIMENSION = 1 / 4f;

     /**
      * menu的内边距（dp）
      */
     private static final float RADIO_PADDING_LAYOUT = 40;

     /**
      * 当每秒移动角度达到该值时，认为是快速移动
      */
     private static final int FLINGABLE_VALUE = 300;

     /**
      * 如果移动角度达到该值，则屏蔽点击
      */
     private static final int NOCLICK_VALUE = 8;

     /**
      * 当每秒移动角度达到该值时，认为是快速移动
      */
     private int mFlingableValue = FLINGABLE_VALUE;

     /**
      * 布局padding
      */
     private float mPadding;

     /**
      * 记录menu item的位置
      */
     private double mStartAngle = 270f;
     /**
      * Value of mStartAngle at ACTION_DOWN; the snap target on release is measured from it.
      */
     private double mPressAngle;
     private double mUpAngle;
     /**
      * Net drag rotation in degrees since ACTION_DOWN, signed like mStartAngle; it decides the
      * snap and whether a click is blocked.
      */
     private float mTmpAngle;
     private long mDownTime;
     /**
      * True while AutoFlingRunnable is stepping the wheel; dispatchTouchEvent swallows every down,
      * move and up while it is set.
      */
     private boolean isFling;
     /**
      * Index of the child currently at the top; onLayout updates it and updateView sizes by it.
      */
     private int currentItme=0;
	 Scroller mScroller = new Scroller(getContext());
	 float mMinimumVelocity;
	 float mMaximumVelocity;
	 int mTouchSlop;
	 private AutoFlingRunnable mFlingRunnable;
	 int maxScrollEdge;
	 List<AdEntity> mAppList;
	 
	 /**
	  * Widths for the selected item (0.45 of mRadius) and for the rest (0.3), set in onMeasure and
	  * used by onLayout.
	  */
	 private int childViewMaxwidth;
	 private int childViewMinwidth;

     /**
      * 菜单item的点击事件
      */
     private OnMenuItemClickListener mOnMenuItemClickListener;

	public CircleMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Clears the int View padding; spacing from the edge comes from mPadding instead.
		setPadding(0, 0, 0, 0);
		init(context);
	}
	void init(Context context){
		
		mScroller = new Scroller(getContext());
		setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setWillNotDraw(false);

        // Density-scaled touch slop and fling velocity limits; mMaximumVelocity caps the velocity
        // computed on ACTION_UP.
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();   
	}
	
    /**
     * Starts a vertical Scroller fling from the current scroll position, pinned to 0 on X and
     * bounded 0 to 2000 on Y, then invalidates; with no children it does nothing.
     */
    public void fling(int velocityY) {
        if (getChildCount() > 0) {

           
             mScroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, 2000);
            awakenScrollBars(mScroller.getDuration());
            invalidate();
        }
    }
    /**
     * Lazily obtains one tracker per gesture and feeds it every event that reaches
     * dispatchTouchEvent.
     */
    private void obtainVelocityTracker(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }
    VelocityTracker mVelocityTracker;
    /**
     * Recycles the tracker and clears the field so the next gesture obtains a fresh one.
     */
    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
     @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

         int resWidth = 0;
         int resHeight = 0;

         /**
          * 根据传入的参数，分别获取测量模式和测量值
          */
         int width = MeasureSpec.getSize(widthMeasureSpec);
         int widthMode = MeasureSpec.getMode(widthMeasureSpec);
         int height = MeasureSpec.getSize(heightMeasureSpec);
         int heightMode = MeasureSpec.getMode(heightMeasureSpec);

         /**
          * 如果宽或者高的测量模式非精确值
          */
         if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
             // 主要设置为背景图的高度
             resWidth = getSuggestedMinimumWidth();
             // 如果未设置背景图片，则设置为屏幕宽高的默认值
             resWidth = resWidth == 0 ? getDefaultWidth() : resWidth;

             resHeight = getSuggestedMinimumHeight();
             // 如果未设置背景图片，则设置为屏幕宽高的默认值
             resHeight = resHeight ==0 ? getDefaultWidth() : resHeight;
         } else {
             // 如果都设置为精确值，则直接取小值；
             resWidth = resHeight = Math.min(width, height);
         }

         // With both specs exact the wheel is a square of the smaller side; otherwise each side
         // falls back to the background's minimum or, without one, to the screen's shorter side.
         setMeasuredDimension(resWidth, resHeight);

         // 获得半径
         mRadius = Math.max(getMeasuredWidth(), getMeasuredHeight());

         // menu的内部的child item数量
         final int count = getChildCount();
         // child item尺寸
         childViewMaxwidth = (int) (mRadius * 0.45);
         // Example: mRadius 800 gives 360 for the selected width and 240 for the others. Children
         // are measured square at a quarter of mRadius (200), while onLayout gives them its own
         // bounds.
         childViewMinwidth= (int) (mRadius * 0.3);
         int childSize = (int) (mRadius * RADIO_DEFAULT_CHILD_DIMENSION);

         // menu item测量模式
         int childMode = MeasureSpec.EXACTLY;

         // 以相同的精确尺寸测量每个可见的menu item
         for (int i = 0; i < count; i++) {
             final View child = getChildAt(i);

             if (child.getVisibility() == GONE) {
                 continue;
             }
           int widthSpec = MeasureSpec.makeMeasureSpec(childSize, childMode);
	       child.measure(widthSpec, widthSpec);
         }

         // Recomputed on every measure pass as 40 dp in pixels, so this replaces any value given
         // to setPadding(float).
         mPadding = RADIO_PADDING_LAYOUT * ScreenAdapterUtil.density;
     }

     /**
      * 设置菜单条目的点击监听
      */
     public void setOnMenuItemClickListener(OnMenuItemClickListener mOnMenuItemClickListener) {
         this.mOnMenuItemClickListener = mOnMenuItemClickListener;
     }

     /**
      * Places each visible child at mStartAngle and advances it one step per child, so mStartAngle
      * is rewritten during every layout pass. Child 0 sits at the starting angle, and 270 degrees
      * is the top because screen y grows downward.
      */
     @Override
     protected void onLayout(boolean changed, int l, int t, int r, int b) {
         int layoutRadius = mRadius;

         // Laying out the child views
         final int childCount = getChildCount();

         int left;
         int top;
         int cWidth = 0;
         // Neighbouring items sit this many degrees apart. With 4 children, each step is 90
         // degrees; with 7, about 51.43, so the steps still add up to a full turn.
         double angleDelay = 360d / childCount;

         // 遍历去设置menuitem的位置
         for (int i = 0; i < childCount; i++) {
             final View child = getChildAt(i);
             if (child.getVisibility() == GONE) {
                 continue;
             }
             // A child within half a step of 270 degrees becomes the selection, and itemSelected
             // fires only when the index changes. The test runs before the wrap below, so it sees
             // the angle as carried over from the previous child.
             if(Math.abs(mStartAngle -270)<angleDelay/2){
            	if(currentItme!=i){
            		currentItme=i;
            		if (mOnMenuItemClickListener != null) {
						mOnMenuItemClickListener.itemSelected(child, currentItme);
					}
            	}
             
             }
             
             if(i==currentItme){
            	 child.setBackgroundResource(ResourceUtil.getDrawableId(getContext(), "lanveria_ad_sector_select_bg_item"));
            	 cWidth = childViewMaxwidth;
             }else{
            	 child.setBackgroundResource(ResourceUtil.getDrawableId(getContext(), "lanveria_ad_sector_unselect_bg_item"));
            	 cWidth = childViewMinwidth;
             }
             // Wraps the angle into 0..360; % keeps the sign, so a negative result still needs 360
             // added.
             mStartAngle %= 360;
              if(mStartAngle>360){
            	 	mStartAngle-=360;
              }else if(mStartAngle<0){
            	  mStartAngle+=360;
              }
	           // Distance from the centre to the item's centre. Example with mRadius 800, selected
	           // width 360 and mPadding 80: 400 - 180 - 80 = 140.
	           float tmp = layoutRadius / 2f - cWidth / 2 - mPadding;
	
               if(i==currentItme){
            	   // At 270 degrees sin is -1 and cos is 0, so with the numbers above top = 400 -
            	   // 140 - 180 = 80 and left = 400 - 180 = 220, giving bounds 220,80 to 580,281
            	   // (height 360 * 0.56).
            	   top = layoutRadius / 2 + (int) Math.round(tmp * Math.sin(Math.toRadians(mStartAngle)) - 0.5f * cWidth);
                   left = layoutRadius / 2 + (int) Math.round(  tmp * Math.cos(Math.toRadians(mStartAngle)) - 0.5f * cWidth);
                   child.layout(left, top, left + cWidth, top
               	+(int) (cWidth*0.56));
                   updateView(i,cWidth,(int) (cWidth*0.56));
               }else{
            	   // Unselected items are slightly flatter (0.55) and shifted down by half the
            	   // width difference: (360 - 240) / 2 = 60 in the example.
            	   top = layoutRadius / 2 + (childViewMaxwidth-childViewMinwidth)/2 + (int) Math.round(tmp * Math.sin(Math.toRadians(mStartAngle)) - 0.5f * cWidth);	
            	   left = layoutRadius / 2 + (int) Math.round(tmp * Math.cos(Math.toRadians(mStartAngle)) - 0.5f * cWidth);
	                child.layout(left, top, left + cWidth, top
		                	+(int) (cWidth*0.55));
                   updateView(i,cWidth,(int) (cWidth*0.55));
               }
               
	           // With every child visible, the pass adds a full turn and wraps it away, so without
	           // touch the next pass starts at the same angle modulo 360.
	           mStartAngle += angleDelay;
         }
     }
     private float mLastMotionY;
     private float mLastX;
     private float mLastY;
     private float mFirstX;
     private float mFirstY;
     /**
      * Returns the unsigned angle in radians between two points as seen from (cx, cy), folded into
      * 0..π. acos gives each point's bearing, and a negative y flips its sign. A point at the
      * centre makes the division 0/0 and yields NaN.
      */
     double angle(double px1, double py1, double px2,double py2, double cx, double cy){
    	 double x1 = px1 - cx;
    	 double y1 = py1 - cy;
    	 double x2 = px2 - cx;
    	 double y2 = py2 - cy;
    	 double d1 = Math.sqrt(x1 * x1 + y1 * y1);
    	 double d2 = Math.sqrt(x2 * x2 + y2 * y2);
    	 double dx1 = Math.acos(x1 / d1);
    	 if (y1 < 0) dx1 = - dx1;
    	 double dx2 = Math.acos(x2 / d2);
    	 if (y2 < 0) dx2 = -dx2;
    	 double ra = dx2 - dx1;
    	 if (ra < 0) { ra = - ra;}
    	 if (ra > Math.PI){ ra = 2*Math.PI -ra;}
    	 return ra;
    }
     /**
      * Bearings from getAngle for the previous and current touch points.
      */
     float start,end;
     /**
      * Rotation is handled here before children see the event, so a drag turns the wheel even when
      * it starts on an item.
      */
     @Override
     public boolean dispatchTouchEvent(MotionEvent ev) {
    	 	float x = ev.getX();
         	float y = ev.getY();
             obtainVelocityTracker(ev);
         switch (ev.getAction()) {
         case MotionEvent.ACTION_DOWN:
        
        	 if(isFling){
        		 return true;
        	 }
        	 // Remembers the wheel angle and the first touch point; mTmpAngle restarts so the
        	 // release sees only this gesture's rotation.
        	 mPressAngle =mStartAngle;
             mLastX = x;
             mLastY = y;
             mFirstX = mLastX;
             mFirstY = mLastY;
             //记录开始点按下的时间
             mDownTime = System.currentTimeMillis();
            mTmpAngle = 0f;

             break;
         case MotionEvent.ACTION_MOVE:
        	 if(isFling){
        		 return true;
        	 }
        	 // getAngle only measures height above or below the centre (-90 to 90), so the same
        	 // vertical move means opposite turns on the two halves. Example with centre 400,400:
        	 // moving from 700,400 (0) to 700,500 gives about 18.4. The point is in quadrant 4, so
        	 // mStartAngle grows by 18.4, a clockwise turn on screen.
        	 start = getAngle(mLastX, mLastY);
             end = getAngle(x, y);

    		if (getQuadrant(x, y) == 1 || getQuadrant(x, y) == 4) {
             mStartAngle += end - start;
             mTmpAngle += end - start;
         } else {
             mStartAngle += start - end;
             mTmpAngle += start - end;
         }
         // 重新布局
         requestLayout();

         mLastX = x;
         mLastY = y;
         mLastMotionY = y;
         break;
         case MotionEvent.ACTION_UP:
        	 if(isFling){
        		 return true;
        	 }
        	 // Only the turn since the last move counts here; the moves before it are already in
        	 // mTmpAngle.
        	 start = getAngle(mLastX, mLastY);
        	 end = getAngle(x, y);
        	 if (getQuadrant(x, y) ==1||getQuadrant(x, y) ==4 ) {
        		 mTmpAngle += end - start;
        	 }else{
        		mTmpAngle += start - end;
        	 }
			 	
			// Angle the wheel would have reached from the press.
			mUpAngle = mPressAngle + mTmpAngle;
			double flingangle = 0;
			// Whole item steps dragged, rounded. A drag past half a step snaps to mPressAngle plus
			// that many steps, and a smaller one snaps back to mPressAngle; the result is the
			// rotation still needed from the current mStartAngle. With 4 children (90-degree
			// steps), a press at 270 and a 60-degree drag, childLength is 1 and the target 360; if
			// mStartAngle reads 330, flingangle is 30.
			int childLength = Math.round(mTmpAngle / (360f / (getChildCount())));
			if (mTmpAngle > (360f / (getChildCount()*2) )) {
				
				flingangle = ( mPressAngle) + childLength * (360d / getChildCount()) - mStartAngle;
			   
			} else if (mTmpAngle < -(360f / (getChildCount()*2))) {
			
				flingangle = (mPressAngle) + childLength * (360d / getChildCount()) - mStartAngle;

			} else{
			
				flingangle = mPressAngle - mStartAngle;
			}
			// onLayout wraps mStartAngle but not mPressAngle, so the difference can be off by
			// whole turns. Folding into -180..180 removes them and picks the shorter direction;
			// for example -330 becomes 30.
			flingangle %= 360;
			if(flingangle>180){
				flingangle -= 360;
			}else if(flingangle<-180){
				flingangle +=360;
			}
			Log.i("test", mTmpAngle+"mTmpAngle"+"angle1"+flingangle+"mPressAngle"+mPressAngle+"mStartAngle"+mStartAngle);
			 // Posted even for a zero angle; the runnable then finishes on its first run.
			 post(mFlingRunnable = new AutoFlingRunnable(false, flingangle));
        	 final VelocityTracker velocityTracker = mVelocityTracker;
             velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
             
             int initialVelocity = (int) velocityTracker.getYVelocity();
             if ((Math.abs(initialVelocity)) > mMinimumVelocity) {
                     getChildCount();
             }
             // Frees the tracker so the next ACTION_DOWN starts a new one.
             releaseVelocityTracker();
     	    
           // 如果当前旋转角度超过NOCLICK_VALUE屏蔽点击
     	    if (Math.abs(mTmpAngle) > NOCLICK_VALUE) {
             // Consuming the up after a turn of more than 8 degrees keeps children from seeing it,
             // so an item's click does not fire; the snap has already been posted.
             return true;
           }
       	     
         break;
         default:
        	 
         break;
     }

         // Smaller turns and all other actions go on to the children and onTouchEvent.
         return super.dispatchTouchEvent(ev);
     }

      /**
       *
       * @param xTouch
       *          触点相对于控件左上角的x坐标
       * @param yTouch
       *          触点相对于控件左上角的y坐标
       * @return 触点相对于控件中心的角度
       */
      private float getAngle(float xTouch, float yTouch) {
          // Offsets from the centre. The asin result is in degrees from -90 (above) to 90 (below),
          // and a touch exactly at the centre gives NaN.
          double x = xTouch - (mRadius / 2d);
          double y = yTouch - (mRadius / 2d);
         return (float) (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
     }

     /**
      *
      * @param x
      * @param y
      * @return 根据触摸的位置，计算出是及位于哪个象限
      */
     private int getQuadrant(float x, float y) {
         // Quadrants follow the screen: 1 is upper right, 2 upper left, 3 lower left, 4 lower
         // right. Points on the centre lines count as right or lower.
         int tmpX = (int) (x - mRadius / 2);
     int tmpY = (int) (y - mRadius / 2);
         if (tmpX >= 0) {
             return tmpY >= 0 ? 4 : 1;
         } else {
             return tmpY >= 0 ? 3 : 2;
         }
     }
	/**
	 * Claiming every event makes super.dispatchTouchEvent report ACTION_DOWN as handled even when
	 * no child takes it, so the parent keeps sending the rest of the gesture here.
	 */
	public boolean onTouchEvent(MotionEvent event) {
	       return true;
      }
     
    /**
     * 设置菜单条目的图标和布局
     * @param appList
     */
    public void setMenuAdapter(List<AdEntity> appList){
    	
		
    	// Resets the selection to child 0 and the start angle to 270, the top. Views are appended
    	// to any children already present while mAppList is replaced; updateView indexes mAppList
    	// by child position, so the two must line up.
    	LayoutInflater mInflater = LayoutInflater.from(getContext());
        currentItme = 0;
    	mStartAngle = 270;
    	    mAppList=appList;
    		for (int i = 0; i < appList.size(); i++) {
    				// Copy of i for the click listener, which reports the item's index in the
    				// list.
    				int j=i;
    				AdEntity appInfo = appList.get(i);
    				final View view = mInflater.inflate(
    				ResourceUtil.getLayoutId(getContext(),"lanveria_ad_sector_menu_item"), this, false);
    				ImageView iv = (ImageView) view
    				.findViewById(ResourceUtil.getId(getContext(),"lanveria_id_circle_menu_item_image"));
    				if (iv != null) {
    				iv.setVisibility(View.VISIBLE);
    				// Loads the item's image, showing a placeholder drawable until it arrives.
    				ImageLoader.getInstance().load(appInfo.getHdpiImageurl(), iv, ResourceUtil.getDrawableId(getContext(),"lanveria_ad_act_bg"));
    				iv.setOnClickListener(new OnClickListener() {
    				
    					 public void onClick(View v) {
    		
    			             if (mOnMenuItemClickListener != null) {
						 	 	mOnMenuItemClickListener.itemClick(v,j);
						 	 }
    					}
    				
    				});
    			}			
    					
    			addView(view);
    	}   
    	
    }
    
	public int getSelected(){
		return 0;
	}
	
	/**
	 * Called from onLayout for each placed child with its laid-out width and height. It shows a
	 * progress bar when a download entry has the same ad group, and resizes the item's container,
	 * image and bar.
	 */
	public void updateView(int postion,int width ,int height){
		
		View v = getChildAt(postion);
		AdEntity appInfo = mAppList.get(postion);
		View iView = v.findViewById(ResourceUtil.getId(getContext(), "lanveria_ad_rl_sector"));
	     ImageView ivItem = (ImageView) v.findViewById(ResourceUtil.getId(getContext(),"lanveria_id_circle_menu_item_image"));
		 HorizontalProgressBarView barView = (HorizontalProgressBarView) v.findViewById(ResourceUtil.getId(getContext(),"lanveria_ad_progressbar"));
	     barView.setVisibility(View.GONE);
		 Iterator<Map.Entry<Long, AdEntity>> iter = DownloadCompleteBroadcastReceiver.downLoadHashMap.entrySet().iterator();
		 while (iter.hasNext()) {

	            Map.Entry<Long, AdEntity> entry = iter.next();
	            AdEntity downAdEntity = entry.getValue();
	            if(appInfo.getAdgroup_id() == downAdEntity.getAdgroup_id()){
	        	 // Sizes are copied from the download entry only while this item has none yet.
	        	 if(appInfo.getDownSize()==0){
	        		 appInfo.setDownSize(downAdEntity.getDownSize());
	        		 appInfo.setTotalSize(downAdEntity.getTotalSize());
	        	 }
	           // Progress is downloaded size over total size, times 100.
	           barView.setProgress((int) (appInfo.getDownSize()/appInfo.getTotalSize() * 100));
	           barView.setVisibility(View.VISIBLE);
	            }
		 }
		 
	    ViewGroup.LayoutParams p = iView.getLayoutParams();
	    ViewGroup.LayoutParams p1 = ivItem.getLayoutParams();
	    ViewGroup.LayoutParams p2 = barView.getLayoutParams();
	    ivItem.setScaleType(ImageView.ScaleType.FIT_XY);
	    int oldWidth = p.width;
	    int oldHeight = p.height;
	    // Selected items use 85% by 80% of their bounds and the others 90% by 85%; for example,
	    // 360 by 201 becomes 306 by 160.
	    if(postion==currentItme){
	         p.width =(int) (0.85*width);
	         p.height = (int) (0.8*height);
	         p1.width =(int) (0.85*width);
	         p1.height = (int) (0.8*height);
	         p2.width =(int) (0.85*width);
	         p2.height = (int) (0.8*height);
	        }else{
	        	p.width =(int) (0.9*width);
		        p.height = (int) (0.85*height);
		        p1.width =(int) (0.9*width);
		        p1.height = (int) (0.85*height);
		        p2.width =(int) (0.9*width);
		        p2.height = (int) (0.85*height);
	        }

	    // Only a new size is set: this runs inside onLayout and setLayoutParams requests another
	    // layout, so setting them on every pass would lay the wheel out again on every frame.
	    if (p.width != oldWidth || p.height != oldHeight) {
	        iView.setLayoutParams(p);
	        ivItem.setLayoutParams(p1);
	        barView.setLayoutParams(p2);
	    }

	}
	 
     public void setFlingableValue(int mFlingableValue) {
         this.mFlingableValue = mFlingableValue;
     }

     /**
      * Overwritten by the next onMeasure, which resets mPadding to 40 dp.
      */
     public void setPadding(float mPadding) {
         this.mPadding = mPadding;
     }

     /**
      * 如果在onMeasure中支配布局为warp_content, 我们需要设置一个默认的值
      *
      * @return
      */
     private int getDefaultWidth() {
         // Shorter side of the default display, so a wrap_content wheel fits either orientation.
         WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
         DisplayMetrics outMetrics = new DisplayMetrics();
         wm.getDefaultDisplay().getMetrics(outMetrics);

         return Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
     }
     
     /**
      * Turns the wheel by a fixed angle as a series of 5-degree steps, one per run every 50 ms,
      * then adds the leftover part.
      */
     private class AutoFlingRunnable implements Runnable {
         
         int angleCount=0;
         int currentAngleCount = 0;
          private boolean quickFling;
          double mflingAngels; 
          double OffsetAngle=0;
         
          public AutoFlingRunnable(boolean quickFling, double flingAngels) {
              this.quickFling = quickFling;
              this.mflingAngels = flingAngels;
              // Example: 32 degrees gives 6 steps and a remainder of 2; -32 gives 6 steps and -2,
              // since % keeps the sign. Anything between -5 and 5 gives no steps, only the
              // remainder.
              angleCount=Math.abs((int)(mflingAngels/5));//计算旋转次数
              OffsetAngle=mflingAngels%5;//计算余下角度补偿
          }
          @Override
          public void run() {
              // Final run: applies the remainder, lays out once more and lets touches through
              // again.
              if (angleCount == currentAngleCount) {
            	  
                  mStartAngle += OffsetAngle;
            	  requestLayout();
            	  isFling = false;
                  return;
              }
              
              // 每次旋转5度
              if (mflingAngels > 0) {
                  //顺时针
                  mStartAngle=mStartAngle+5;
              } else {
                  //逆时针
                  mStartAngle=mStartAngle-5;
              }
              currentAngleCount++;
              // isFling is set only from the first step onward, so touches are blocked while steps
              // remain.
              isFling=true;
              // Queues the next step before requesting layout; the chain stops only at the final
              // run above.
              postDelayed(this, 50);
              requestLayout();
              
          }

   }

     /**
      * MenuItem的点击事件接口
      */
     public interface OnMenuItemClickListener {
         /**
          * Called with the tapped image and its list index.
          */
         void itemClick(View view, int pos);
         /**
          * Called from onLayout with the child and index that just reached the top.
          */
         void itemSelected(View view, int pos);
     }

 }
