/*
 * Checks JCCallViewManager through the path the host uses: setUp builds it from JCCallViewPackage
 * and inflates the root. Each test feeds JavaOnlyMap watch data to the setters and runs the paused
 * main looper with idle(). It then reads the result back from fixed positions in the view tree.
 * The helpers card, rowLayout, rows and mapView encode that tree shape, so a layout change in the
 * manager must be mirrored there. The default time zone is forced to UTC for each test and
 * restored afterwards, so formatted marker times stay fixed.
 */
package com.cyronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class JCCallViewManagerTest {
    /**
     * Captured when the instance is made, before setUp changes it, so restoreZone can put it back
     * after each test.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private Activity activity;
    private JCCallViewManager manager;
    private FrameLayout root;

    @Before
    public void setUp() {
        // With UTC as the default, "2026-12-16T08:30:15.000Z" formats as 08:30:15 in the marker
        // title, whatever zone the machine uses.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BridgeReactContext reactContext = new BridgeReactContext(activity);
        // Resuming the host gives the context a current activity, as a running app would.
        reactContext.onHostResume(activity);
        List<ViewManager> managers = new JCCallViewPackage().createViewManagers(reactContext);
        manager = (JCCallViewManager) managers.get(0);
        root = manager.createViewInstance(new ThemedReactContext(reactContext, activity));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void packageRegistersTheManagerThatInflatesTheCallLayout() {
        assertEquals("JCCallView", manager.getName());
        for (int id : new int[] {R.id.local_canvas, R.id.map_canvas, R.id.remote_canvas, R.id.text_canvas}) {
            assertTrue(root.findViewById(id) instanceof FrameLayout);
        }
        // Exactly the four canvases and nothing else sit directly under the root.
        assertEquals(4, root.getChildCount());
    }

    @Test
    public void localVideoIsABlackSquareOfAThirdOfTheWidth() {
        // The root is measured and laid out at 1000 x 2000 so its canvases have real sizes. With
        // this width the local canvas is expected at 300 x 300.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 2000);
        View video = new View(activity);
        manager.setLocalViewInstance(video, true);
        FrameLayout local = root.findViewById(R.id.local_canvas);
        // Attaching the video is posted to the main looper, so the canvas stays empty until idle()
        // runs.
        assertEquals(0, local.getChildCount());
        idle();
        assertSame(video, local.getChildAt(0));
        assertEquals(300, local.getWidth());
        assertEquals(300, local.getHeight());
        assertEquals(Color.BLACK, ((GradientDrawable) local.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void remoteVideoIsNarrowedInAVideoCallOnly() {
        View video = new View(activity);
        manager.setRemoteViewInstance(video, true);
        idle();
        assertSame(video, ((ViewGroup) root.findViewById(R.id.remote_canvas)).getChildAt(0));
        // In a video call the remote view is scaled to 0.8 horizontally, while an audio call
        // leaves its scale at 1.
        assertEquals(0.8f, video.getScaleX(), 0);

        View audio = new View(activity);
        manager.setRemoteViewInstance(audio, false);
        idle();
        assertEquals(1f, audio.getScaleX(), 0);
    }

    @Test
    public void deviceCardShowsTheWatchAndLoadsTheAvatar() throws Exception {
        // The server binds to loopback on port 0, so the system picks a free port. It serves the
        // map_pin drawable's bytes as the avatar, so the image is loaded over a real connection.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/avatar.png", exchange -> {
            try (InputStream pin = activity.getResources().openRawResource(R.drawable.map_pin);
                 OutputStream body = exchange.getResponseBody()) {
                byte[] png = pin.readAllBytes();
                exchange.sendResponseHeaders(200, png.length);
                body.write(png);
            }
        });
        server.start();
        try {
            JavaOnlyMap info = watch("Emma", 52.37, 4.89);
            info.putString("avatar", "http://localhost:" + server.getAddress().getPort() + "/avatar.png");
            manager.setupTextContainer(info);
            // The rows are filled at once, without idle(). A battery of 87.5 shows as 88%, a
            // signal of 61.0 as 61%, and a prepaid balance "12.50" as given.
            assertEquals(List.of("Watch=Emma", "Battery=88%", "4G network=61%", "Balance=12.50"), rows());
            ImageView avatar = (ImageView) card().getChildAt(0);
            // The avatar arrives asynchronously. The loop therefore sleeps in real time and runs
            // posted main-thread work every 20 ms until the drawable appears or 10 seconds pass.
            for (long end = System.currentTimeMillis() + 10000; avatar.getDrawable() == null
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                idle();
            }
            assertNotNull(avatar.getDrawable());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void balanceIsShownForPrepaidCardsOnly() {
        JavaOnlyMap monthly = watch("Emma", 52.37, 4.89);
        monthly.putMap("simcard", JavaOnlyMap.of("tariff_type", "monthly", "balance", "3.00"));
        manager.setupTextContainer(monthly);
        // A monthly tariff shows "Unlimited" in the balance row, even though a balance of 3.00 is
        // given.
        assertEquals("Balance=Unlimited", rows().get(3));
    }

    @Test
    public void cardUpdatePatchesOnlyTheRowsThatChanged() {
        JavaOnlyMap first = watch("Emma", 52.37, 4.89);
        // An empty old map counts as different in every field, so the update builds all four rows.
        manager.updateTextContainer(new JavaOnlyMap(), first);
        assertEquals(List.of("Watch=Emma", "Battery=88%", "4G network=61%", "Balance=12.50"), rows());

        // Each value is overwritten with "-", so the next assertion shows exactly which rows the
        // update rewrote.
        markValues();
        JavaOnlyMap second = watch("Emma", 52.37, 4.89);
        ((JavaOnlyMap) location(second).getMap("meta_data")).putDouble("battery", 42.4);
        manager.updateTextContainer(first, second);
        idle();
        // Only the battery changed: 42.4 shows as 42%, and the other rows keep "-".
        assertEquals(List.of("Watch=-", "Battery=42%", "4G network=-", "Balance=-"), rows());

        markValues();
        manager.updateTextContainer(first, watch("Emma", 52.37, 4.89));
        idle();
        // Data equal to the old map rewrites no row.
        assertEquals(List.of("Watch=-", "Battery=-", "4G network=-", "Balance=-"), rows());

        // Rows are found whichever of them the card holds.
        manager.clearAllViews();
        // Without device_name the card has three rows. The battery row is still found and patched
        // from 61% to 42%, and the untouched rows keep their first values.
        JavaOnlyMap nameless = JavaOnlyMap.of("last_known_location", location(first), "simcard", first.getMap("simcard"));
        manager.updateTextContainer(new JavaOnlyMap(), nameless);
        manager.updateTextContainer(nameless, JavaOnlyMap.of("last_known_location", location(second), "simcard", first.getMap("simcard")));
        idle();
        assertEquals(List.of("Battery=42%", "4G network=61%", "Balance=12.50"), rows());

        // A watch that never reported a position still gets its name and balance.
        manager.clearAllViews();
        JavaOnlyMap unplaced = JavaOnlyMap.of("device_name", "Emma", "simcard", first.getMap("simcard"));
        manager.updateTextContainer(new JavaOnlyMap(), unplaced);
        manager.updateTextContainer(unplaced, JavaOnlyMap.of("device_name", "Emma",
                "simcard", JavaOnlyMap.of("tariff_type", "prepaid", "balance", "9.00")));
        idle();
        // Without last_known_location the card has only the name and balance rows, and the balance
        // is patched to 9.00.
        assertEquals(List.of("Watch=Emma", "Balance=9.00"), rows());
    }

    @Test
    public void mapShowsThePinSouthOfTheLastPosition() {
        // The pin sits 0.0003 degrees south of the reported position: 52.37 - 0.0003 = 52.3697.
        // The camera stays centred on 52.37 at zoom 16.
        manager.setupMapView(watch("Emma", 52.37, 4.89));
        idle();
        GoogleMap map = map();
        Marker marker = map.getMarkers().get(0);
        assertEquals(52.3697, marker.getPosition().latitude, 1e-9);
        assertEquals(4.89, marker.getPosition().longitude, 1e-9);
        // The ISO time is shown as day-month-year and 24-hour time after "Last position: ". The
        // same text appears in the info window.
        assertEquals("Last position: 16-12-2026 08:30:15", marker.getTitle());
        assertEquals("Last position: 16-12-2026 08:30:15", infoWindowText());
        assertEquals(52.37, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        assertFalse(map.getUiSettings().isCompassEnabled());
        assertFalse(map.getUiSettings().isMapToolbarEnabled());
    }

    @Test
    public void markerTitleFallsBackToTheTimeAsGivenThenTheNameThenWatchLocation() {
        JavaOnlyMap info = watch("Emma", 52.37, 4.89);
        location(info).putString("utc_device_time", "yesterday");
        manager.setupMapView(info);
        idle();
        assertEquals("Last position: yesterday", map().getMarkers().get(0).getTitle());

        JavaOnlyMap point = JavaOnlyMap.of("lat", 52.37, "lng", 4.89);
        manager.setupMapView(JavaOnlyMap.of("device_name", "Emma", "last_known_location", point));
        idle();
        assertEquals("Emma", map().getMarkers().get(0).getTitle());

        manager.setupMapView(JavaOnlyMap.of("last_known_location", point));
        idle();
        assertEquals("Watch Location", map().getMarkers().get(0).getTitle());
    }

    @Test
    public void withoutALocationTheMapStaysEmpty() {
        // Data without a location, or no data at all, adds no map card.
        manager.setupMapView(JavaOnlyMap.of("device_name", "Emma"));
        manager.setupMapView(null);
        idle();
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.map_canvas)).getChildCount());
    }

    @Test
    public void latitudeAndLongitudeMayBeStrings() {
        // Text coordinates are parsed, so "52.37" gives a pin at 52.3697 as a number would.
        JavaOnlyMap text = JavaOnlyMap.of("last_known_location", JavaOnlyMap.of("lat", "52.37", "lng", "4.89"));
        manager.setupMapView(text);
        idle();
        Marker marker = map().getMarkers().get(0);
        assertEquals(52.3697, marker.getPosition().latitude, 1e-9);

        // The title is marked so the next assertion can show whether the update touched the
        // marker. It stays "-", so the same position given as numbers counts as unchanged.
        marker.setTitle("-");
        manager.updateMapView(text, JavaOnlyMap.of("last_known_location", JavaOnlyMap.of("lat", 52.37, "lng", 4.89)));
        idle();
        assertEquals("-", marker.getTitle());
    }

    @Test
    public void mapUpdateMovesTheMarkerAndTheCamera() {
        manager.setupMapView(watch("Emma", 52.37, 4.89));
        idle();
        GoogleMap map = map();
        // Both the marker and the camera follow the new position: the pin moves to 52.09 - 0.0003
        // = 52.0897, and the camera to 52.09 at zoom 16.
        manager.updateMapView(watch("Emma", 52.37, 4.89), watch("Emma", 52.09, 5.12));
        idle();
        Marker marker = map.getMarkers().get(0);
        assertEquals(52.0897, marker.getPosition().latitude, 1e-9);
        assertEquals(5.12, marker.getPosition().longitude, 1e-9);
        assertEquals(52.09, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void mapUpdateBeforeTheMapIsReadyRebuildsTheMap() {
        manager.setupMapView(watch("Emma", 52.37, 4.89));
        // The update comes before the looper has run, so the map from setup is not ready yet.
        // After idle(), the newest map card shows the new position.
        manager.updateMapView(watch("Emma", 52.37, 4.89), watch("Emma", 52.09, 5.12));
        idle();
        assertEquals(52.0897, map().getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void titlesFollowTheLanguageAndFallBackToEnglish() {
        manager.setLanguage("de");
        manager.setupTextContainer(watch("Emma", 52.37, 4.89));
        // With "de" every title is German, while the values are formatted as in English.
        assertEquals(List.of("Apparat=Emma", "Akkustand=88%", "4G-Netzwerk=61%", "Guthaben=12.50"), rows());

        manager.clearAllViews();
        // "fr" has no titles of its own, so the card falls back to English.
        manager.setLanguage("fr");
        manager.setupTextContainer(watch("Emma", 52.37, 4.89));
        assertEquals(List.of("Watch=Emma", "Battery=88%", "4G network=61%", "Balance=12.50"), rows());
    }

    @Test
    public void clearEmptiesAllCanvasesAndForgetsTheMap() {
        manager.setLocalViewInstance(new View(activity), true);
        manager.setRemoteViewInstance(new View(activity), true);
        manager.setupTextContainer(watch("Emma", 52.37, 4.89));
        manager.setupMapView(watch("Emma", 52.37, 4.89));
        idle();
        manager.clearAllViews();
        for (int id : new int[] {R.id.local_canvas, R.id.map_canvas, R.id.remote_canvas, R.id.text_canvas}) {
            assertEquals(0, ((ViewGroup) root.findViewById(id)).getChildCount());
        }
        // After clearAllViews no map is held, so an update builds a fresh map at the new position.
        manager.updateMapView(watch("Emma", 52.37, 4.89), watch("Emma", 52.09, 5.12));
        idle();
        assertEquals(52.0897, map().getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void getViewInstanceHandsOutTheCreatedView() {
        assertSame(root, manager.getViewInstance());
    }

    /**
     * Every call gives the same time, battery 87.5, signal 61.0 and a prepaid balance of "12.50".
     * Tests change copies from it to make one field differ.
     */
    private static JavaOnlyMap watch(String name, double lat, double lng) {
        return JavaOnlyMap.of(
                "device_name", name,
                "last_known_location", JavaOnlyMap.of("lat", lat, "lng", lng,
                        "utc_device_time", "2026-12-16T08:30:15.000Z",
                        "meta_data", JavaOnlyMap.of("battery", 87.5, "signal", 61.0)),
                "simcard", JavaOnlyMap.of("tariff_type", "prepaid", "balance", "12.50"));
    }

    /**
     * The cast lets a test change the nested map in place before handing the outer map on.
     */
    private static JavaOnlyMap location(JavaOnlyMap info) {
        return (JavaOnlyMap) info.getMap("last_known_location");
    }

    /**
     * Runs every task waiting on Robolectric's paused main looper, which is where the manager's
     * posted work lands.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card's row of avatar and text. */
    private LinearLayout card() {
        ViewGroup text = root.findViewById(R.id.text_canvas);
        return (LinearLayout) ((ViewGroup) ((ViewGroup) text.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    /**
     * The row layout is the child of the ScrollView that is the card's last child.
     */
    private LinearLayout rowLayout() {
        return (LinearLayout) ((ScrollView) card().getChildAt(card().getChildCount() - 1)).getChildAt(0);
    }

    /**
     * Gives each row as "title=value", the form every assertion compares.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rowLayout().getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rowLayout().getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + "=" + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    private void markValues() {
        for (int i = 0; i < rowLayout().getChildCount(); i++) {
            ((TextView) ((ViewGroup) rowLayout().getChildAt(i)).getChildAt(1)).setText("-");
        }
    }

    /** The map view of the newest map card. */
    private MapView mapView() {
        // The newest card is the last child, because setupMapView adds a card each time it is
        // called without clearAllViews between.
        ViewGroup canvas = root.findViewById(R.id.map_canvas);
        return (MapView) ((ViewGroup) canvas.getChildAt(canvas.getChildCount() - 1)).getChildAt(0);
    }

    private GoogleMap map() {
        // A one-slot array lets the callback hand out the map. The callback runs only when idle()
        // drains the looper.
        GoogleMap[] map = new GoogleMap[1];
        mapView().getMapAsync(ready -> map[0] = ready);
        idle();
        return map[0];
    }

    /**
     * The info window is read as the map view's last child.
     */
    private String infoWindowText() {
        return ((TextView) mapView().getChildAt(mapView().getChildCount() - 1)).getText().toString();
    }
}
