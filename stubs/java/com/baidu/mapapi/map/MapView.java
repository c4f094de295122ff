/*
 * STAND-IN for the map view of the Baidu Map SDK (com.baidu.mapapi; the app's places are Baidu
 * lon/lat, "bdlatlng"), which can't be had here. It is not the SDK's API: a plain View with only
 * what the map screens call. It holds markers at lon/lat around a centre (a fixed scale of degrees
 * per pixel), draws them as dots with their titles, and on a tap reports the marker tapped, or else
 * the lon/lat of the point tapped. pixelOf gives where a lon/lat lies in the view.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	/** a marker on the map */
	public static class Marker {
		public final double lon;
		public final double lat;
		public final String title;
		public final Object tag;

		Marker(double lon, double lat, String title, Object tag) {
			this.lon = lon;
			this.lat = lat;
			this.title = title;
			this.tag = tag;
		}
	}

	public interface OnMarkerClickListener {
		void onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(double lon, double lat);
	}

	/** degrees of lon/lat per pixel */
	private static final double DEGREE_PER_PIXEL = 0.0001;
	/** a tap this near a marker (pixels) taps the marker */
	private static final float HIT_RADIUS = 30;

	private final List<Marker> markers = new ArrayList<Marker>();
	private double centerLon = 0;
	private double centerLat = 0;
	private OnMarkerClickListener onMarkerClickListener = null;
	private OnMapClickListener onMapClickListener = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addMarker(double lon, double lat, String title, Object tag) {
		markers.add(new Marker(lon, lat, title, tag));
		invalidate();
	}

	public void clear() {
		markers.clear();
		invalidate();
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void setCenter(double lon, double lat) {
		centerLon = lon;
		centerLat = lat;
		invalidate();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/** the point {x, y} of the view where lon/lat lies */
	public float[] pixelOf(double lon, double lat) {
		return new float[] { (float) (getWidth() / 2 + (lon - centerLon) / DEGREE_PER_PIXEL),
				(float) (getHeight() / 2 - (lat - centerLat) / DEGREE_PER_PIXEL) };
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Marker nearest = null;
			float nearestDistance = HIT_RADIUS;
			for (Marker marker : markers) {
				float[] p = pixelOf(marker.lon, marker.lat);
				float distance = (float) Math.hypot(p[0] - event.getX(), p[1] - event.getY());
				if (distance <= nearestDistance) {
					nearest = marker;
					nearestDistance = distance;
				}
			}
			if (nearest != null) {
				if (onMarkerClickListener != null)
					onMarkerClickListener.onMarkerClick(nearest);
			} else if (onMapClickListener != null) {
				onMapClickListener.onMapClick(centerLon + (event.getX() - getWidth() / 2) * DEGREE_PER_PIXEL,
						centerLat - (event.getY() - getHeight() / 2) * DEGREE_PER_PIXEL);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xE0));
		paint.setTextSize(24);
		for (Marker marker : markers) {
			float[] p = pixelOf(marker.lon, marker.lat);
			paint.setColor(Color.RED);
			canvas.drawCircle(p[0], p[1], 10, paint);
			if (marker.title != null) {
				paint.setColor(Color.BLACK);
				canvas.drawText(marker.title, p[0] + 14, p[1] + 8, paint);
			}
		}
	}
}
