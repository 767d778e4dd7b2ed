// Stand-in for Baidu's map SDK (not served here): a plain view that keeps its markers and draws them as dots.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final int[] COLORS = { Color.RED, Color.BLUE, Color.rgb(0, 150, 0), Color.MAGENTA };

    private final BaiduMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
        View background = new View(context);
        background.setBackgroundColor(Color.rgb(232, 236, 228));
        addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView label = new TextView(context);
        label.setText("map");
        label.setTextSize(10);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT));
    }

    public BaiduMap getMap() {
        return map;
    }

    /** The stand-in has no zoom controls. */
    public void showZoomControls(boolean show) {
    }

    /** The stand-in has no scale control. */
    public void showScaleControl(boolean show) {
    }

    /** Releases the map: the stand-in drops its markers. */
    public void onDestroy() {
        map.clear();
    }

    /** Draws each marker as a coloured dot, placed relative to the others inside the view. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
        for (MarkerOptions marker : map.getMarkers()) {
            if (marker.getPosition() != null) {
                markers.add(marker);
            }
        }
        if (markers.isEmpty()) {
            return;
        }
        // Unlike Baidu's MapView, which places markers by map projection, positions here are
        // fractions of the markers' own latitude and longitude span, so a single marker, or all
        // markers on one spot, lands at the centre (fraction 0.5).
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (MarkerOptions marker : markers) {
            minLat = Math.min(minLat, marker.getPosition().latitude);
            maxLat = Math.max(maxLat, marker.getPosition().latitude);
            minLng = Math.min(minLng, marker.getPosition().longitude);
            maxLng = Math.max(maxLng, marker.getPosition().longitude);
        }
        float radius = Math.max(4, Math.min(getWidth(), getHeight()) / 30f);
        float pad = radius * 3;
        float w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
        for (int i = 0; i < markers.size(); i++) {
            MarkerOptions marker = markers.get(i);
            double fx = maxLng > minLng ? (marker.getPosition().longitude - minLng) / (maxLng - minLng) : 0.5;
            double fy = maxLat > minLat ? (maxLat - marker.getPosition().latitude) / (maxLat - minLat) : 0.5;
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.drawCircle(pad + (float) (fx * w), pad + (float) (fy * h), radius, paint);
        }
    }
}
