/*
 * Displays one searched link as a tappable row in the results list and launches it on tap. The
 * constructor resolves theme backgrounds, hides the expansion parts of the row layout and attaches
 * launchListener to the header. bind then fills icon and label and stores the Link as the view tag
 * that launchListener reads back. When the link, or the parent of a deep link, has a quick-search
 * template, the icon also launches on tap and opens QuickSearchActivity for that package on long
 * press. Launching records usage on the link and its parent and sends an analytics event.
 */
package ninja.sesame.app.input;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class LinkViewHolder extends RecyclerView.ViewHolder {
    private ViewGroup headerLayout;
    private ImageView iconView;
    private ImageView iconDecorView;
    private TextView labelView;

    public LinkViewHolder(View view) {
        super(view);

        final TypedValue typedValue = new TypedValue();
        // Default selectable background for the header row; the icon's ripple is resolved
        // separately into rippleBackground.
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        // The borderless ripple attribute exists only from Lollipop on; older versions fall back
        // to the bounded one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // rippleBackground already exists here because field initializers run before the
            // constructor body, even though the field is declared further down.
            view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, rippleBackground, true);
        } else {
            view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, rippleBackground, true);
        }

        headerLayout = (LinearLayout) view.findViewById(R.id.li_header);
        headerLayout.setBackgroundResource(typedValue.resourceId);

        iconView = (ImageView) headerLayout.findViewById(R.id.li_icon);
        // Zero removes any background, so the icon shows no touch feedback until bind makes it
        // clickable.
        iconView.setBackgroundResource(0);

        iconDecorView = (ImageView) headerLayout.findViewById(R.id.li_iconDecor);
        iconDecorView.setBackgroundResource(0);

        labelView = (TextView) headerLayout.findViewById(R.id.li_displayLabel);
        labelView.setBackgroundResource(0);

        // Search rows never show additional links or the expand arrow, so those parts of the
        // layout are hidden once per holder.
        view.findViewById(R.id.li_additionalLinksContainer).setVisibility(View.GONE);
        view.findViewById(R.id.li_expandArrowClickArea).setVisibility(View.GONE);

        headerLayout.setOnClickListener(launchListener);

        TypefaceUtils.applyTypeface(view, AppCaches.typefaceItalic);
    }

    public void bind(ScoredLink link, CharSequence aliasTitle) {
        final Link l = link.link;
        final Drawable icon = LinkUtils.getIcon(l);

        // Falls back to the link's icon URI when LinkUtils returns no drawable.
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setImageURI(l.iconUri);
        }

        labelView.setText(aliasTitle);

        // launchListener reads this tag to know which Link to launch, since the holder is rebound
        // to different links as it is recycled.
        headerLayout.setTag(l);


        final boolean appLinkHasTemplate = l.getType() == Link.Type.APP_LINK
                && AppCaches.quickSearchTemplates.containsKey(l.getId());

        // A deep link qualifies through its parent: it needs a non-null parentId that is a key in
        // the template map.
        final boolean parentLinkHasTemplate = l.isDeepLink() && l.parentId != null
                && AppCaches.quickSearchTemplates.containsKey(l.parentId);

        if (appLinkHasTemplate || parentLinkHasTemplate) {
            iconDecorView.setVisibility(View.VISIBLE);
            iconView.setTag(l);
            iconView.setOnClickListener(launchListener);
            iconView.setBackgroundResource(rippleBackground.resourceId);
            // Long press opens quick search for the parent app of a deep link, or for the app
            // itself when the link is an app link.
            quickSearchListener.setPackageName(l.isDeepLink() ? l.parentId : l.getId());
            iconView.setOnLongClickListener(quickSearchListener);
        } else {
            // Every setting from the template branch is undone here because a recycled holder may
            // have shown a templated link before; INVISIBLE keeps the decoration's space in the
            // layout.
            iconDecorView.setVisibility(View.INVISIBLE);
            iconView.setTag(null);
            iconView.setClickable(false);
            iconView.setBackgroundResource(0);
            iconView.setLongClickable(false);
            quickSearchListener.setPackageName(null);
        }
    }

    private TypedValue rippleBackground = new TypedValue();

    private View.OnClickListener launchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Object tag = view.getTag();
            // Views reached without a Link tag are reported remotely and otherwise ignored.
            if (tag == null || !(tag instanceof Link)) {
                DebugLog.sendRemoteEcho("ERROR: link not found in view tag; could not launch a searched link for '%s'", labelView.getText());
                return;
            }

            final Link l = (Link) tag;
            l.launchLink(view.getContext());

            // update usage metrics
            l.lastUsed = System.currentTimeMillis();
            l.openedFromSearchCount++;

            // deep links should update parents
            if (l.isDeepLink() && l.parentId != null) {
                final Link parent = Sesame.linkStore.get(l.parentId);
                if (parent != null) {
                    if (parent.getType() == Link.Type.APP_LINK)
                        ((Link.App) parent).updateUsage();
                    else
                        parent.lastUsed = l.lastUsed;
                }
            }

            String gaLabel = null;

            // Builds the event label, e.g. a static deep link with parentId "p" and an id
            // containing "quicksearch" ends up as "p_quicksearch_deeplink_searchopen". Types not
            // listed leave the label null, and only an error is logged.
            switch (l.getType()) {
                case APP_LINK:
                    gaLabel = l.getId();
                    break;
                case DEEP_LINK_STATIC_INTENT:
                case DEEP_LINK_DELAYED_INTENT:
                    gaLabel = l.parentId;
                    if (l.getId().contains("quicksearch"))
                        gaLabel += "_quicksearch";
                    gaLabel += "_deeplink";

                    break;
            }

            if (gaLabel != null) {
                gaLabel += "_searchopen";
                Analytics.sendEvent(GlobalState.launchSource, "click", gaLabel, getLayoutPosition());
            } else {
                DebugLog.sendRemoteEcho("ERROR: no GA label for searched link=%s", l.getId());
            }
        }
    };

    /**
     * One listener per holder; bind overwrites its package name each time the holder is reused.
     */
    private QuickSearchLongClickListener quickSearchListener = new QuickSearchLongClickListener();

    private class QuickSearchLongClickListener implements View.OnLongClickListener {
        private String packageName;

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public boolean onLongClick(View view) {
            // Resets three GlobalState launch flags before the quick-search activity starts.
            GlobalState.leavingSesame = false;
            GlobalState.lastLaunchedId = null;
            GlobalState.nothingLaunched = false;

            final Intent quickSearchIntent = new Intent(view.getContext(), QuickSearchActivity.class);
            // The new-task flag allows starting the activity from a context that is not an
            // Activity.
            quickSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            quickSearchIntent.putExtra("ninja.sesame.app.extra.DATA", packageName);
            Sesame.getContext().startActivity(quickSearchIntent);
            Sesame.getContext().startService(OverlayService.resetIntent());

            String gaLabel = packageName + "_quicksearch_openfromicon";
            Analytics.sendEvent(GlobalState.launchSource, "sesame_ui", gaLabel);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
