/*
 * Turns accelerometer and magnetic readings into the camera's azimuth and inclination and
 * repositions each ARSphericalView child from the current location. The location comes from
 * outside via setCurLocation; startGPS sends GPS fixes to the activity, which is expected to pass
 * them on. Nothing is placed until a location and both sensor readings exist. close and stopGPS
 * release sensors and GPS and must be called by the owner. The GpsIcon is drawn after the
 * children, over them.
 */
package de.mirorix.magnitude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The AR layer above the camera preview. The orientation sensors give the azimuth and inclination
 * of the camera (landscape, looking out of the back); each ARSphericalView is placed by the bearing
 * of its location from the current location, relative to the azimuth, within the camera's field of
 * view, and by the inclination. A GPS icon in the corner shows the accuracy of the fix.
 */
public class ARLayout extends FrameLayout implements SensorEventListener {

    /** Horizontal and vertical field of view of the camera, in degrees */
    private static final float FIELD_OF_VIEW = 60;
    /**
     * Both fields of view turn degrees into a share of the screen size.
     */
    private static final float VERTICAL_FIELD_OF_VIEW = 40;

    private final MagnitudeActivity activity;
    private final SensorManager sensorManager;
    private final LocationManager locationManager;
    /**
     * The children that get placed by bearing; clearARViews empties this list and the children
     * together.
     */
    private final ArrayList<ARSphericalView> arViews = new ArrayList<ARSphericalView>();
    private final GpsIcon gpsIcon = new GpsIcon();
    private Location curLocation;
    /**
     * The last azimuth and inclination, kept so a view added later can be placed at once.
     */
    private float azimuth;
    private float inclination;
    /**
     * The latest reading of each sensor; a rotation matrix needs both.
     */
    private float[] gravity;
    private float[] geomagnetic;

    public ARLayout(Context context, MagnitudeActivity activity) {
        super(context);
        this.activity = activity;
        setWillNotDraw(false);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void setCurLocation(Location location) {
        curLocation = location;
    }

    public Location getCurLocation() {
        return curLocation;
    }

    public GpsIcon getGpsIcon() {
        return gpsIcon;
    }

    /** Location updates of the GPS go to the activity. */
    public void startGPS() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, activity);
    }

    public void stopGPS() {
        locationManager.removeUpdates(activity);
    }

    /** Releases the sensors. */
    public void close() {
        sensorManager.unregisterListener(this);
    }

    public float getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public float getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public void addARView(ARSphericalView view) {
        arViews.add(view);
        addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Places the new view immediately instead of waiting for the next sensor event.
        if (curLocation != null) {
            updateLayouts(azimuth, inclination, curLocation);
        }
    }

    public void clearARViews() {
        arViews.clear();
        removeAllViews();
    }

    /** Places the views for a camera azimuth and inclination (degrees) at a location. */
    public void updateLayouts(float azimuth, float inclination, Location location) {
        this.azimuth = azimuth;
        this.inclination = inclination;
        float width = getScreenWidth();
        float height = getScreenHeight();
        for (ARSphericalView view : arViews) {
            // The view's bearing relative to the camera, from -180 to 180 degrees
            float offset = ((location.bearingTo(view.getLocation()) - azimuth) % 360 + 540) % 360 - 180;
            // More than half the field of view, 30 degrees, off to either side hides the view.
            if (Math.abs(offset) > FIELD_OF_VIEW / 2) {
                view.setVisibility(View.GONE);
                continue;
            }
            view.setVisibility(View.VISIBLE);
            // Measuring with unspecified specs gives the view's own size before layout, which is
            // needed to centre it.
            view.measure(0, 0);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Screen width 1280 and offset 15 give 640 + 15 / 60 × 1280 = 960, minus half the
            // view's width.
            params.leftMargin = (int) (width / 2 + offset / FIELD_OF_VIEW * width - view.getMeasuredWidth() / 2);
            // The inclination shifts the view vertically on the same scale, 40 degrees over the
            // full height.
            params.topMargin = (int) (height / 2 + inclination / VERTICAL_FIELD_OF_VIEW * height
                    - view.getMeasuredHeight() / 2);
            view.setLayoutParams(params);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are copied because the event's array may be reused for later events.
            gravity = event.values.clone();
        } else {
            geomagnetic = event.values.clone();
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false when the readings give no usable matrix, and then
        // nothing moves.
        if (curLocation != null && gravity != null && geomagnetic != null
                && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] landscape = new float[9];
            float[] orientation = new float[3];
            // The remap makes the azimuth and inclination those of the back camera held in
            // landscape.
            SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, landscape);
            SensorManager.getOrientation(landscape, orientation);
            // getOrientation gives radians; updateLayouts works in degrees.
            updateLayouts((float) Math.toDegrees(orientation[0]), (float) Math.toDegrees(orientation[1]), curLocation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The icon is drawn after the children so it stays on top.
        super.dispatchDraw(canvas);
        gpsIcon.draw(canvas);
    }

    /** Green up to 20 m, yellow up to 100 m, red beyond; nothing before the first fix. */
    public class GpsIcon {
        /**
         * -1 means no fix yet, and draw then skips the icon.
         */
        private float accuracy = -1;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public void update(float lastAccuracy, float accuracy) {
            this.accuracy = accuracy;
            // Invalidates the enclosing layout so its dispatchDraw redraws the icon.
            invalidate();
        }

        void draw(Canvas canvas) {
            if (accuracy < 0) {
                return;
            }
            // For example 35 m is yellow.
            paint.setColor(accuracy <= 20 ? Color.GREEN : accuracy <= 100 ? Color.YELLOW : Color.RED);
            // The radius is 12 dp; the circle sits at two radii from the corner and the text
            // starts to its right.
            float radius = 12 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(2 * radius, 2 * radius, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius);
            // A plus-minus sign and the rounded accuracy, e.g. "±35 m".
            canvas.drawText("\u00b1" + Math.round(accuracy) + " m", 3.5f * radius, 2.4f * radius, paint);
        }
    }
}
