/*
 * View holder for one app row. The header shows the app icon and a label. When the app has child
 * links, they are sorted by recency score: the top one fills the label and the rest fill an
 * expandable container below. Expanded state is kept per package in GlobalState.expandedCards, so
 * a recycled holder restores it on bind. Rows in the container are built one per handler post by
 * AdditionalLinksRunnable. Every click on a tagged view launches the tagged Link and updates
 * last-used times. A long click on the icon opens quick search for the package.
 */
package ninja.sesame.app.recycler.ride;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.QuickSearchActivity;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.overlay.OverlayService;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.TypefaceUtils;

public class AppLinksViewHolder extends RecyclerView.ViewHolder {

    /**
     * Row height in pixels, read once when the class loads and used to size the additional-links
     * container.
     */
    protected static final float itemHeight = Sesame.getContext().getResources().getDimension(R.dimen.li_height);

    protected LayoutInflater inflater;
    protected Handler handler;
    protected LinearLayout header;
    protected LinearLayout additionalContainer;
    protected ImageView icon;
    protected ImageView iconDecor;
    protected TextView label;
    protected ImageView expandArrow;
    protected LinearLayout expandClickArea;
    /**
     * Filled from the theme in the constructor; only resourceId is used, as a background resource.
     */
    private TypedValue selectableBackground = new TypedValue();
    private TypedValue selectableBorderlessBackground = new TypedValue();
    protected Link.App app;
    /**
     * A subList view of linkSlots, so sorting it reorders linkSlots in place.
     */
    protected List<ScoredLink> additionalLinks;
    /**
     * ScoredLink objects reused across binds; ensureLinkSlots only grows this list.
     */
    protected List<ScoredLink> linkSlots = new ArrayList<>();

