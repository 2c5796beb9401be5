/*
 * Shows one ride-hailing app row in a RecyclerView. The row has a header with the app icon and
 * label, a collapsible list of ride types with ETA and price multiplier, and an "updated" line
 * with a refresh control. bind resolves the app and its service type, restores the per-app
 * expanded flag from GlobalState.expandedCards, and then either fills ride rows or shows a
 * location-permission prompt. Locations from LocationProvider reach locationListener, which asks
 * LyftRides or UberRides for estimates and hands them rideRefresher so populateRideTypes rebuilds
 * the rows. Clicking the icon launches the app, the label or arrow animates expansion, and a ride
 * row opens the service by URI.
 */
package ninja.sesame.app.recycler.ride;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.math.NumberUtils;

import java.util.Locale;
import java.util.Map;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.background.LocationProvider;
import ninja.sesame.app.linkers.LyftRides;
import ninja.sesame.app.linkers.UberRides;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.RideComparison.ServiceType;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.overlay.OverlayService;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.Equality;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.SystemHelper;
import ninja.sesame.app.util.TypefaceUtils;

public class RideViewHolder extends RecyclerView.ViewHolder {

    /**
     * Read once when the class loads. The expanded height of the ride container is computed from
     * it as ride type count times rowHeight.
     */
    private static final float rowHeight = Sesame.getContext().getResources().getDimension(R.dimen.li_height);
    private boolean locationGranted = false;
    /**
     * Set when the user taps the permission prompt. A later bind that finds permission granted
     * clears it, drops the prompt and starts a location fetch.
     */
    private boolean permissionPending = false;
    private boolean expanded = false;

    private RotateAnimation spinAnimation;
    private LayoutInflater inflater;

    private Link.App app;  // nullable
    private ServiceType serviceType;  // nullable
    /**
     * bind compares this with serviceType to skip re-injecting the icon, label and rows when the
     * holder is rebound to the same service. It is only updated in the permission-granted branch,
     * so the prompt path is rebuilt on every bind.
     */
    private ServiceType lastServiceType = null;  // last service injected (could be stale)

    private View headerView;  // full header view

    private ImageView iconView;  // app icon image view
    private TextView labelView;  // app label text view

    private boolean searchOpen = false;  // set in bind and used by inner classes
    private ViewGroup rideInfoContainer;  // row-like linear layout area with ride service types
    private ViewGroup refreshArea;  // click area containing last updated text view and refresh icon
    private TextView lastUpdatedView;  // last updated text view
    private ImageView refreshIcon;  // refresh icon
    private View expandArrowArea;  // click area around expander arrow
    private ImageView expandArrow;

    private LocationProvider.LocationCallback locationListener = new LocationProvider.LocationCallback() {
        @Override
        public void run() {
            // A null location calls requestLocation again, which reissues the fetch with this same
            // listener.
            if (location == null) {
                DebugLog.logError("ERROR: cannot fetch new location: %s", location);
                requestLocation();
            } else {
                if (serviceType == null)
                    DebugLog.logError("ERROR: got new location, unknown service type for this view holder: serviceType=%s, location=%s", serviceType, AppUtils.formatLocation(location));

                // Passing the fresh location shows its own fix time rather than the provider's
                // cached one.
                updateLastUpdated(location);

                // Only LYFT and UBER fetch estimates; rideRefresher is handed to the fetcher so
                // populateRideTypes can rebuild the rows with the new data.
                if (serviceType == ServiceType.LYFT) {
                    LyftRides.fetchRideEstimates(location, rideRefresher);
                } else if (serviceType == ServiceType.UBER) {
                    UberRides.fetchRideEstimates(location, rideRefresher);
                }
            }
        }
    };

    private Runnable rideRefresher = new Runnable() {
        @Override
        public void run() {
            populateRideTypes();
        }
    };

