// Stand-in for the compass view library (served by no registry): shows a drawable turned to the
// bearing from the user's location to a target, less the device's azimuth.
package garin.artemiy.compassview.library;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompassView extends ImageView {
    private Location user;
    private Location target;
    private float azimuth;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof a) {
            ((a) context).compassViews.add(this);
        }
    }

    /** Points the drawable from user to target; a null user clears the arrow. */
    public void a(Location user, Location target, int drawable) {
        this.user = user;
        this.target = target;
        setImageResource(user == null ? 0 : drawable);
        turn();
    }

    void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
        turn();
    }

    private void turn() {
        if (user != null) {
            setRotation(user.bearingTo(target) - azimuth);
        }
    }
}