    public AppLinksViewHolder(final View container) {
        super(container);
        additionalContainer = (LinearLayout) container.findViewById(R.id.li_additionalLinksContainer);
        header = (LinearLayout) container.findViewById(R.id.li_header);
        icon = (ImageView) header.findViewById(R.id.li_icon);
        iconDecor = (ImageView) header.findViewById(R.id.li_iconDecor);
        label = (TextView) header.findViewById(R.id.li_displayLabel);
        expandArrow = (ImageView) header.findViewById(R.id.li_expandArrow);
        expandClickArea = (LinearLayout) header.findViewById(R.id.li_expandArrowClickArea);
        expandClickArea.setOnClickListener(onExpandClick);
        container.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
        container.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectableBorderlessBackground, true);
        handler = new Handler(Looper.getMainLooper());
        inflater = LayoutInflater.from(container.getContext());
        ensureLinkSlots(10);
    }

    private enum ExpandMode {
        NONE,
        ONE,
        MULTI
    }

    /**
     * Starts null, so the first bind always differs from it and runs the one-time background and
     * visibility setup.
     */
    private ExpandMode mode = null;
    private boolean expanded = false;
    /**
     * Links beyond the primary one: 4 child ids give 3, and 0 or 1 give 0.
     */
    private int additionalCount = 0;

    public void bind(final ScoredLink sl) {
        app = (Link.App) sl.link;
        final String pkg = app.getId();
        // Recycled holders keep the previous app's tags and listeners, so these are reset before
        // the new binding.
        header.setTag(null);
        header.setClickable(false);
        icon.setTag(null);
        icon.setClickable(false);
        icon.setLongClickable(false);
        onIconLongClick.setData(null);
        label.setTag(null);
        label.setClickable(false);
        final Drawable appIcon = LinkUtils.getIcon(app);
        // When no drawable is available, the icon loads from the app's icon URI.
        if (appIcon != null) icon.setImageDrawable(appIcon);
        else                 icon.setImageURI(app.iconUri);
        final boolean hasQuicksearch = AppCaches.quickSearchTemplates.containsKey(pkg);
        // For a quick-search app the icon becomes a separate target: a click launches the app and
        // a long click opens quick search.
        if (hasQuicksearch) {
            iconDecor.setVisibility(View.VISIBLE);
            icon.setTag(app);
            icon.setOnClickListener(onLinkClick);
            onIconLongClick.setData(pkg);
            icon.setOnLongClickListener(onIconLongClick);
        } else {
            iconDecor.setVisibility(View.INVISIBLE);
            icon.setBackgroundResource(0);
        }
        final Set<String> linkIds = app.childIds;
        ExpandMode expand = ExpandMode.NONE;
        if (linkIds.size() == 0) {
            expand = ExpandMode.NONE;
            additionalCount = 0;
        } else if (linkIds.size() == 1) {
            expand = ExpandMode.ONE;
            additionalCount = 0;
        } else {
            expand = ExpandMode.MULTI;
            additionalCount = linkIds.size() - 1;
        }
        // A package with no stored state is treated as collapsed.
        expanded = GlobalState.expandedCards.containsKey(pkg) ? GlobalState.expandedCards.get(pkg) : false;
        switch (expand) {
        case NONE:
            label.setText(app.getDisplayLabel());
            header.setTag(app);
            header.setOnClickListener(onLinkClick);
            // Backgrounds and arrow visibility change only when the mode changes, because holders
            // usually rebind to rows of the same mode.
            if (expand != mode) {
                expanded = false;
                expandClickArea.setVisibility(View.GONE);
                // Lollipop and later get the borderless selectable background.
                final int bg = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? selectableBorderlessBackground.resourceId : selectableBackground.resourceId;
                icon.setBackgroundResource(hasQuicksearch ? bg : 0);
                label.setBackgroundResource(hasQuicksearch ? selectableBackground.resourceId : 0);
                header.setBackgroundResource(hasQuicksearch ? 0 : selectableBackground.resourceId);
            }
            break;
        case MULTI:
        case ONE:
            final long now = System.currentTimeMillis();
            // Each child link is scored by recency into a reused slot, then sorted so index 0
            // becomes the primary link shown in the header label.
            final List<Link> links = Sesame.linkStore.gatherLinks(linkIds);
            final int count = links.size();
            ensureLinkSlots(count);
            for (int i = 0; i < count; i++) {
                final Link link = links.get(i);
                final ScoredLink slot = linkSlots.get(i);
                slot.link = link;
                slot.score = LinkUtils.computeRecencyScore(link, now);
            }
            additionalLinks = linkSlots.subList(0, count);
            Collections.sort(additionalLinks, LinkUtils.scoredLinkComparator);
            final Link primary = additionalLinks.get(0).link;
            icon.setTag(app);
            icon.setOnClickListener(onLinkClick);
            label.setText(primary.getDisplayLabel());
            label.setTag(primary);
            label.setOnClickListener(onLinkClick);
            if (expand != mode) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    icon.setBackgroundResource(selectableBorderlessBackground.resourceId);
                } else {
                    icon.setBackgroundResource(selectableBackground.resourceId);
                }
                label.setBackgroundResource(selectableBackground.resourceId);
                expandClickArea.setVisibility(expand == ExpandMode.MULTI ? View.VISIBLE : View.GONE);
                header.setBackgroundResource(0);
            }
            // Only a MULTI row stored as expanded rebuilds its extra rows, starting at index 1
            // because index 0 is in the header. Every other case is stored back as collapsed.
            if (expand == ExpandMode.MULTI && expanded) {
                handler.post(new AdditionalLinksRunnable(app, 1));
            } else {
                expanded = false;
            }
            break;
        }
        GlobalState.expandedCards.put(pkg, expanded);
        mode = expand;
        TypefaceUtils.applyTypeface(itemView, AppCaches.typefaceItalic);

        // The height is set without animation. Example: itemHeight 48 and additionalCount 3 give
        // 144 when expanded, and 0 when collapsed.
        final int h = expanded ? (int) (itemHeight * additionalCount) : 0;
        additionalContainer.getLayoutParams().height = h;
    }

    /**
     * Appends empty slots until at least count exist; nothing is ever removed.
     */
    private void ensureLinkSlots(final int count) {
        if (linkSlots.size() < count) {
            int diff = count - linkSlots.size();
            for (int i = 0; i < diff; i++) {
                final ScoredLink sl = new ScoredLink(null, 0);
                linkSlots.add(sl);
            }
        }
    }

    /**
     * Builds the row for one index of additionalLinks, then posts itself for the next index with a
     * 1 ms delay. Example: with additionalCount 3, it runs for positions 1, 2 and 3 and then
     * stops.
     */
    private class AdditionalLinksRunnable implements Runnable {

        private Link.App app = null;
        private int position = -1;

        public AdditionalLinksRunnable(final Link.App app, final int position) {
            this.app = app;
            this.position = position;
        }

        @Override
        public void run() {
            // The holder may have been rebound to another app between posts, so a run for the old
            // app stops here.
            if (!app.getId().equals(AppLinksViewHolder.this.app.getId())) {
                DebugLog.logError("WARN: not building more links for %s because current link is %s", app.getId(), AppLinksViewHolder.this.app.getId());
                return;
            }
            final int childIndex = position - 1;
            final Link current = additionalLinks.get(position).link;
            TextView child = null;
            // Child index is position minus 1. A row is inflated only when the container has no
            // child at that index; otherwise the existing view is reused.
            if (additionalContainer.getChildCount() < childIndex + 1) {
                child = (TextView) inflater.inflate(R.layout.li_app_links_additional, additionalContainer, false);
                additionalContainer.addView(child);
                TypefaceUtils.applyTypeface(child, AppCaches.typefaceItalic);
            } else {
                child = (TextView) additionalContainer.getChildAt(childIndex);
            }
            child.setOnClickListener(onLinkClick);
            child.setText(current.getDisplayLabel());
            child.setTag(current);

            itemView.requestLayout();

            position++;
            if (position <= additionalCount) {
                handler.postDelayed(new AdditionalLinksRunnable(app, position), 1);
            }
        }
    }

    private View.OnClickListener onLinkClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Object tag = v.getTag();
            // The instanceof test also rejects a null tag.
            if (tag == null || !(tag instanceof Link)) {
                DebugLog.sendRemoteEcho("ERROR: link not found in view tag; matching '%s' to package %s", label.getText(), app.getId());
                return;
            }
            final long now = System.currentTimeMillis();
            final Link link = (Link) tag;
            link.launchLink(v.getContext());
            // Besides the clicked link, the parent of a deep link and the canonical deep link of
            // an app link also get the same last-used time.
            link.lastUsed = now;
            if (link.isDeepLink() && link.parentId != null) {
                final Link parent = Sesame.linkStore.get(link.parentId);
                if (parent != null) {
                    parent.lastUsed = now;
                }
            }
            if (link.getType() == Link.Type.APP_LINK) {
                final String canonical = LinkUtils.canonicalDeepLink(link.getId());
                final Link.StaticIntentDeepLink main = (Link.StaticIntentDeepLink) Sesame.linkStore.get(canonical);
                if (main != null) {
                    main.lastUsed = now;
                }
            }

            String gaLabel = null;
            // Example: a deep link whose parent is com.x and whose id contains quicksearch gives
            // com.x_quicksearch_deeplink. Other link types leave the label null and report an
            // error.
            switch (link.getType()) {
            case APP_LINK:
                gaLabel = link.getId();
                break;
            case DEEP_LINK_STATIC_INTENT:
            case DEEP_LINK_DELAYED_INTENT:
                gaLabel = link.parentId;
                if (link.getId().contains("quicksearch")) gaLabel += "_quicksearch";
                gaLabel += "_deeplink";
                break;
            }
            if (gaLabel != null) {
                Analytics.sendEvent(GlobalState.launchSource, "click", gaLabel, getLayoutPosition());
            } else {
                DebugLog.sendRemoteEcho("ERROR: no GA label for link=%s", link.getId());
            }
        }
    };

    private View.OnClickListener onExpandClick = new View.OnClickListener() {

        private final TimeInterpolator interpolator = new LinearInterpolator();

        @Override
        public void onClick(final View v) {
            // The toggle is stored per package so that rebinding restores it.
            expanded = !expanded;
            final String pkg = app.getId();
            GlobalState.expandedCards.put(pkg, expanded);
            final float toAngle = expanded ? 180 : 0;
            final float fromAngle = !expanded ? 180 : 0;
            // Rotates the arrow about its center between 0 and 180 degrees; fillAfter keeps the
            // end angle.
            RotateAnimation anim = new RotateAnimation(fromAngle, toAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(200);
            anim.setFillAfter(true);
            expandArrow.startAnimation(anim);

            final int maxHeight = (int) (additionalCount * itemHeight);
            // The animation is capped at 10 rows. Example: itemHeight 48 and 12 extra links give
            // 576, animated only to 480. The end listener then sets the full 576.
            final int expandedHeight = (int) Math.min(maxHeight, itemHeight * 10);
            final int from = !expanded ? expandedHeight : 0;
            final int to = expanded ? expandedHeight : 0;
            final ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
            valueAnimator.setDuration(200);
            valueAnimator.setInterpolator(interpolator);
            valueAnimator.addUpdateListener(heightUpdateListener);
            if (expanded) {
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        final int h = (int) (itemHeight * additionalCount);
                        additionalContainer.getLayoutParams().height = h;
                        additionalContainer.requestLayout();
                    }
                });
            }
            valueAnimator.start();
            header.getParent().requestLayout();

            // Rows are rebuilt on collapse as well as on expand.
            handler.post(new AdditionalLinksRunnable(app, 1));
        }

        // A single listener shared by every height animator; it sets the container height to each
        // animated value.
        private ValueAnimator.AnimatorUpdateListener heightUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final int value = (int) animation.getAnimatedValue();
                additionalContainer.getLayoutParams().height = value;
                additionalContainer.requestLayout();
            }
        };
    };

    private IconLongClickListener onIconLongClick = new IconLongClickListener();

    private class IconLongClickListener implements View.OnLongClickListener {

        /**
         * The package id from the last bind, or null when the app has no quick search.
         */
        private String data = null;

        public void setData(final String data) {
            this.data = data;
        }

        @Override
        public boolean onLongClick(View v) {
            // The shared launch flags are reset before quick search opens for the package.
            GlobalState.leavingSesame = false;
            GlobalState.lastLaunchedId = null;
            GlobalState.nothingLaunched = false;
            final Intent i = new Intent(v.getContext(), QuickSearchActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ninja.sesame.app.extra.DATA", data);
            v.getContext().startActivity(i);
            v.getContext().startService(OverlayService.resetIntent());
            final String gaLabel = data + "_quicksearch_openfromicon";
            Analytics.sendEvent(GlobalState.launchSource, "sesame_ui", gaLabel);
            // Returning true consumes the long click.
            return true;
        }
    }
}
