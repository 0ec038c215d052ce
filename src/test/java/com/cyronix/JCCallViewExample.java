/*
 * Drives the call screen end to end under Robolectric. It builds the manager through the package
 * and inflates the root inside a real activity. It then fills the card, map and both video
 * canvases for one watch, updates the card and map with a second watch, and prints what each
 * holds. Work the manager posts to the main looper only shows after idle(), so every step is
 * followed by it before print walks the view tree.
 */
package com.cyronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the React Native host (an activity, the package's manager, createViewInstance) and then the
 * app's caller, and prints what the call screen holds. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class JCCallViewExample {
    @Test
    public void callScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BridgeReactContext reactContext = new BridgeReactContext(activity);
        // Resuming the host gives the context a current activity before the manager runs.
        reactContext.onHostResume(activity);
        JCCallViewManager manager = (JCCallViewManager) new JCCallViewPackage().createViewManagers(reactContext).get(0);
        FrameLayout root = manager.createViewInstance(new ThemedReactContext(reactContext, activity));
        // Setting the root as content view lets the canvases be measured, so print reports real
        // sizes.
        activity.setContentView(root);
        idle();

        JavaOnlyMap first = watch("Emma", 52.3702, 4.8952, 87.5, 61, "prepaid", "12.50", "2026-12-16T08:30:15.000Z");
        // The language is set before the card is built, so the row titles come out in Dutch.
        manager.setLanguage("nl");
        manager.setupTextContainer(first);
        manager.setupMapView(first);
        // Passing true marks a video call. The remote view is then narrowed, while the local view
        // gets its square black canvas.
        manager.setLocalViewInstance(new View(activity), true);
        manager.setRemoteViewInstance(new View(activity), true);
        idle();
        print("Emma's watch (language nl)", root);

        JavaOnlyMap second = watch("Noah", 52.0907, 5.1214, 42.4, 80, "monthly", "0", "2026-12-16T09:02:47.000Z");
        // The old and new maps are passed together, so only the rows and the marker whose data
        // differ are rewritten.
        manager.updateTextContainer(first, second);
        manager.updateMapView(first, second);
        idle();
        print("Noah's watch, as an update of the card and map", root);
    }

    /**
     * Builds data in the nesting the manager reads: the name at the top, the position, time and
     * battery/signal under last_known_location, and tariff and balance under simcard.
     */
    private static JavaOnlyMap watch(String name, double lat, double lng, double battery, double signal,
                                     String tariff, String balance, String time) {
        return JavaOnlyMap.of(
                "device_name", name,
                "last_known_location", JavaOnlyMap.of("lat", lat, "lng", lng,
                        "utc_device_time", time,
                        "meta_data", JavaOnlyMap.of("battery", battery, "signal", signal)),
                "simcard", JavaOnlyMap.of("tariff_type", tariff, "balance", balance));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Follows the fixed tree the manager builds. The text canvas holds a card, the card's row
     * layout sits in the ScrollView that is its last child, and each row is a title TextView then
     * a value TextView.
     */
    private static void print(String title, FrameLayout root) {
        System.out.println("== " + title);
        ViewGroup text = root.findViewById(R.id.text_canvas);
        ViewGroup card = (ViewGroup) ((ViewGroup) text.getChildAt(0)).getChildAt(0);
        LinearLayout main = (LinearLayout) card.getChildAt(0);
        LinearLayout rows = (LinearLayout) ((ScrollView) main.getChildAt(main.getChildCount() - 1)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            System.out.println("card row: " + ((TextView) row.getChildAt(0)).getText() + " = "
                    + ((TextView) row.getChildAt(1)).getText());
        }
        ViewGroup map = root.findViewById(R.id.map_canvas);
        // The info window is read as the map view's last child.
        ViewGroup mapView = (ViewGroup) ((ViewGroup) map.getChildAt(0)).getChildAt(0);
        System.out.println("map info window: " + ((TextView) mapView.getChildAt(mapView.getChildCount() - 1)).getText());
        // Prints each canvas's size and child count, which shows which canvases the calls above
        // filled.
        for (int id : new int[] {R.id.local_canvas, R.id.remote_canvas, R.id.map_canvas, R.id.text_canvas}) {
            View canvas = root.findViewById(id);
            System.out.println(canvas.getResources().getResourceEntryName(id) + ": " + canvas.getWidth() + " x "
                    + canvas.getHeight() + ", " + ((ViewGroup) canvas).getChildCount() + " child(ren)");
        }
    }
}