    /**
     * Manual fetch of location
     */
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestLocation();
        }
    };

    /**
     * Launches the app/link of this row view
     */
    private View.OnClickListener launchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // bind tags the icon with the app. A click with no Link tag only logs a warning; the
            // instanceof test already rules out null.
            if (tag != null && tag instanceof Link) {
                Link link = (Link) tag;
                Context ctx = v.getContext();
                link.launchLink(ctx);
                link.lastUsed = System.currentTimeMillis();

                // update parent as well
                if (link.isDeepLink() && link.parentId != null) {
                    Link parentLink = Sesame.linkStore.get(link.parentId);
                    if (parentLink != null)
                        parentLink.lastUsed = link.lastUsed;
                }

                // analytics
                String analyticsLabel = link.getId() + (searchOpen ? "_searchopen" : "");
                Analytics.sendEvent(GlobalState.launchSource, "click", analyticsLabel, getLayoutPosition());
            } else {
                DebugLog.logWarning("ERROR: link not found in view tag; matching '%s' to package %s", labelView.getText(), app.getId());
            }
        }
    };

    /**
     * Expands or collapses the row view to show ride info
     */
    private View.OnClickListener expandClickListener = new View.OnClickListener() {
        // The interpolator and 200 ms duration are shared by all four animations started on a
        // click, so they run in step.
        final TimeInterpolator interpolator = new LinearInterpolator();
        final long duration = 200;

        @Override
        public void onClick(final View v) {
            // toggle expansion
            expanded = !expanded;

            // save expanded for this app
            GlobalState.expandedCards.put(app.getId(), expanded);

            // set background alpha animation
            final Drawable background = itemView.getBackground();
            // The background fades in (0 to 255) on expand and out on collapse. bind sets the same
            // end values directly without animating.
            ValueAnimator alphaAnimation = expanded ? ValueAnimator.ofInt(0, 255) : ValueAnimator.ofInt(255, 0);

            alphaAnimation.setDuration(duration);
            alphaAnimation.setInterpolator(interpolator);

            alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int alpha = (Integer) animation.getAnimatedValue();
                    background.setAlpha(alpha);
                }
            });

            alphaAnimation.start();

            // set arrow rotation
            float endArrowRot = expanded ? 180.0f : 0.0f;
            // The start angle is always the opposite of the end angle. setFillAfter keeps the
            // arrow at the end angle once the animation stops.
            float startArrowRot = !expanded ? 180.0f : 0.0f;
            RotateAnimation rotAnimation = new RotateAnimation(startArrowRot, endArrowRot, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotAnimation.setDuration(duration);
            rotAnimation.setFillAfter(true);

            expandArrow.startAnimation(rotAnimation);

            // expand list animation
            int rideCount = GlobalState.rideComparison.getRideTypes(serviceType).length;
            // Expanding targets one rowHeight per ride type; for example, 3 types with 48 px rows
            // give 144 px. Collapsing starts from the current measured height, since the container
            // may be WRAP_CONTENT.
            int endRideInfoHeight = expanded ? (int) (rideCount * rowHeight) : 0;
            int startRideInfoHeight = !expanded ? rideInfoContainer.getHeight() : 0;
            ValueAnimator expAnimation = ValueAnimator.ofInt(startRideInfoHeight, endRideInfoHeight);

            expAnimation.setDuration(duration);
            expAnimation.setInterpolator(interpolator);

            expAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int h = (int) animation.getAnimatedValue();
                    rideInfoContainer.getLayoutParams().height = h;
                    rideInfoContainer.requestLayout();
                }
            });

            expAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // After expanding, the height switches to WRAP_CONTENT so later row changes
                    // resize the container. Collapsing pins it at 0.
                    rideInfoContainer.getLayoutParams().height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
                    rideInfoContainer.requestLayout();
                }
            });

            expAnimation.start();

            // set refresh area visibility (without animation)
            refreshArea.setVisibility(expanded && locationGranted ? View.VISIBLE : View.GONE);

            // set padding animation
            int startPad = !expanded ? (int) SystemHelper.dpToPx(16) : 0;
            int endPad = expanded ? (int) SystemHelper.dpToPx(16) : 0;
            ValueAnimator padAnimation = ValueAnimator.ofInt(startPad, endPad);

            padAnimation.setDuration(duration);
            padAnimation.setInterpolator(interpolator);

            padAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int padY = (int) animation.getAnimatedValue();
                    itemView.setPadding(itemView.getPaddingLeft(), padY, itemView.getPaddingRight(), itemView.getPaddingBottom());
                    itemView.requestLayout();
                }
            });

            padAnimation.start();
        }
    };

    private Handler handler = new Handler(Looper.getMainLooper());

    public RideViewHolder(View itemView) {
        super(itemView);

        Context ctx = itemView.getContext();
        inflater = LayoutInflater.from(ctx);
        // The refresh icon turns once every 650 ms and repeats until updateLastUpdated calls
        // clearAnimation.
        spinAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(650);
        spinAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        spinAnimation.setFillAfter(false);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setRepeatMode(Animation.RESTART);

        iconView = (ImageView) itemView.findViewById(R.id.li_imgIcon);
        labelView = (TextView) itemView.findViewById(R.id.li_txtAppLabel);
        headerView = itemView.findViewById(R.id.li_header);
        rideInfoContainer = (ViewGroup) itemView.findViewById(R.id.li_rideInfoContainer);
        expandArrowArea = itemView.findViewById(R.id.li_expandArrowClickArea);
        expandArrow = (ImageView) itemView.findViewById(R.id.li_expandArrow);
        refreshArea = (ViewGroup) itemView.findViewById(R.id.li_refreshClickArea);
        lastUpdatedView = (TextView) itemView.findViewById(R.id.li_txtRideLastUpdated);
        refreshIcon = (ImageView) itemView.findViewById(R.id.li_imgRideRefresh);

        // The icon launches the app. The label and the arrow area both toggle expansion.
        iconView.setOnClickListener(launchClickListener);
        refreshArea.setOnClickListener(refreshClickListener);
        expandArrowArea.setOnClickListener(expandClickListener);
        labelView.setOnClickListener(expandClickListener);
        labelView.setBackgroundResource(0);  // clear label background

        TypefaceUtils.applyTypeface(itemView, AppCaches.typefaceItalic);
        TypefaceUtils.applyTypeface(lastUpdatedView, AppCaches.typefaceLight);

        // A fetch starts as soon as the holder is created, before any bind. If it returns while
        // serviceType is still null, the callback logs an error and fetches no estimates.
        requestLocation();
    }

    public void bind(ScoredLink scoredLink, boolean showAll, boolean searchOpen) {
        Link link = scoredLink.link;

        // Deep-link rows resolve to their parent in linkStore. The cast assumes the resolved link
        // is a Link.App.
        app = (Link.App) (link.isDeepLink() ? Sesame.linkStore.get(link.parentId) : link);
        serviceType = GlobalState.rideComparison.getServiceType(app.getId());

        // With no known service type, bind returns early and the views keep whatever the previous
        // bind put in them.
        if (serviceType == null) {
            DebugLog.logError("ERROR: unable to determine ride type for app %s", app.getId());
            return;
        }

        locationGranted = SystemHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        this.searchOpen = searchOpen;
        // A saved per-app value wins over showAll. Writing it back makes the first default stick
        // for later binds.
        expanded = GlobalState.expandedCards.containsKey(app.getId()) ? GlobalState.expandedCards.get(app.getId()) : showAll;
        GlobalState.expandedCards.put(app.getId(), expanded);

        // reset visual state cheaply
        itemView.getBackground().setAlpha(expanded ? 255 : 0);  // set background
        itemView.setPadding(itemView.getPaddingLeft(), expanded ? (int) SystemHelper.dpToPx(16) : 0, itemView.getPaddingRight(), itemView.getPaddingBottom());
        // Collapsed rows get height 0. Expanded rows keep their current height, which
        // populateRideTypes sets when it runs.
        rideInfoContainer.getLayoutParams().height = expanded ? rideInfoContainer.getLayoutParams().height : 0;
        expandArrow.setRotation(expanded ? 180.0f : 0.0f);  // set arrow rotation
        // Permission is not checked here; the denied branch below hides the refresh area again
        // when it runs.
        refreshArea.setVisibility(expanded ? View.VISIBLE : View.GONE);  // refresh area visibility

        updateLastUpdated(null);  // update last updated with best known time

        // inject values
        if (lastServiceType != serviceType) {
            Drawable icon = LinkUtils.getIcon(app);
            if (icon != null)
                iconView.setImageDrawable(icon);
            else
                iconView.setImageURI(app.iconUri);

            iconView.setTag(app);

            // get app label; first the map, if available, then the app's own label
            Map<String, String> vars = AppCaches.variableMaps.get(app.getId());
            // The app's variable map can give different labels for the search and recents views. A
            // missing map or key falls back to the system app label.
            String label = vars == null ? null : vars.get(searchOpen ? "searchDisplayLabel" : "recentsDisplayLabel");
            if (label == null)
                label = SystemHelper.getAppLabel(app.getId());
            labelView.setText(label);

            if (locationGranted) {
                // populate rides, if location was just granted
                if (permissionPending) {
                    permissionPending = false;
                    rideInfoContainer.removeAllViews();
                    requestLocation();
                }

                // remove info text, if present
                if (rideInfoContainer.getChildCount() == 1 && rideInfoContainer.getChildAt(0) instanceof TextView) {
                    rideInfoContainer.removeAllViews();
                }

                // make sure we have ride types and prices
                if (GlobalState.rideComparison.getRideTypes(serviceType).length == 0) {
                    // refresh rides
                    Location location = LocationProvider.getLastLocation();
                    if (serviceType == ServiceType.LYFT) {
                        LyftRides.fetchRideEstimates(location, rideRefresher);
                    } else if (serviceType == ServiceType.UBER) {
                        UberRides.fetchRideEstimates(location, rideRefresher);
                    }
                } else {
                    populateRideTypes();

                    Location location = LocationProvider.getLastLocation();
                    if (location != null) {
                        String dateTime = DateUtils.formatDateTime(itemView.getContext(), location.getTime(), DateUtils.FORMAT_SHOW_TIME);
                        lastUpdatedView.setText(String.format("updated %s", dateTime));
                    }
                }

                // update last service type
                lastServiceType = serviceType;
            } else {
                // setup location permission prompt instead of ride info
                TextView permissionTextView = (TextView) inflater.inflate(R.layout.li_ride_service_location_permission_message, rideInfoContainer, false);
                // The message string is HTML, with images resolved by AppUtils.imageGetter. Its
                // bold spans are switched to the regular typeface.
                Spanned messageText = Html.fromHtml(itemView.getContext().getResources().getString(R.string.li_ride_location_permission_message), AppUtils.imageGetter, null);
                permissionTextView.setText(TypefaceUtils.replaceStyleTypeface(messageText, Typeface.BOLD, AppCaches.typefaceRegular));
                TypefaceUtils.applyTypeface(permissionTextView, AppCaches.typefaceItalic);
                permissionTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permissionPending = true;

                        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                        int locationRequestCode = 101;
                        // The permission dialog is requested only when the row lives in
                        // LockScreenActivity; in any other context the tap just sets
                        // permissionPending.
                        if (itemView.getContext() instanceof LockScreenActivity)
                            ActivityCompat.requestPermissions((LockScreenActivity) itemView.getContext(), permissions, locationRequestCode);
                    }
                });

                // update and add
                rideInfoContainer.removeAllViews();
                rideInfoContainer.addView(permissionTextView);

                // and lastly, hide location refresher
                refreshArea.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null label is ignored and the current text is kept.
     */
    public void setLabel(CharSequence label) {
        if (label != null)
            labelView.setText(label);
    }

    // rebuild ride type layout, in-place
    private void populateRideTypes() {
        if (serviceType == null)
            return;

        String[] rideTypeIds = GlobalState.rideComparison.getRideTypes(serviceType);

        // clone row views, if needed
        if (rideTypeIds.length > rideInfoContainer.getChildCount()) {
            int missingCount = rideTypeIds.length - rideInfoContainer.getChildCount();
            for (int i = 0; i < missingCount; i++) {
                View newRideTypeRow = inflater.inflate(R.layout.li_ride_service_additional, rideInfoContainer, false);
                rideInfoContainer.addView(newRideTypeRow);
                TypefaceUtils.applyTypeface(newRideTypeRow, AppCaches.typefaceItalic);
            }
        }

        final int childCount = rideInfoContainer.getChildCount();

        // show rows in use, hide the rest
        for (int i = 0; i < childCount; i++) {
            if (i < rideTypeIds.length) {
                rideInfoContainer.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
                rideInfoContainer.getChildAt(i).setVisibility(View.GONE);
            }
        }

        for (int idx = 0; idx < rideTypeIds.length; idx++) {
            String rideTypeId = rideTypeIds[idx];

            ViewGroup rideTypeRowView = (ViewGroup) rideInfoContainer.getChildAt(idx);
            TextView typeView = (TextView) rideTypeRowView.findViewById(R.id.li_txtRideLabel);
            TextView etaView = (TextView) rideTypeRowView.findViewById(R.id.li_txtRideEta);

            String rideLabel = GlobalState.rideComparison.getRideDisplayLabel(serviceType, rideTypeId);
            String priceMul = GlobalState.rideComparison.getRidePriceMul(serviceType, rideTypeId);

            if (serviceType == ServiceType.LYFT) {
                // The Lyft multiplier is a percent string. "N/A" and "0%" leave the label plain;
                // otherwise "25%" turns "Lux" into "Lux +25%".
                if (Equality.equal(priceMul, "N/A") || Equality.equal(priceMul, "0%")) {
                    // no surcharge to show
                } else {
                    rideLabel = String.format(Locale.getDefault(), "%s +%s", rideLabel, priceMul);
                }
            } else if (serviceType == ServiceType.UBER) {
                // The Uber multiplier is parsed as a float, and a null or unparsable value becomes
                // 1. Exactly 1 adds no suffix; "1.6" gives "SUV @1.6X" with one decimal place.
                float priceMulVal = NumberUtils.toFloat(priceMul, 1f);

                if (priceMulVal == 1f) {  // price multiplier equals 1, so drop it
                    // no multiplier to show
                } else {
                    rideLabel = String.format(Locale.getDefault(), "%s @%.1fX", rideLabel, priceMulVal);  // e.g. "SUV @1.6X"
                }
            }

            typeView.setText(rideLabel);

            int rideEtaSeconds = GlobalState.rideComparison.getRideEta(serviceType, rideTypeId);
            String rideEta = "N/A";
            if (rideEtaSeconds > 0) {
                // Seconds are floored to whole minutes with a minimum of 1: 150 gives 2 min, 90
                // gives 1 min, and 30 gives 0, raised to 1 min. Zero or negative ETAs show "N/A".
                int rideEtaMinutes = Math.max(rideEtaSeconds / 60, 1);
                rideEta = String.format(Locale.getDefault(), "%d min", rideEtaMinutes);
            }
            etaView.setText(rideEta);

            rideTypeRowView.setClickable(false);
            // Each visible row gets a new listener carrying its service type and product id,
            // replacing the one set on the previous refresh.
            rideTypeRowView.setOnClickListener(new DeepLinkClickListener(serviceType, rideTypeId));
        }

        // When expanded, the height is set to count times rowHeight, e.g. 3 types at 48 px give
        // 144 px; when collapsed it is 0.
        rideInfoContainer.getLayoutParams().height = expanded ? (int) (rideTypeIds.length * rowHeight) : 0;
    }

    /**
     * Opens the ride app by URI with the chosen product preselected. The outer app and searchOpen
     * are read at click time, so they reflect the latest bind.
     */
    private class DeepLinkClickListener implements View.OnClickListener {
        private ServiceType serviceType;
        private String productId;

        public DeepLinkClickListener(ServiceType serviceType, String productId) {
            this.serviceType = serviceType;
            this.productId = productId;
        }

        @Override
        public void onClick(View v) {
            Uri uri = null;
            try {
                Uri.Builder uriBuilder = new Uri.Builder();

                if (serviceType == ServiceType.LYFT) {
                    // Lyft URI: scheme "lyft", authority "ridetype", with partner and product id
                    // as query parameters.
                    uriBuilder.scheme("lyft");
                    uriBuilder.authority("ridetype");
                    uriBuilder.appendQueryParameter("partner", "YOUR_LYFT_PARTNER_ID");
                    uriBuilder.appendQueryParameter("id", productId);
                } else if (serviceType == ServiceType.UBER) {
                    // Uber URI: scheme "uber" with no authority; the query sets client id, the
                    // setPickup action, pickup at the current location, and the product id.
                    uriBuilder.scheme("uber");
                    uriBuilder.appendQueryParameter("client_id", "YOUR_UBER_CLIENT_ID");
                    uriBuilder.appendQueryParameter("action", "setPickup");
                    uriBuilder.appendQueryParameter("pickup", "my_location");
                    uriBuilder.appendQueryParameter("product_id", productId);
                }

                uri = uriBuilder.build();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                // FLAG_ACTIVITY_NEW_TASK starts the ride app in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // update global launch state
                GlobalState.leavingSesame = true;
                GlobalState.lastLaunchedId = app.getId();
                GlobalState.nothingLaunched = false;

                v.getContext().startActivity(intent);
                // The overlay service is sent its reset intent only after startActivity returns
                // without throwing.
                v.getContext().startService(OverlayService.resetIntent());

                String analyticsLabel = app.getId() + "_deeplink" + (searchOpen ? "_searchopen" : "");
                Analytics.sendEvent(GlobalState.launchSource, "click", analyticsLabel);
            } catch (Throwable t) {
                final String message = "could not launch ride service: " + uri;
                DebugLog.reportError(AppUtils.buildErrorReport(message, t, serviceType, productId, app));
                Log.e("SSM[5324] ", message, t);
                Toast.makeText(Sesame.getContext(), "Couldn't launch the app! Sorry. The error has been reported.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The fetch starts first, so updateLastUpdated sees isFetching and shows the waiting text and
     * spinner right away.
     */
    private void requestLocation() {
        LocationProvider.fetchLocation(locationListener);
        updateLastUpdated(null);
    }

    // given location or fetched location, update last updated text-view and setup listener
    private void updateLastUpdated(Location location) {
        // While a fetch runs, the refresh area is not clickable, so repeated taps start no new
        // fetch. In the other branch, setOnClickListener makes the view clickable again, as
        // Android's View does.
        if (LocationProvider.isFetching()) {
            lastUpdatedView.setText(R.string.li_ride_service_waiting_location);
            refreshIcon.startAnimation(spinAnimation);
            refreshArea.setClickable(false);
        } else {
            if (location == null)
                location = LocationProvider.getLastLocation();
            String timeStr = location != null ? DateUtils.formatDateTime(itemView.getContext(), location.getTime(), DateUtils.FORMAT_SHOW_TIME) : "N/A";
            lastUpdatedView.setText(String.format("updated %s", timeStr));
            refreshIcon.clearAnimation();
            refreshArea.setOnClickListener(refreshClickListener);
        }
    }
}
