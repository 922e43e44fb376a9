/*
 * Draws a map scale bar over a GoogleMap, with a metric scale below the line and a US customary
 * scale above it. On each draw it projects two screen points one bar width apart to coordinates
 * and measures the ground distance between them. It then rounds each unit system down to a step
 * from NICE_NUMBERS and puts a tick where that rounded value falls. Nothing is drawn until setGMap
 * supplies a map; setGravity and setWidthPercentage choose the placement and the maximum length.
 * Every line and label is drawn twice, first with the thick translucent labelPaint as a halo and
 * then in black on top.
 */
package com.albetia.smarttruckroute;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class TTLegendView extends View {
	
	public TTLegendView(Context context) {
		super(context);
		initPaints(context);
	}

	public TTLegendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public TTLegendView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}
	
	/**
	 * Share of the view width the bar may span, clamped to 0..1 by setWidthPercentage; 0
	 * suppresses drawing.
	 */
	public float widthFraction = 1f;
	
	/**
	 * Height of the sample text bounds minus one pixel; it pushes the metric label below the line.
	 */
	public float textBaselineOffset;
	
	public final Paint textPaint = new Paint();
	
	/**
	 * Gravity bits; the default 0 falls through to the left and top branches.
	 */
	public int gravity;
	
	/**
	 * Half the halo stroke width, used as an inset so the halo is not clipped at the view edges.
	 */
	public float strokeHalfWidth;
	
	public final void initPaints(Context ctx) {
		// Line sizes scale with density and text sizes with scaledDensity, so text also follows
		// the user's font scale.
		final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		final Rect bounds = new Rect();
		
		strokePaint.setARGB(255, 0, 0, 0);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(dm.density * 1f);
		
		labelPaint.setARGB(192, 255, 255, 255);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(dm.scaledDensity * 18f);
		labelPaint.setStyle(Paint.Style.STROKE);
		labelPaint.setStrokeWidth(dm.density * 3f);
		labelPaint.setStrokeCap(Paint.Cap.ROUND);
		
		tickHeight = dm.density * 14f;
		
		textPaint.setColor(0xFF000000);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(dm.scaledDensity * 18f);
		final String sampleText = "1234567890km";
		textPaint.getTextBounds(sampleText, 0, sampleText.length(), bounds);
		textBaselineOffset = Math.abs(bounds.height()) - 1f;
		strokeHalfWidth = labelPaint.getStrokeWidth() / 2f;
		textPadding = dm.density * 3f;
	}

	public float tickHeight;
	public float textPadding;
	
	public final Paint strokePaint = new Paint();
	
	public final Paint labelPaint = new Paint();
	
	public GoogleMap map;
	
	public final Point anchorPoint = new Point();
	
	/**
	 * Location.distanceBetween writes the distance in meters to index 0; only that entry is read.
	 */
	public final float[] distanceResults = new float[3];
	
	private static final int[] NICE_NUMBERS = {
		1, 5, 10, 50, 100, 500, 1000
	};
	
	/**
	 * Rounds down to a multiple of the largest step not above the number: 737 uses 500 and gives
	 * 500, 1234 gives 1000, 7 gives 5. Values below 1 come back unchanged.
	 */
	public final int roundToNiceNumber(int number) {
		for (int i=NICE_NUMBERS.length-1; i>=0; --i) {
			final int n = NICE_NUMBERS[i];
			if (number >= n) {
				int ret = number - (number % n);
				if (ret != 0) {
					return ret;
				} else {
					return number;
				}
			}
		}
		return number;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		final GoogleMap gmap = this.map;
		if (gmap != null) {
			final Projection proj = gmap.getProjection();
			final int w = getWidth();
			final int h = getHeight();
			final int barWidth = Math.round(widthFraction * w);
			// A zero width, from widthFraction 0 or an unlaid-out view, draws nothing.
			if (barWidth != 0) {
				
				final int gravity = this.gravity;
				int anchorX;
				int alignment;
				// Gravity.CENTER_HORIZONTAL's bit is contained in both LEFT and RIGHT, so it must
				// be tested after them; otherwise every left or right gravity would count as
				// centered.
				if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
					alignment = 0;
					anchorX = Math.round(strokeHalfWidth);
				} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
					alignment = 1;
					anchorX = w - (Math.round(strokeHalfWidth) + barWidth);
				} else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
					alignment = 2;
					anchorX = (w - barWidth) >> 1;
				} else {
					alignment = 0;
					anchorX = Math.round(strokeHalfWidth);
				}
				int anchorY;
				// The same containment holds for CENTER_VERTICAL within TOP and BOTTOM. At top or
				// bottom, the line is inset by half the stroke plus the larger of the tick height
				// and the text height with padding.
				if ((gravity & Gravity.TOP) == Gravity.TOP) {
					anchorY = Math.round(strokeHalfWidth + Math.max(tickHeight, textBaselineOffset + textPadding));
				} else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
					anchorY = Math.round(h - (strokeHalfWidth + Math.max(tickHeight, textBaselineOffset + textPadding)));
				} else if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
					anchorY = h >> 1;
				} else {
					anchorY = Math.round(strokeHalfWidth + Math.max(tickHeight, textBaselineOffset + textPadding));
				}
				
				anchorPoint.set(anchorX, anchorY);
				// anchorPoint is reused for both ends to avoid allocating during draw.
				final LatLng leftCoords = proj.fromScreenLocation(anchorPoint);
				anchorPoint.set(anchorX + barWidth, anchorY);
				final LatLng rightCoords = proj.fromScreenLocation(anchorPoint);
				Location.distanceBetween(leftCoords.latitude, leftCoords.longitude, rightCoords.latitude, rightCoords.longitude, distanceResults);
				float factor;
				final float distanceMeters = distanceResults[0];
				final String metricTicker;
				// Example: a 300 px bar spanning 737 m rounds to 500 m, so factor is about 0.678
				// and the metric tick sits about 203 px from the start.
				if (distanceMeters > 1000f) {
					final int rounded = roundToNiceNumber((int) (distanceMeters / 1000));
					factor = rounded / (distanceMeters / 1000);
					metricTicker = String.format(Locale.US, "%d km", rounded);
				} else {
					final int rounded = roundToNiceNumber((int) distanceMeters);
					factor = rounded / distanceMeters;
					metricTicker = String.format(Locale.US, "%d m", rounded);
				}
				final float metricTickOffset =  factor * barWidth;
				
				// 3.28084 feet per meter and 5280 feet per mile. The same 737 m is about 2418 ft,
				// which rounds to 2000 ft and gives a tick about 248 px from the start.
				final float distanceFeet = distanceMeters * 3.28084f;
				final String customaryTicker;
				if (distanceFeet > 5280f) {
					final int rounded = roundToNiceNumber((int) (distanceFeet / 5280f));
					factor = rounded / (distanceFeet / 5280f);
					customaryTicker = String.format(Locale.US, "%d mi", rounded);
				} else {
					final int rounded = roundToNiceNumber((int) distanceFeet);
					factor = rounded / distanceFeet;
					customaryTicker = String.format(Locale.US, "%d ft", rounded);
				}
				final float customaryTickOffset =  factor * barWidth;
				
				int startX = anchorX;
				// The drawn line only reaches the farther of the two ticks, 248 px in the example.
				// Right and centered bars are re-placed by that length so they stay flush right or
				// centered, while left bars keep anchorX.
				final float actualWidth = Math.max(metricTickOffset, customaryTickOffset);
				if (actualWidth < barWidth) {
					if (alignment == 1) {
						startX = Math.round(w - (strokeHalfWidth + actualWidth));
					} else if (alignment == 2) {
						startX = Math.round((w - actualWidth) / 2f);
					}
				}
				
				// outline
				canvas.drawLine(startX, anchorY, startX + actualWidth, anchorY, labelPaint);
				canvas.drawLine(startX, anchorY - tickHeight, startX, anchorY + tickHeight, labelPaint);
				canvas.drawLine(startX + metricTickOffset, anchorY, startX + metricTickOffset, anchorY + tickHeight, labelPaint);
				canvas.drawLine(startX + customaryTickOffset, anchorY, startX + customaryTickOffset, anchorY - tickHeight, labelPaint);
				canvas.drawText(customaryTicker, startX + textPadding, anchorY - textPadding, labelPaint);
				canvas.drawText(metricTicker, startX + textPadding, anchorY + textPadding + textBaselineOffset, labelPaint);
				
				// foreground lines and text
				canvas.drawLine(startX, anchorY, startX + actualWidth, anchorY, strokePaint);
				canvas.drawLine(startX, anchorY - tickHeight, startX, anchorY + tickHeight, strokePaint);
				canvas.drawLine(startX + metricTickOffset, anchorY, startX + metricTickOffset, anchorY + tickHeight, strokePaint);
				canvas.drawLine(startX + customaryTickOffset, anchorY, startX + customaryTickOffset, anchorY - tickHeight, strokePaint);
				canvas.drawText(customaryTicker, startX + textPadding, anchorY - textPadding, textPaint);
				canvas.drawText(metricTicker, startX + textPadding, anchorY + textPadding + textBaselineOffset, textPaint);
			}
		}
		// The base View draws after the scale, on top of it.
		super.onDraw(canvas);
	}
	
	public void setGMap(GoogleMap map) {
		this.map = map;
	}
	
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}
	
	public void setWidthPercentage(float percentage) {
		// Example: 1.5 becomes 1 and -0.2 becomes 0.
		widthFraction = Math.min(Math.max(percentage, 0f), 1f);
	}
	
}
