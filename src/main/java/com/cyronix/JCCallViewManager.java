/*
 * Builds and updates a React Native native view for a call screen. The root frame is inflated from
 * a layout and holds four child containers: two for local and remote video views, one for a
 * device-info text card and one for a map card with a marker. createViewInstance must run first,
 * because it sets the context, inflater and container fields that every other method reads. Other
 * code then calls the public setup and update methods, which compare old and new device-info maps
 * and either change the existing views in place or rebuild them. UI strings come from tables built
 * on first use, picked by the language set through setLanguage, with English as the fallback.
 */
package com.cyronix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class JCCallViewManager extends SimpleViewManager<FrameLayout> {
    /**
     * Root frame of the most recent createViewInstance call. Its width sizes the local video
     * square, and it is re-laid out after each video view is added. Each new instance overwrites
     * this and the container fields, so the methods always act on the latest view.
     */
    private FrameLayout frameLayout;
    /**
     * Holds the same object as frameLayout and is what getViewInstance returns.
     */
    private View view;
    private FrameLayout localCanvas, remoteCanvas, mapCanvas;
    private FrameLayout textCanvas;
    private LayoutInflater inflater;
    private ThemedReactContext mContext;
    /**
     * Replaced by each setupMapView call and cleared to null by clearAllViews.
     */
    private MapView mapView;
    /**
     * Assigned only inside the getMapAsync callback, so it stays null until the map is ready.
     * updateMapView rebuilds the card instead of moving the marker while this is null.
     */
    private GoogleMap googleMap;
    /**
     * Marker added in the map callback. updateMapView moves it and changes its title in place when
     * it exists.
     */
    private Marker currentMarker;
    /**
     * Key into localizedStrings. A code with no table, such as "fr", makes getLocalizedString use
     * the English table.
     */
    private String storedLanguage = "en"; // Default to English

    // Localized strings
    private Map<String, Map<String, String>> localizedStrings;

    /**
     * Returned by getName as the component name the JavaScript side uses for this view.
     */
    public static final String REACT_CLASS = "JCCallView";

    public String getName() {
        return REACT_CLASS;
    }

    /**
     * The context argument is ignored. mContext is set only in createViewInstance, so dpToPx and
     * every view-building method need that call first.
     */
    public JCCallViewManager(ReactApplicationContext reactContext) {}

    @Override
    public FrameLayout createViewInstance(ThemedReactContext context) {
        mContext = context;
        System.out.println("--> Creating view instance");
        inflater = context.getCurrentActivity().getLayoutInflater();
        frameLayout = (FrameLayout) inflater.inflate(R.layout.call_view, null, false);
        localCanvas = frameLayout.findViewById(R.id.local_canvas);
        remoteCanvas = frameLayout.findViewById(R.id.remote_canvas);
        textCanvas = frameLayout.findViewById(R.id.text_canvas);
        mapCanvas = frameLayout.findViewById(R.id.map_canvas);
        localCanvas.setBackgroundColor(Color.TRANSPARENT);
        remoteCanvas.setBackgroundColor(Color.TRANSPARENT);
        view = frameLayout;

        return frameLayout;
    }

    /**
     * Affects only strings produced after the call. Rows and titles already built keep their text
     * until they are rebuilt or updated.
     */
    public void setLanguage(String language) {
        this.storedLanguage = language;
    }

    @ReactProp(name = "exampleProp")
    public void setExampleProp(View view, String data){}

    public View getViewInstance() {
        return view;
    }

    /**
     * Shows a video view in a square whose side is 30% of the root's current width. For example, a
     * 1080 px wide root gives a 324 x 324 px square, and a root not yet laid out has width 0,
     * which gives a 0 px square. The old view is removed first so the container holds a single
     * video view.
     */
    public void setLocalViewInstance(View view, Boolean isVideoCall) {
        System.out.println("--> setViewInstance");

        localCanvas.removeAllViews();

        int size = (int) (frameLayout.getWidth() * 0.3);
        ViewGroup.LayoutParams params = localCanvas.getLayoutParams();
        params.width = size;
        params.height = size;

        localCanvas.setLayoutParams(params);
        // Clipping to the outline, together with the provider below, crops the video view to the
        // same 15 dp rounded rectangle the border drawable draws.
        localCanvas.setClipToOutline(true);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        background.setCornerRadius(dpToPx(15));
        // GradientDrawable takes the stroke width in pixels, so the border is 1 px on every screen
        // density.
        background.setStroke(1, Color.parseColor("#05C4C7"));
        localCanvas.setBackground(background);

        // The outline is computed from the view's size each time it is requested, so it follows
        // later size changes of the container.
        localCanvas.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(15));
            }
        });

        // Adding the view is posted to the UI thread. The transparent background set above is
        // replaced there by a black one with the same border.
        UiThreadUtil.runOnUiThread(createRunnable(localCanvas, view, isVideoCall));
    }

    /**
     * Same steps as setLocalViewInstance, but the container keeps its size from the layout.
     * Because this passes remoteCanvas, createRunnable also narrows a video-call view
     * horizontally.
     */
    public void setRemoteViewInstance(View view, Boolean isVideoCall) {
        System.out.println("--> setViewInstance");

        remoteCanvas.removeAllViews();

        remoteCanvas.setClipToOutline(true);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        background.setCornerRadius(dpToPx(15));
        background.setStroke(1, Color.parseColor("#05C4C7"));
        remoteCanvas.setBackground(background);

        remoteCanvas.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(15));
            }
        });

        UiThreadUtil.runOnUiThread(createRunnable(remoteCanvas, view, isVideoCall));
    }

    /**
     * Returns early, leaving any earlier map card in place, unless deviceInfo has
     * last_known_location with both lat and lng keys. Otherwise it builds a new CardView holding a
     * MapView on the UI thread and swaps it in for the earlier card. Marker, title and camera are
     * set later, in the getMapAsync callback, which reads the deviceInfo captured here.
     */
    public void setupMapView(ReadableMap deviceInfo) {
        // Check if we have valid location data
        if (deviceInfo == null ||
                !deviceInfo.hasKey("last_known_location") ||
                !deviceInfo.getMap("last_known_location").hasKey("lat") ||
                !deviceInfo.getMap("last_known_location").hasKey("lng")) {
            System.out.println("No valid location data available in deviceInfo");
            return;
        }

        // Android views may only be created and attached on the UI thread, so all map view work
        // runs inside this posted block.
        UiThreadUtil.runOnUiThread(() -> {
            CardView cardView = new CardView(mContext);
            FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            // Zero margins with MATCH_PARENT let the card fill mapCanvas completely.
            cardParams.setMargins(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
            cardView.setLayoutParams(cardParams);
            cardView.setRadius(dpToPx(15));
            cardView.setCardElevation(dpToPx(4));

            mapView = new MapView(mContext);
            FrameLayout.LayoutParams mapParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            mapView.setLayoutParams(mapParams);

            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.TRANSPARENT);
            background.setCornerRadius(dpToPx(15));
            background.setStroke(1, Color.parseColor("#05C4C7"));
            mapView.setBackground(background);

            // The MapView must receive onCreate before getMapAsync. Passing null restores no saved
            // map state.
            mapView.onCreate(null);
            // Runs once the map is ready, after the card has already been added below. This is the
            // only place googleMap and currentMarker get their values.
            mapView.getMapAsync(googleMap -> {
                this.googleMap = googleMap;

                this.googleMap.getUiSettings().setCompassEnabled(false);
                this.googleMap.getUiSettings().setMapToolbarEnabled(false);

                // Get location data
                ReadableMap location = deviceInfo.getMap("last_known_location");

                // Safely get latitude and longitude
                double lat, lng;
                // Coordinates may arrive either as numbers or as numeric strings. getDouble throws
                // on a string, so the catch parses the string form instead. A string that is not
                // numeric makes parseDouble throw inside the callback.
                try {
                    lat = location.getDouble("lat");
                    lng = location.getDouble("lng");
                } catch (Exception e) {
                    // If getDouble fails, try to get it as a string that can be parsed to double
                    lat = Double.parseDouble(location.getString("lat"));
                    lng = Double.parseDouble(location.getString("lng"));
                }

                LatLng actualLocation = new LatLng(lat, lng);
                // The pin is placed 0.0003 degrees lower in latitude than the reported point,
                // while the camera centres on the reported point. For example, lat 52.0 puts the
                // marker at 51.9997.
                LatLng markerLocation = new LatLng(lat - 0.0003, lng);

                // Create marker options
                Bitmap originalBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_pin);
                // Scaled to a fixed 45 x 60 px, whatever the screen density.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 45, 60, true);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(markerLocation);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));

                // Add marker to map
                currentMarker = this.googleMap.addMarker(markerOptions);

                // Set marker text
                if (currentMarker != null) {
                    // Picks the marker title. When utc_device_time is present, the title is the
                    // localized "lastPosition" label plus the formatted time. Otherwise it is
                    // device_name, or the localized "deviceLocation" if that key is absent too.
                    // deviceName is only shown when there is no time.
                    String deviceName = deviceInfo.hasKey("device_name")
                            ? deviceInfo.getString("device_name")
                            : getLocalizedString("deviceLocation");
                    String lastPositionTitle = location.hasKey("utc_device_time")
                            ? getLocalizedString("lastPosition") + ": " +
                            formatUTCDateString(location.getString("utc_device_time"))
                            : deviceName;

                    currentMarker.setSnippet("");
                    currentMarker.setTitle(lastPositionTitle);
                    currentMarker.showInfoWindow();
                }

                // Jumps without animation to the reported location at zoom level 16. Later moves
                // in updateMapView animate instead.
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(actualLocation, 16));
                // getInfoWindow returns a non-null view, so the map uses this plain TextView of
                // the title as the whole info window, and getInfoContents is not consulted.
                this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        TextView textView = new TextView(mContext);
                        textView.setText(marker.getTitle());
                        textView.setTextSize(12);
                        textView.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
                        return textView;
                    }
                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
            });

            // The MapView is attached right away, and its content appears when the async callback
            // completes.
            cardView.addView(mapView);

            // Empties and removes the earlier card so its map view is detached before the new card
            // is added.
            if (mapCanvas.getChildCount() > 0) {
                // Expects mapCanvas to hold at most one child, a card, since only child 0 is
                // removed before the new card is added.
                ViewGroup oldCardView = (ViewGroup) mapCanvas.getChildAt(0);
                oldCardView.removeAllViews();
                mapCanvas.removeView(oldCardView);
            }
            mapCanvas.addView(cardView);
        });
    }

    /**
     * Builds the device-info card and adds it directly to textCanvas, so the caller must be on the
     * UI thread. Each call appends another card without clearing textCanvas. updateTextContainer
     * only calls it when textCanvas is empty. The nesting is textCanvas, containerFrame, cardView,
     * mainLayout, then an optional avatar and a ScrollView holding textLayout with one row per
     * field. updateTextContainer walks exactly this structure by child index.
     */
    public void setupTextContainer(ReadableMap deviceInfo) {
        // Create the outer container frame
        FrameLayout containerFrame = new FrameLayout(mContext);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        frameParams.setMargins(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
        containerFrame.setLayoutParams(frameParams);

        // Create a CardView for the card style
        CardView cardView = new CardView(mContext);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        cardView.setLayoutParams(cardParams);
        // The card color shows through the main layout, because the bordered drawable set below
        // replaces the layout's own background color and has a transparent fill.
        cardView.setCardBackgroundColor(Color.parseColor("#E5FAF7"));
        cardView.setRadius(dpToPx(15));
        cardView.setCardElevation(0);

        // Main container
        LinearLayout mainLayout = new LinearLayout(mContext);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        mainLayout.setBackgroundColor(Color.parseColor("#E5FAF7"));

        // Apply stroke
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        background.setCornerRadius(dpToPx(15));
        background.setStroke(1, Color.parseColor("#05C4C7"));
        mainLayout.setBackground(background);

        // Handle avatar if present
        if (deviceInfo.hasKey("avatar")) {
            ImageView avatarView = new ImageView(mContext);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dpToPx(80), dpToPx(80));
            avatarView.setLayoutParams(imageParams);

            avatarView.setBackgroundResource(R.drawable.avatar_background);
            // Clips the image to the outline of avatar_background, so the loaded picture takes
            // that drawable's shape.
            avatarView.setClipToOutline(true);

            // Load image asynchronously
            new Thread(() -> {
                // Android forbids network access on the main thread, so the image is downloaded on
                // a new thread and only the setImageBitmap call is posted back to the UI thread.
                // Any failure is printed, and the avatar keeps just its background. If the stream
                // is not a decodable image, decodeStream returns null and no image is shown.
                try (java.io.InputStream stream = new java.net.URL(deviceInfo.getString("avatar")).openConnection().getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    UiThreadUtil.runOnUiThread(() -> avatarView.setImageBitmap(bitmap));
                } catch (Exception e) {
                    System.out.println("Error loading avatar: " + e.getMessage());
                }
            }).start();

            mainLayout.addView(avatarView);
        }

        // ScrollView for text content
        ScrollView scrollView = new ScrollView(mContext);
        // Width 0 with weight 1 gives the text column all the row width left after the avatar and
        // its 12 dp margin.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        );
        scrollParams.setMarginStart(dpToPx(12));
        scrollView.setLayoutParams(scrollParams);

        LinearLayout textLayout = new LinearLayout(mContext);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        // Row order is fixed: name, battery, signal, balance. updateTextContainer finds each row by
        // its title key, as a row is left out when its data is missing.
        if (deviceInfo.hasKey("device_name")) {
            addInfoRow(textLayout, "watch", deviceInfo.getString("device_name"), "watch_icon_color");
        }

        ReadableMap location = deviceInfo.getMap("last_known_location");

        // Without a last_known_location the card has no battery and signal rows, as in setupMapView
        // it has no map.
        ReadableMap metaData = location != null ? location.getMap("meta_data") : null;

        if (metaData != null) {
            // "%.0f" rounds to a whole number before the percent sign is added. For example,
            // battery 87.6 shows as "88%".
            String battery = String.format("%.0f", metaData.getDouble("battery"));
            String signal = String.format("%.0f", metaData.getDouble("signal"));

            addInfoRow(textLayout, "battery", battery + "%", "battery_icon_color");
            addInfoRow(textLayout, "gsmNetwork", signal + "%", "location_icon_color");
        }

        // A prepaid card shows its balance string as given. Any other tariff_type, including a
        // missing one, shows the localized "unlimited". Objects.equals tolerates a null
        // tariff_type.
        ReadableMap simcard = deviceInfo.getMap("simcard");

        if (simcard != null) {
            String balanceValue;
            if (Objects.equals(simcard.getString("tariff_type"), "prepaid")) {
                balanceValue = simcard.getString("balance");
            } else {
                balanceValue = getLocalizedString("unlimited");
            }
            addInfoRow(textLayout, "balance", balanceValue, "simcard_icon_color");
        }

        scrollView.addView(textLayout);
        mainLayout.addView(scrollView);

        // Add the main layout to the card view, then to the container frame
        cardView.addView(mainLayout);
        containerFrame.addView(cardView);

        // Add the container frame to the text canvas
        textCanvas.addView(containerFrame);
    }

    /**
     * Appends one fixed 20 dp high row to parent. The row is tagged with the untranslated title
     * key, so updateInfoRowValue can find it whatever language is active. The title TextView is
     * child 0 and the value TextView is child 1, and updateInfoRowValue reads index 1.
     */
    private void addInfoRow(LinearLayout parent, String title, String value, String imageResName) {
        // Row layout with right alignment for the value
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(20)
        );

        row.setLayoutParams(rowParams);
        row.setTag(title);

        // Title
        TextView titleView = new TextView(mContext);
        titleView.setText(getLocalizedString(title));
        titleView.setTextColor(Color.parseColor("#122F40"));
        titleView.setTextSize(14);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, // width = 0 so weight works
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1 // weight = 1, pushes the value to the right
        );

        titleView.setLayoutParams(titleParams);


        // Value with right gravity
        TextView valueView = new TextView(mContext);
        valueView.setText(value);
        valueView.setTextColor(Color.parseColor("#122F40"));
        valueView.setTextSize(14);
        valueView.setTypeface(null, android.graphics.Typeface.BOLD);
        // Title and value both get weight 1 at width 0, so each takes half of the row. END gravity
        // then pushes the value text against the row's trailing edge.
        valueView.setGravity(Gravity.END);

        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                0, //Width must be zero
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1 //Weight must be one so it takes all available space in the row
        );
        valueView.setLayoutParams(valueParams);

        // Add views to row: title, then value
        row.addView(titleView);
        row.addView(valueView);

        // Add row to parent
        parent.addView(row);
    }

    /**
     * Both maps must be non-null. The method does nothing unless both have last_known_location and
     * lat or lng changed, so a change of name or time alone leaves the title as it is. When the
     * map and marker already exist, it moves the marker, renews its title and animates the camera
     * on the UI thread. Otherwise it rebuilds the card through setupMapView.
     */
    public void updateMapView(ReadableMap oldDeviceInfo, ReadableMap newDeviceInfo) {
        if (oldDeviceInfo.hasKey("last_known_location") && newDeviceInfo.hasKey("last_known_location")) {
            ReadableMap oldLocation = oldDeviceInfo.getMap("last_known_location");
            ReadableMap newLocation = newDeviceInfo.getMap("last_known_location");

            if (oldLocation != null && newLocation != null) {
                // Values go through getLocationValue, so a number and a numeric string with the
                // same value compare equal. The comparison is exact, so any difference in the
                // doubles counts as a move.
                if (getLocationValue(oldLocation, "lat") != getLocationValue(newLocation, "lat") ||
                        getLocationValue(oldLocation, "lng") != getLocationValue(newLocation, "lng")) {

                    if (googleMap != null && currentMarker != null) {
                        UiThreadUtil.runOnUiThread(() -> {
                            double lat = getLocationValue(newLocation, "lat");
                            double lng = getLocationValue(newLocation, "lng");
                            LatLng actualLocation = new LatLng(lat, lng);
                            // Keeps the same 0.0003 degree latitude offset as setupMapView, so the
                            // marker stays in the same position relative to the camera centre.
                            LatLng markerLocation = new LatLng(lat - 0.0003, lng);

                            currentMarker.setPosition(markerLocation);

                            String deviceName = newDeviceInfo.hasKey("device_name")
                                    ? newDeviceInfo.getString("device_name")
                                    : getLocalizedString("deviceLocation");

                            String lastPositionTitle = newLocation.hasKey("utc_device_time")
                                    ? getLocalizedString("lastPosition") + ": " +
                                    formatUTCDateString(newLocation.getString("utc_device_time"))
                                    : deviceName;

                            currentMarker.setTitle(lastPositionTitle);
                            currentMarker.showInfoWindow();

                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(actualLocation));
                        });
                    } else {
                        // Only the old card's children are removed here. setupMapView removes the
                        // emptied card itself when its posted block swaps in the new one.
                        if (mapCanvas.getChildCount() > 0) {
                            ViewGroup oldCardView = (ViewGroup) mapCanvas.getChildAt(0);
                            oldCardView.removeAllViews();
                        }

                        setupMapView(newDeviceInfo);
                    }
                }
            }
        }
    }

    /**
     * Reads a coordinate as a double, or parses it from a string when getDouble throws. This is
     * the same fallback setupMapView uses.
     */
    private double getLocationValue(ReadableMap location, String key) {
        try {
            return location.getDouble(key);
        } catch (Exception e) {
            return Double.parseDouble(location.getString(key));
        }
    }

    /**
     * Builds the card from newDeviceInfo if none exists yet. Otherwise it changes only the rows
     * whose values differ between the old and new maps. A field that appears only in newDeviceInfo
     * adds no row, because rows are created only when the card is first built. The casts below
     * depend on the nesting built by setupTextContainer.
     */
    public void updateTextContainer(ReadableMap oldDeviceInfo, ReadableMap newDeviceInfo) {
        if (textCanvas.getChildCount() == 0) {
            setupTextContainer(newDeviceInfo);
            return;
        }

        // Navigate through the view hierarchy to find the LinearLayout containing our info rows
        FrameLayout containerFrame = (FrameLayout) textCanvas.getChildAt(0);
        CardView cardView = (CardView) containerFrame.getChildAt(0);
        LinearLayout mainLayout = (LinearLayout) cardView.getChildAt(0);

        // The scrollView is the last child in mainLayout (or second child if there's an avatar)
        ScrollView scrollView = (ScrollView) mainLayout.getChildAt(mainLayout.getChildCount() - 1);
        LinearLayout textLayout = (LinearLayout) scrollView.getChildAt(0);

        // Update device name if changed
        if (oldDeviceInfo.hasKey("device_name") &&
                !oldDeviceInfo.getString("device_name").equals(newDeviceInfo.getString("device_name"))) {
            updateInfoRowValue(textLayout, "watch", newDeviceInfo.getString("device_name"));
        }

        // A missing last_known_location gives null here, which skips the battery and signal
        // updates below.
        ReadableMap oldMetaData = oldDeviceInfo.hasKey("last_known_location")
                ? oldDeviceInfo.getMap("last_known_location").getMap("meta_data")
                : null;

        ReadableMap newMetaData = newDeviceInfo.hasKey("last_known_location")
                ? newDeviceInfo.getMap("last_known_location").getMap("meta_data")
                : null;

        // Update battery and signal values
        if (oldMetaData != null && newMetaData != null) {
            // Update battery level
            double oldBattery = oldMetaData.getDouble("battery");
            double newBattery = newMetaData.getDouble("battery");
            if (oldBattery != newBattery) {
                // "%.0f%%" produces the same text as setupTextContainer. For example, 42.4 becomes
                // "42%".
                updateInfoRowValue(textLayout, "battery", String.format("%.0f%%", newBattery));
            }

            // Update signal level
            double oldSignal = oldMetaData.getDouble("signal");
            double newSignal = newMetaData.getDouble("signal");
            if (oldSignal != newSignal) {
                updateInfoRowValue(textLayout, "gsmNetwork", String.format("%.0f%%", newSignal));
            }
        }

        ReadableMap oldSimcard = oldDeviceInfo.getMap("simcard");
        ReadableMap newSimcard = newDeviceInfo.getMap("simcard");

        if (oldSimcard != null && newSimcard != null) {
            // The sim cards are compared by their string form, so a change in any field rewrites
            // the balance row. The new text is worked out with the same prepaid rule as
            // setupTextContainer.
            if (!oldSimcard.toString().equals(newSimcard.toString())) {
                String tariffType = newSimcard.getString("tariff_type");
                String balance = Objects.equals(tariffType, "prepaid")
                        ? newSimcard.getString("balance")
                        : getLocalizedString("unlimited");
                updateInfoRowValue(textLayout, "balance", balance);
            }
        }
    }

    /**
     * findViewWithTag searches the layout and its descendants for the title key that addInfoRow
     * set. The value TextView is the row's child 1. Setting the text is posted to the UI thread,
     * so callers may run on another thread.
     */
    private void updateInfoRowValue(LinearLayout layout, String title, String newValue) {
        // A row that the card does not hold is ignored without error.
        LinearLayout innerLayout = layout.findViewWithTag(title);
        if (innerLayout != null) {
            TextView valueView = (TextView) innerLayout.getChildAt(1);

            UiThreadUtil.runOnUiThread(() -> valueView.setText(newValue));
        }
    }

    /**
     * The input must include milliseconds and an offset written as "Z" or "+hh:mm". Input without
     * milliseconds throws ParseException, and the original string is returned. The output format
     * has no time zone set, so the time is shown in the device's default zone. For example,
     * 12:00:00.000 at offset +00:00 shows as 14:00:00 on a device two hours ahead.
     */
    private String formatUTCDateString(String isoDateString) {
        try {
            // Create a DateFormat instance that can parse ISO date strings
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            Date date = isoFormat.parse(isoDateString);

            // Create a DateFormat instance for the desired output format
            SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            // Format the date to the desired string format
            if (date != null) {
                return targetFormat.format(date);
            } else {
                return isoDateString; // Return the original string if parsing fails
            }
        } catch (ParseException e) {
            System.out.println("Error parsing date: " + e.getMessage());
            return isoDateString; // Return the original string if parsing fails
        }
    }

    /**
     * Draws the drawable resource into a 120 x 120 px ARGB bitmap. Returns null when the resource
     * cannot be loaded.
     */
    private Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        androidx.core.graphics.drawable.DrawableCompat.wrap(androidx.appcompat.content.res.AppCompatResources.getDrawable(context, drawableId));
        Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, drawableId);

        if (drawable == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, 120, 120);
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Re-measures the view at exactly its current measured size and lays it out again within its
     * current bounds. This makes its children, such as a newly added video view, get a size and
     * position straight away.
     */
    private void refreshViewChildrenLayout(View view) {
        view.measure(
                View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY)
        );
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Builds the UI-thread step that attaches a video view to a container. For a video call in the
     * remote container, the view is scaled to 80% of its width while keeping its full height. The
     * container then gets a black bordered background, and the whole root is laid out again.
     * isVideoCall is only unboxed when the container is remoteCanvas, so it must not be null in
     * that case.
     */
    private Runnable createRunnable(FrameLayout canvas, View view, Boolean isVideoCall) {
        return new Runnable() {
            @Override
            public void run() {
                System.out.println("--> setViewInstance");

                if(canvas == remoteCanvas && isVideoCall) {
                    view.setScaleX(0.8f);
                    view.setScaleY(1.0f);

                }

                canvas.setBackgroundColor(Color.BLACK);
                canvas.addView(view);

                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.BLACK);
                background.setCornerRadius(dpToPx(15));
                background.setStroke(1, Color.parseColor("#05C4C7"));
                canvas.setBackground(background);

                refreshViewChildrenLayout(frameLayout);
            }
        };
    }

    /**
     * Rounds dp times the screen density. For example, at density 2.75, 15 dp becomes 41.25, which
     * rounds to 41 px. Needs mContext, so it only works after createViewInstance.
     */
    private int dpToPx(int dp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * The null checks allow calls before createViewInstance. Resetting the map fields makes the
     * next updateMapView rebuild the map card through setupMapView instead of moving a detached
     * marker.
     */
    public void clearAllViews() {
        if (localCanvas != null) {
            localCanvas.removeAllViews();
        }

        if (remoteCanvas != null) {
            remoteCanvas.removeAllViews();
        }

        if (textCanvas != null) {
            textCanvas.removeAllViews();
        }

        if (mapCanvas != null) {
            mapCanvas.removeAllViews();
            currentMarker = null;
            googleMap = null;
            mapView = null;
        }
    }

    /**
     * Looks up the active language's table, or the English table when there is none. A key missing
     * from that table falls back to the English value, and a key missing from English returns
     * null. For example, storedLanguage "fr" with key "battery" gives "Battery".
     */
    private String getLocalizedString(String key) {
        if (localizedStrings == null) {
            setupLocalizedStrings();
        }

        Map<String, String> languageMap = localizedStrings.getOrDefault(storedLanguage, localizedStrings.get("en"));
        return languageMap.getOrDefault(key, localizedStrings.get("en").get(key));
    }

    /**
     * Fills three tables, en, de and nl, each with the same eight keys, so a lookup in any of them
     * finds the same keys as in English.
     */
    private void setupLocalizedStrings() {
        localizedStrings = new HashMap<>();

        // English
        Map<String, String> en = new HashMap<>();
        en.put("watch", "Watch");
        en.put("lastLocation", "Last Location");
        en.put("battery", "Battery");
        en.put("gsmNetwork", "4G network");
        en.put("balance", "Balance");
        en.put("unlimited", "Unlimited");
        en.put("lastPosition", "Last position");
        en.put("deviceLocation", "Watch Location");
        localizedStrings.put("en", en);

        // German
        Map<String, String> de = new HashMap<>();
        de.put("watch", "Apparat");
        de.put("lastLocation", "Letzter Standort");
        de.put("battery", "Akkustand");
        de.put("gsmNetwork", "4G-Netzwerk");
        de.put("balance", "Guthaben");
        de.put("unlimited", "Unlimited");
        de.put("lastPosition", "Letzter Standort");
        de.put("deviceLocation", "Apparat-Standort");
        localizedStrings.put("de", de);

        // Dutch
        Map<String, String> nl = new HashMap<>();
        nl.put("watch", "Horloge");
        nl.put("lastLocation", "Laatste Locatie");
        nl.put("battery", "Batterij");
        nl.put("gsmNetwork", "4G netwerk");
        nl.put("balance", "Beltegoed");
        nl.put("unlimited", "Unlimited");
        nl.put("lastPosition", "Laatste positie");
        nl.put("deviceLocation", "Horloge-locatie");
        localizedStrings.put("nl", nl);
    }
}
