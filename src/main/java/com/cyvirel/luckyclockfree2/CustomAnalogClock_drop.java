/*
 * Draws an analog clock face as a custom view: a dial drawable shrunk to fit, flame bitmaps around
 * the hour positions based on the current time, the numbers 1 to 12, three rotating hand drawables
 * and, when ClockWidget.skipUpdates is set, a pulsing glow bitmap on top. A size change sets
 * sizeChanged and runs initParams, which recomputes the center and radii, loads any bitmap not yet
 * held, and starts or stops the animators. PulseAnimator and FlameAnimator swing integer values
 * back and forth into glowOffset and flameOffsets and call invalidate, so each animation frame
 * redraws the whole face. Much of the behaviour depends on static flags in ClockWidget and
 * AppSettings, which are read on every call.
 */
package com.cyvirel.luckyclockfree2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import app.utils.AppSettings;
import app.utils.Styleable;

import java.util.Calendar;

@RemoteViews.RemoteView
public class CustomAnalogClock_drop extends View {

	/**
	 * drawFlames and drawNumbers walk these values in order. Each h sits at angle (h - 3) * π/6,
	 * so 3 is at 0 rad (right of center) and 12 is at 3π/2, straight up because canvas y grows
	 * downward.
	 */
	private static final int[] HOURS = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
	};

	int centerX = 0; // 时钟盘的X坐标
	int centerY = 0; // 时钟盘的Y坐标
	private int ringInset = 0; // 离边缘留有空间，单位像素。
	private int handRadius = 0;
	private int numberRadius = 0;
	private int circleRadius;

	/**
	 * Holds five offsets, one per FlameAnimator, looked up by h % 5 in drawFlames. initFireBitmap
	 * seeds them and the animators then overwrite them.
	 */
	private int[] flameOffsets;
	/**
	 * Vertical shift of the glow bitmap, written by PulseAnimator and read by drawGlow.
	 */
	private int glowOffset;

	private Paint firePaint;
	private Paint glowPaint;
	private Paint numberPaint;

	private Bitmap glowBitmap;
	private int glowResId = 0;
	private Bitmap fireBitmap;

	private Rect textBounds = new Rect();

	/**
	 * Set by the constructor, onSizeChanged and onDetachedFromWindow. initParams does nothing
	 * while it is false, and only onDraw clears it, so initParams may run several times before the
	 * first draw.
	 */
	private boolean sizeChanged;
	private boolean attached = false;
	/**
	 * Set when a bitmap is newly decoded, and on detach, so that startAnimations launches the
	 * matching animators. startAnimations clears both flags.
	 */
	private boolean glowDirty = true;
	private boolean fireDirty = true;

	public CustomAnalogClock_drop(Context context) {
		this(context, null);
	}

	public CustomAnalogClock_drop(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomAnalogClock_drop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Loaded first because initParams and the draw methods read AppSettings flags such as
		// showFire and screenOff.
		AppSettings.loadPreferences(context);

		Resources r = context.getResources();

		context.obtainStyledAttributes(attrs, Styleable.CustomAnalogClock, defStyle, 0).recycle();

		// 加载自定义表盘
		dialDrawable = ClockTypeApplier.getClockDrawable(context);

		hourDrawable = ResourcesCompat.getDrawable(r, R.drawable.hour, null);
		minuteDrawable = ResourcesCompat.getDrawable(r, R.drawable.min, null);
		secondDrawable = ResourcesCompat.getDrawable(r, R.drawable.hand_second, null);

		sizeChanged = true; // size changed

		// Runs while the view is still 0x0. Only initDrawables does useful work here, filling
		// dialWidth and dialHeight from intrinsic sizes so onMeasure has them; the bitmap loaders
		// return early.
		initParams(); // init painter
	}

	private Drawable dialDrawable;
	/**
	 * Intrinsic sizes read in initDrawables and used for bounds, measuring and draw scaling.
	 */
	public int dialWidth;
	public int dialHeight;

	private Drawable hourDrawable; // hour hand
	public int hourWidth;
	public int hourHeight;
	private Drawable minuteDrawable; // min hand, time is calculated by second
	public int minuteWidth;
	public int minuteHeight;
	private Drawable secondDrawable;
	public int secondWidth;
	public int secondHeight;

	private PulseAnimator pulseAnimator;
	private FlameAnimator[] flameAnimators;

	/**
	 * <pre>
	 * View类内的onSizeChanged()方法是在改变大小时的回调方法。
	 * 初始化时，从0变为实际大小时也会回调。
	 * </pre>
	 */
	@Override
	protected void onSizeChanged(int w, int h, int xNew, int yNew) {
		super.onSizeChanged(w, h, xNew, yNew);

		// w、h 为view的宽度和高度
		if (w == 0 || h == 0) {
			Log.d("FireClock", "bypass. onSizeChanged()");
			return;
		}

		sizeChanged = true;
		initParams();
	}

	/**
	 * Requests the dial's intrinsic size, shrunk uniformly when a constrained dimension is
	 * smaller; it never scales up. Example: dial 400x400, width at most 300, height unspecified
	 * gives widthRatio 0.75, heightRatio 1 and scale 0.75, so the view asks for 300x300, which
	 * resolveSize then fits to each spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		float widthRatio = 1;
		float heightRatio = 1;

		if (widthMode != MeasureSpec.UNSPECIFIED) {
			if (widthSize < dialWidth) {
				widthRatio = (float) widthSize / (float) dialWidth;
			}
		}
		if (heightMode != MeasureSpec.UNSPECIFIED) {
			if (heightSize < dialHeight) {
				heightRatio = (float) heightSize / (float) dialHeight;
			}
		}

		float scale = Math.min(widthRatio, heightRatio);

		// setMeasuredDimension()用于设置View大小
		setMeasuredDimension(View.resolveSize((int) (dialWidth * scale), widthMeasureSpec),
				View.resolveSize((int) (dialHeight * scale), heightMeasureSpec));

		invalidate();
	}

	/**
	 * Draws the dial, flames, numbers and hands in that order, then the glow, so each later layer
	 * covers the earlier ones.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawing continues only when ClockWidget.skipUpdates or ClockWidget.widgetEnabled is set;
		// the empty branch is the pass-through.
		if (ClockWidget.skipUpdates || ClockWidget.widgetEnabled) {
		} else {
			Log.d("FireClock", "bypass when widget is disabled and not in app.");
			return;
		}

		if (AppSettings.screenOff){
			return;
		}

		// 背景色
		if (!ClockWidget.skipUpdates) {
			// Without skipUpdates, the canvas is first cleared to transparent so no earlier pixels
			// show through the 240-alpha dial.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}

		// Finishes any size change made before layout. This is the only place sizeChanged is
		// cleared.
		if (sizeChanged) {
			initParams();
			sizeChanged = false;
		}

		// 计测完毕了吗？
		if (centerX <= 0 || centerY <= 0) {
			return;
		}
		
		if (viewWidth <= 0) {
			return;
		}
		if (viewHeight <= 0) {
			return;
		}

		if (dialDrawable == null) {
			Log.d("FireClock", "bypass: mDial == null.");
			return;
		}

		// Shrinks everything uniformly about the center when the view is smaller than the dial in
		// either direction. Example: a 300x200 view with a 400x400 dial gives scaleX 0.75 and
		// scaleY 0.5, so scale is 0.5. This save is restored at the end only in the scaled case.
		final boolean scaled = (viewWidth < dialWidth || viewHeight < dialHeight);
		float scale = 1.0f;
		if (scaled) {
			final float scaleX = viewWidth / (float) dialWidth;
			final float scaleY = viewHeight / (float) dialHeight;
			scale = Math.min(scaleX, scaleY);

			canvas.save();
			canvas.scale(scale, scale, centerX, centerY);
		}

		dialDrawable.draw(canvas);
		
		// 在表盘之上再绘制火焰图片
		drawFlames(canvas);
		
		drawNumbers(canvas);
		
		drawHands(canvas);

		// 仅在APP或widget刷新状态，才绘制光圈。
		if (ClockWidget.skipUpdates) {
			drawGlow(canvas);
		}

		if (scaled) {
			canvas.restore();
		}
	}

	/**
	 * Centers the dial at its intrinsic size, derives ringInset and handRadius, caches the hand
	 * sizes and creates the number and fire paints once. It needs centerX, centerY, viewWidth and
	 * viewHeight already set by initParams.
	 */
	private void initDrawables() {
		if (dialDrawable == null) {
			Log.e("FireClock", "mDial == null.");
			return;
		}
		
		dialDrawable.setAlpha(ClockWidget.skipUpdates ? 255 : 240);

		if (dialDrawable != null) {
			dialWidth = dialDrawable.getIntrinsicWidth();
			dialHeight = dialDrawable.getIntrinsicHeight();
		}

		// 设置【时钟盘】里【表盘】的显示区域。
		dialDrawable.setBounds(centerX - dialWidth / 2, centerY - dialHeight / 2, centerX + dialWidth / 2,
				centerY + dialHeight / 2);

		// ringInset starts at a twentieth of the larger dial side and is then scaled by mode.
		// Example: a 400 dial gives 20. With skipUpdates and a wider-than-tall view this becomes
		// -5, pushing flames and numbers outward; with a portrait view it becomes 50; without
		// skipUpdates it becomes 60.
		if (dialWidth >= 0 && dialHeight >= 0) {
			ringInset = Math.max(dialWidth, dialHeight) / 20;
			if (ClockWidget.skipUpdates) {
				if (viewWidth > viewHeight) {
					ringInset = -(ringInset / 4);
				} else {
					ringInset = (int) (ringInset * 2.5);
				}
			} else {
				ringInset = (ringInset * 3);
			}
		}

		if (hourDrawable != null) {
			hourWidth = hourDrawable.getIntrinsicWidth();
			hourHeight = hourDrawable.getIntrinsicHeight();
		}
		if (minuteDrawable != null) {
			minuteWidth = minuteDrawable.getIntrinsicWidth();
			minuteHeight = minuteDrawable.getIntrinsicHeight();
		}
		if (secondDrawable != null) {
			secondWidth = secondDrawable.getIntrinsicWidth();
			secondHeight = secondDrawable.getIntrinsicHeight();
		}
		
		int fullSize = Math.min(viewHeight, viewWidth);
		
		// Radius of the flame ring and base for numberRadius. Example: a 300x300 view with
		// ringInset 60 gives 150 - 60 = 90.
		handRadius = fullSize/2 - ringInset;

		if (numberPaint == null) {
			final int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36,
					getResources().getDisplayMetrics());

			numberPaint = new Paint();
			numberPaint.setAntiAlias(true);
			numberPaint.setAlpha(170);
			numberPaint.setShadowLayer(20.0f, 3, 3, Color.BLACK);
			numberPaint.setColor(Color.WHITE);
			numberPaint.setTextSize(textSize);
		}
		
		// 136 is the full flame alpha that drawFlames also resets to. All flames share this one
		// paint.
		if (firePaint == null) {
			firePaint = new Paint();
			firePaint.setAntiAlias(true);
			firePaint.setAlpha(136);
		}
	}
	
	/**
	 * When AppSettings.showFire is off, frees the flame bitmap and zeroes its size so drawFlames
	 * returns at once. Otherwise it decodes the bitmap once and sets fireDirty so the flame
	 * animators start. It needs a measured view.
	 */
	private void initFireBitmap(){
		if (getResources() == null) {
			return;
		}
		
		if(viewWidth <= 0 || viewHeight <= 0){
			// bypass when UI not inited.
			return;
		}
		
		if (!AppSettings.showFire) {
			if(fireBitmap != null){
				if (!fireBitmap.isRecycled()) {
					fireBitmap.recycle();
				}
				fireBitmap = null;
				
				fireWidth = 0;
				fireHeight = 0;
			}
			return;
		}

		if (fireBitmap == null) {
			fireBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fire_1f525a);
			fireDirty = true;
			
			if (fireBitmap != null) {
				fireWidth = fireBitmap.getWidth();
				fireHeight = fireBitmap.getHeight();
			}
		}
		
		// Five slots match the five FlameAnimators and the h % 5 lookup.
		if(flameOffsets == null){
			flameOffsets = new int[5];
		}
		// Starting offsets are half the larger view side plus 5; for example, a 300x200 view gives
		// 155. They are seeded only when skipUpdates is set.
		if (ClockWidget.skipUpdates) {
			for (int i = 0; i < flameOffsets.length; i++) {
				if (flameOffsets != null && flameOffsets.length > 0) {
					flameOffsets[i] = (Math.max(viewHeight, viewWidth) + 10) / 2;
				}
			}
		}
	}

	/**
	 * Recomputes numberRadius on every call. On the first call with a glow resource, it also
	 * decodes the glow bitmap, records its size and sets glowDirty. It reads handRadius, so it
	 * must run after initDrawables.
	 */
	private void initGlow() {
		if (viewHeight <= 0 || viewWidth <= 0) {
			// bypass when UI not inited.
			return;
		}
		
		if (ClockWidget.skipUpdates) {
			// Example: handRadius 90 in a 300-wide view puts the numbers at 90 + 30 = 120.
			numberRadius = handRadius + viewWidth / 10;
		} else {
			numberRadius = handRadius;
		}

		// numberRadius follows every size change; the glow bitmap is loaded only once.
		if (glowBitmap != null) {
			return;
		}

		if (glowPaint == null) {
			glowPaint = new Paint();
			glowPaint.setAntiAlias(true);
		}

		// Alpha 0 hides the glow when AppSettings.showTreasureChest is off. This is applied only
		// until a glow bitmap has loaded.
		glowPaint.setAlpha(AppSettings.showTreasureChest ? 238 : 0);

		glowResId = ClockTypeApplier.getGlowDrawable();
		// A resource ID of 0 or below leaves glowBitmap null, so drawGlow and startAnimations skip
		// the glow.
		if (glowResId > 0) {
			glowBitmap = BitmapFactory.decodeResource(getResources(), glowResId);
			glowDirty = true;
		}
		
		if (glowBitmap != null) {
			glowWidth = glowBitmap.getWidth();
			glowHeight = glowBitmap.getHeight();
		}
	}
	
	// fire coordinate
	private int fireWidth;
	private int fireHeight;
	private int glowWidth;
	private int glowHeight;
	private int viewWidth;
	private int viewHeight;

	/**
	 * Draws one flame per hour lit so far and offsets each one diagonally by its animated
	 * flameOffsets value. Flames build up through the morning and go out through the afternoon.
	 */
	private void drawFlames(Canvas canvas) {
		if (!AppSettings.showFire) {
			return;
		}
		
		if (canvas == null) {
			return;
		}

		if (fireWidth <= 0 || fireHeight <= 0) {
			return;
		}

		final Bitmap fireBitmap = this.fireBitmap;
		if (fireBitmap == null || fireBitmap.isRecycled()) {
			return;
		}

		final Paint fp = firePaint;
		if(fp == null){
			return;
		}

		// Each Calendar.getInstance() call reads the clock afresh, so hour, AM_PM and minute come
		// from separate reads.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		boolean isAm = false;
		if (Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM) {
			isAm = true;
		}
		// Example: at 09:xx (AM, hour 9), h = 1..9 pass. At 15:xx (PM, 15 % 12 = 3), h = 4..12
		// pass. At 00:xx no flame passes.
		for (int h : HOURS) {
			if (isAm && h < hour+1 || !isAm && h > hour%12) {
			}else{
				continue;
			}

			// the flame of the current hour fades in with the minutes, or in the afternoon the next
			// flame to go out fades out
			if((isAm ? hour : hour%12 + 1) == h){
				
				// The alpha is minute * 4, with the minute counted down after noon, clamped to
				// 51..136. Examples: 09:10 gives 40, raised to 51; 09:30 gives 120; from 09:34 it
				// is 136. At 15:45, hour 4 gets (60 - 45) * 4 = 60 as it fades out.
				int _alpha = 0;
				int _minute = Calendar.getInstance().get(Calendar.MINUTE);
				if (!isAm) {
					_minute = 60 - _minute;
				}
				_alpha += _minute;
				_alpha *=4;
				
				if(_alpha > 136){
					_alpha =136;
				}else if(_alpha < 51){
					_alpha =51;
				}

				if(fp.getAlpha() != _alpha){
					fp.setAlpha(_alpha);
				}
			}else{
				// Because the paint is shared, every other flame resets it to 136 so it does not
				// inherit the fading value.
				if(fp.getAlpha() != 136){
					fp.setAlpha(136);
				}
			}

			// The value is negated, then negated back for even h. So odd hours shift up and left,
			// even hours shift down and right; h = 3 and h = 8 share slot 3.
			int gradient = 0;
			try {
				if (flameOffsets != null && flameOffsets.length > 0) {
					// 偏移规律：5个一循环
					gradient = flameOffsets[h%5] *-1;
					
					// 偏移规律：h是否为偶数
					if(h%2 == 0){
						gradient *= -1;
					}
				}

				// Centers the flame bitmap on the point at handRadius along the hour's angle, then
				// shifts it by gradient on both axes.
				double angle = ((h - 3) * (Math.PI / 6));
				int x = (int) (centerX + Math.cos(angle) * handRadius - fireBitmap.getWidth() / 2) + gradient;
				int y = (int) (centerY + Math.sin(angle) * handRadius - fireBitmap.getHeight() / 2) + gradient;

				canvas.drawBitmap(fireBitmap, x, y, fp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws 1 to 12 on the numberRadius circle, but only while ClockTypeApplier.needsRedraw is set
	 * and after initGlow has made numberRadius positive.
	 */
	private void drawNumbers(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		if (!ClockTypeApplier.needsRedraw) {
			return;
		}

		if (numberRadius <= 0) {
			// bypass when UI not inited.
			return;
		}

		final Paint numberPaint = this.numberPaint;
		if (numberPaint == null) {
			return;
		}

		final Rect textBounds = this.textBounds;

		for (int h : HOURS) {
			String tmp = String.valueOf(h);

			numberPaint.getTextBounds(tmp, 0, tmp.length(), textBounds);

			// drawText puts the baseline at y, so subtracting half the text width from x and
			// adding half its height to y roughly centers each label on its point.
			double angle = (h - 3) * (Math.PI / 6); // radian
			int x = (int) (centerX + Math.cos(angle) * numberRadius - textBounds.width() / 2);
			int y = (int) (centerY + Math.sin(angle) * numberRadius + textBounds.height() / 2);

			canvas.drawText(tmp, x, y, numberPaint);
		}
	}

	/**
	 * Draws the glow bitmap at 0.66 scale about the center, with its middle on the center, then
	 * raised by glowOffset. It needs the size and bitmap set by initGlow.
	 */
	private void drawGlow(Canvas canvas) {
		if (!ClockWidget.skipUpdates) {
			return;
		}
		if (viewHeight <= 0 || viewWidth <= 0 || glowWidth <= 0 || glowHeight <= 0) {
			// bypass when UI not inited.
			return;
		}
		
		Bitmap bitmap = glowBitmap;
		if(bitmap == null || bitmap.isRecycled()){
			return;
		}

		if (centerX == 0 || centerY == 0) {
			return;
		}
		Paint tp = glowPaint;
		if (tp == null) {
			return;
		}

		if (canvas != null) {
			canvas.save();
			canvas.scale(0.66f, 0.66f, centerX, centerY);
			canvas.translate(centerX - glowWidth / 2, centerY - glowHeight / 2);
			canvas.drawBitmap(bitmap, 0 , -glowOffset, tp);
			canvas.restore();
		}
	}
	
	/**
	 * For each hand, rotates the canvas about the center and draws the hand's drawable centered
	 * there. At angle 0 each drawable is drawn unrotated for 12:00, with its pivot at its own
	 * center. Each save is paired with a restore so the rotations do not add up.
	 */
	private void drawHands(Canvas canvas) {
		Calendar c = Calendar.getInstance();

		int hour24 = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		float second = c.get(Calendar.SECOND);
		// 6 degrees per second
		float secondAngle = 6.0f * second;
		
		// Computes fractions of a full turn, with the slower units folded in. Example at 15:30:00:
		// the minute hand is 0.5 turn = 180 degrees, and the hour hand is (15 + 0.5) / 12 turns =
		// 465 degrees, the same pose as 105 degrees. Seconds are whole Calendar.SECOND values, so
		// the second hand jumps 6 degrees at a time.
		float minuteAngle = (minute + second / 60.0f) / 60.0f;

		// Hour Rotary Angle
		float hourAngleSource = (hour24 + minuteAngle) / 12f;
		float hourAngle = hourAngleSource * 360;

		// Minute Rotary Angle
		minuteAngle *= 360f;

		Drawable d;

		canvas.save();

		/* Draw the hour */
		canvas.rotate(hourAngle, centerX, centerY);
		d = hourDrawable;
		d.setBounds(centerX - hourWidth / 2, centerY - hourHeight / 2, centerX + hourWidth / 2, centerY + hourHeight / 2);
		d.draw(canvas);
		// 恢复画布
		canvas.restore();

		/* Draw the minute */
		canvas.save();
		canvas.rotate(minuteAngle, centerX, centerY);
		d = minuteDrawable;
		d.setBounds(centerX - minuteWidth / 2, 
				centerY - minuteHeight / 2,
				centerX + minuteWidth / 2,
				centerY + minuteHeight / 2);
		d.draw(canvas);
		// 恢复画布
		canvas.restore();

		canvas.save();
		/* Draw the second */
		canvas.rotate(secondAngle, centerX, centerY);
		d = secondDrawable;

		d.setBounds(centerX - secondWidth / 2,
				centerY - secondHeight / 2 ,
				centerX + secondWidth / 2,
				centerY + secondHeight / 2);
		d.draw(canvas);
		// 恢复画布
		canvas.restore();
	}

	/**
	 * Drives glowOffset between from and to in 3000 ms legs. Each startAnimation builds a new
	 * inner animator, and its end listener swaps the bounds and starts the next leg while running
	 * is set.
	 */
	private class PulseAnimator extends ValueAnimator {
		private boolean running = true;
		private ValueAnimator mAnimator;
		private int from, to;

		public PulseAnimator() {
			super();
			// The two bounds are 28 pixels apart: 2 * circleRadius + 19 and 2 * circleRadius - 9.
			from = getCicleDiameter() + 5 + 14;
			to = getCicleDiameter() + 5 - 14;
		}

		private void startAnimation() {
			try {
				AnimatorUpdateListener auListener = new AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (running) {
							glowOffset = (Integer) animation.getAnimatedValue();
							invalidate();
						}
					}
				};

				AnimatorListener alListener = new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// reverse the animation;
						int temp = from;
						from = to;
						to = temp;

						// animate again
						if (running) {
							startAnimation();
						}
					}
				};

				mAnimator = ValueAnimator.ofInt(from, to).setDuration(3000);
				mAnimator.addUpdateListener(auListener);
				mAnimator.addListener(alListener);
				mAnimator.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void stopAnimation() {
			// Clearing running is what ends the chain: the current inner leg stops updating the
			// offset and no longer starts another leg. isRunning and cancel act on this outer
			// object, not on mAnimator.
			running = false;
			if (isRunning()) {
				cancel();
			}
		}
	}

	/**
	 * Works like PulseAnimator but with 2500 ms legs, writing into flameOffsets[index] so each of
	 * the five slots moves on its own.
	 */
	private class FlameAnimator extends ValueAnimator {
		private boolean running = true;
		private ValueAnimator mAnimator;
		private int from, to;
		private int index;

		public FlameAnimator(int index) {
			super();
			from = getCicleDiameter() + 5 + 14;
			to = getCicleDiameter() + 5 - 14;

			this.index = index;
		}

		private void startAnimation() {
			try {
				AnimatorUpdateListener auListener = new AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (running) {
							if (flameOffsets != null && flameOffsets.length>0) {
								flameOffsets[index] = (Integer) animation.getAnimatedValue();
								invalidate();
							}
						}
					}
				};

				AnimatorListener alListener = new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// reverse the animation;
						int temp = from;
						from = to;
						to = temp;

						// animate again
						if (running) {
							startAnimation();
						}
					}
				};

				mAnimator = ValueAnimator.ofInt(from, to).setDuration(2500);
				mAnimator.addUpdateListener(auListener);
				mAnimator.addListener(alListener);
				mAnimator.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void stopAnimation() {
			running = false;
			if (isRunning()) {
				cancel();
			}
		}
	}

	private int getCicleDiameter() {
		return getCircleRadius() * 2;
	}

	private int getCircleRadius() {
		return circleRadius;
	}

	private int getAdditionWidth() {
		return 19;
	}

	private int getTotalDiamter() {
		return getTotalRadius() * 2;
	}

	/**
	 * Adds the fixed width of 19 from getAdditionWidth to circleRadius.
	 */
	private int getTotalRadius() {
		return circleRadius + getAdditionWidth();
	}
	
	/**
	 * Starts the glow and flame chains only for bitmaps marked dirty, or stops everything when
	 * neither ClockWidget flag is set. It is synchronized with stopAnimations and initParams.
	 */
	private synchronized void startAnimations(){
		if (!ClockWidget.skipUpdates && !ClockWidget.widgetEnabled) {
			// bypass when widget disabled.
			stopAnimations();
			return;
		}

		// The dirty flags start the animators only after a bitmap is newly decoded, so repeated
		// initParams calls do not start extra chains. The flag is cleared even when the bitmap is
		// null.
		if (glowDirty) {
			if (glowBitmap != null) {
				if (pulseAnimator == null) {
					pulseAnimator = new PulseAnimator();
				}
				pulseAnimator.startAnimation();
			}
			glowDirty = false;
		}

		if (fireDirty) {
			if (fireBitmap != null) {
				if(flameAnimators == null){
					// Creates one animator per flameOffsets slot; existing animators are reused
					// and restarted.
					flameAnimators = new FlameAnimator[5];
				}
				for (int i = 0; i < flameAnimators.length; i++) {
					if(flameAnimators[i] == null){
						flameAnimators[i] = new FlameAnimator(i);
					}
					flameAnimators[i].startAnimation();
				}
			}
			fireDirty = false;
		}
		
	}

	/**
	 * Stops each chain and drops the objects. A stopped animator keeps running false for good, so
	 * startAnimations must build new ones.
	 */
	private synchronized void stopAnimations() {
		if (pulseAnimator != null) {
			pulseAnimator.stopAnimation();
			pulseAnimator = null;
		}
		if (flameAnimators != null) {
			for (int i = 0; i < flameAnimators.length; i++) {
				if(flameAnimators != null && flameAnimators.length>0 && flameAnimators[i] != null){
					flameAnimators[i].stopAnimation();
					flameAnimators[i] = null;
				}
			}
			if (flameAnimators != null) {
				flameAnimators = null;
			}
		}
	}
	
	/**
	 * Order matters here. The center must be set before initDrawables sets the dial bounds,
	 * handRadius before initGlow derives numberRadius, and the dirty flags before startAnimations
	 * reads them. The method does nothing unless sizeChanged is set, and it never clears that flag
	 * itself.
	 */
	public synchronized void initParams() {
		if (!sizeChanged) {
			Log.d("FireClock", "bypass: initParams(). mSizeChanged == false ");
			return;
		}
		
		viewWidth = getWidth();
		viewHeight = getHeight();
		
		centerX = viewWidth / 2;
		centerY = viewHeight / 2;

		initDrawables();

		initFireBitmap();

		initGlow();

		// Animations run only while ClockWidget.skipUpdates is set; otherwise any running chains
		// are stopped.
		if (ClockWidget.skipUpdates) {
			startAnimations();
		} else {
			stopAnimations();
		}
	}

	/**
	 * Only records attachment and requests a draw. After a detach, that draw calls initParams
	 * again and restarts the animators.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (!attached) {
			attached = true;
		}

		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (attached) {
			stopAnimations();
			
			// Setting the dirty flags and sizeChanged lets the next draw after attaching again
			// restart the animators with the loaded bitmaps.
			glowDirty = true;
			fireDirty = true;
			sizeChanged = true;

			attached = false;
		}
	}

}
