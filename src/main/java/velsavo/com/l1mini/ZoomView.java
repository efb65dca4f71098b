/*
 * A RelativeLayout that turns touches into window gestures reported through listeners rather than
 * moving itself. With one finger, raw movement is added to a running translation and the total
 * goes to onTranslate. A second finger switches to pinch mode, where each move changes the scale
 * by a fixed step and passes it to onScale. Quick taps and held presses go to an optional
 * GestureListener, and the first layout records the original size used in scale calculations.
 */
package velsavo.com.l1mini;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.elvishew.xlog.XLog;

public class ZoomView extends RelativeLayout {

	private String logTag = ZoomView.class.getSimpleName();


	/**
	 * 触摸的模式， NONE->0 ,ONE_FINGER->1,TWO_FINGERS->2
	 */
	private int touchMode;

	/** X轴的坐标变化 */
	private float translateX;
	/** Y轴的坐标变化 */
	private float translateY;


	/**
	 * 开始放大时，双指的距离
	 */
	private float pinchDistance;



	/**
	 * The scale is not reset when a gesture ends, so a new pinch continues from the last value.
	 */
	private float scale = 1;

	/**
	 * 保存的是原始宽度和高度
	 */
	private int originalHeight = 0;
	private int originalWidth = 0;



	private int screenWidth = 0;
	private int screenHeight = 0;

	private Context context;
	private float minimumScale = 0.4f;

	private long downTime = 0;
	private Handler handler = new Handler();

	private Runnable longPressRunnable = null;

	private float downRawX;
	private float downRawY;
	private float clickStartX = -1;
	private float clickStartY = -1;

	/**
	 * Time the last long-press timer was scheduled; a new timer is scheduled only if more than
	 * 2000 ms have passed since then.
	 */
	private long lastLongClickTime = 0;
	private boolean movedBeyondThreshold = false; // 鼠标点击过程中，是否移动过大？

	public ZoomView( Context cxt) {
		this( cxt, null);
		this.context = cxt;
	}

	public  ZoomView( Context cxt,  AttributeSet attrs) {
		this( cxt, attrs, 0);
		this.context = cxt;
	}

	public ZoomView(Context cxt, AttributeSet attrs, int defStyle) {
		super( cxt, attrs, defStyle);
		this.context = cxt;
		setClickable( true);
	}

	/**
	 * 手指间的距离
	 * 
	 * @param event
	 * @return float 距离
	 */
	private float pointerDistance( MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt( x * x + y * y);
	}

	/**
	 * Must receive the window's current position, since drags add to these values and report the
	 * sum as the new position.
	 */
	public void setTranslation(float x, float y) {
		this.translateX = x;
		this.translateY = y;
	}

	public float getMinimumScale() {
		return minimumScale;
	}



	public int getOriginalHeight() {
		return originalHeight;
	}

	public int getOriginalWidth() {
		return originalWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw( canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent( ev);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout( changed, left, top, right, bottom);
		// Runs once: later layouts, even at new sizes, keep the first measured size.
		if (originalHeight == 0) {
			this.originalHeight = getMeasuredHeight();
			this.originalWidth = getMeasuredWidth();
			if (context != null)
			{
				DisplayMetrics displayMetrics = this.context.getResources()
						.getDisplayMetrics();
				screenWidth = displayMetrics.widthPixels;
				screenHeight = displayMetrics.heightPixels;
			}
			XLog.tag(logTag).i( "onLayout getMeasuredHeight = " + originalHeight);
			XLog.tag(logTag).i( "onLayout getMeasuredWidth = " + originalWidth);
			XLog.tag(logTag).i( "onLayout screenHeight = " + screenWidth);
			XLog.tag(logTag).i( "onLayout screenWidth = " + screenHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure( widthMeasureSpec, heightMeasureSpec);
	}

	public interface GestureListener
	{
		public void onClick(float x, float y);
		public void onLongPress(float x, float y);
	}

	GestureListener gestureListener;

	@Override
	public boolean onTouchEvent( MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
			return false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) { // 获取手指的touch状态进行判断。
		case MotionEvent.ACTION_DOWN: {
			touchMode = 1;
			downRawX = event.getRawX();
			downRawY = event.getRawY();
			clickStartX = downRawX;
			clickStartY = downRawY;
			movedBeyondThreshold = false;

			// The long-press timer fires after 2000 ms and calls onLongPress only if the finger
			// has stayed within 30 pixels of where it went down.
			if (System.currentTimeMillis() - lastLongClickTime > 2000) {

				Log.i( logTag, "Set longtime click handler");
				lastLongClickTime = System.currentTimeMillis();
				if (gestureListener != null)
				{
					longPressRunnable = new Runnable() {
						@Override
						public void run() {
							if (!movedBeyondThreshold)
								gestureListener.onLongPress(downRawX, downRawY);
						}
					};
					handler.postDelayed(longPressRunnable, 2000);
				}
			}

			downTime = System.currentTimeMillis();
			break;
		}
		case MotionEvent.ACTION_MOVE: {// 这是拖动逻辑
			if (touchMode == 1 ) {
				// Adds the movement since the last event; for example, with translation 100 and a
				// move from raw x 300 to 320, the new x is 120, and onTranslate receives that
				// value.
				translateX += event.getRawX() - downRawX;
				translateY += event.getRawY() - downRawY;

				if (translationListener != null)
					translationListener.onTranslate(translateX, translateY);

				downRawX = event.getRawX();
				downRawY = event.getRawY();
				// Movement is measured from the touch-down point, not from the last event, so
				// several small moves add up toward the 30-pixel limit that cancels a long press.
				if (Math.abs(downRawX - clickStartX) > 30 || Math.abs(downRawY - clickStartY) > 30) {
					movedBeyondThreshold = true;
					if (longPressRunnable != null)
					{
						handler.removeCallbacks(longPressRunnable);
						longPressRunnable = null;
					}
				}
			}
			// 双指缩放
			else if (touchMode == 2 ) {
				float moveDistance = pointerDistance( event);
				// The scale changes by a fixed 0.05 per move event, however far the fingers moved,
				// and is then clamped between minimumScale and 3.0; three spreading moves from 1.0
				// give 1.15.
				if (moveDistance > pinchDistance) {
					scale = scale + 0.05f;
				} else if( moveDistance < pinchDistance){
					scale = scale - 0.05f;
				}
				pinchDistance = moveDistance;
				if (scale > 3.0f) {
					scale = 3.0f;
				}
				if (scale < minimumScale) {
					scale = minimumScale;
				}

				if (translationListener != null)
					translationListener.onScale(scale);

			}
			break;
		}
		case MotionEvent.ACTION_UP:
			touchMode = 0;
			// A release within 200 ms of touch down counts as a click, reported at the last
			// recorded raw position.
			if (gestureListener != null && System.currentTimeMillis() - downTime < 200) // 点击事件
			{
				gestureListener.onClick(downRawX, downRawY);
			}
			if (longPressRunnable != null)
			{
				XLog.tag(logTag).i( "Removing long time click callback");
				handler.removeCallbacks( longPressRunnable);
				longPressRunnable = null;
			}
		// ACTION_UP falls through to here, so both release and cancel stop a pending long press.
		case MotionEvent.ACTION_CANCEL:
			if (gestureListener != null)
			{
				handler.removeCallbacks( longPressRunnable);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger ends pinch mode without resuming the drag; the remaining
			// finger moves nothing until a new touch down.
			touchMode = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			touchMode = 2;
			pinchDistance = pointerDistance( event);
			break;
		}
		return super.onTouchEvent( event);
	}

	/**
	 * 最小缩放比例，不小于0.1
	 * 
	 * @param f
	 *            scale
	 */
	public void setMinimumScale(float f) {
		this.minimumScale = f < 0.1f ? 0.1f : f;
	}

	public void setTranslationListener(TranslationListener translationListener) {
		this.translationListener = translationListener;
	}

	TranslationListener translationListener;

	public interface TranslationListener {
		void onTranslate(float translateX, float translateY);
		void onScale(float scale);
	}
}
