/*
 * Feeds query-filtered search results to the results RecyclerView, choosing a contact,
 * ride-service or generic link row for each item. On attach it reverses the layout so item 0 sits
 * at the bottom, loads every searchable link and registers an observer on its own change
 * notifications. updateQuery stores the query and notifies with reloadLinks false, so the observer
 * only re-filters; any other notifyDataSetChanged reloads the links from the store first. Filtered
 * results are sorted with LinkUtils.searchedLinkComparator.
 */
package ninja.sesame.app.input;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.SearchedLink;
import ninja.sesame.app.recycler.ride.ContactViewHolder;
import ninja.sesame.app.recycler.ride.RideViewHolder;
import ninja.sesame.app.util.Equality;
import ninja.sesame.app.util.LinkUtils;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private char[] queryChars;
    private int queryLength;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        ((LinearLayoutManager) recyclerView.getLayoutManager()).setReverseLayout(true);

        loadLinks();

        // Each notifyDataSetChanged on this adapter reaches dataObserver synchronously, so
        // filteredLinks is rebuilt before the list lays out again.
        registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        unregisterAdapterDataObserver(dataObserver);

        // Expanded-card state is global and is dropped when the adapter leaves the list.
        GlobalState.expandedCards.clear();
    }

    /**
     * False only during an updateQuery notification; onChanged resets it to true every time, so
     * only that one notification skips the reload.
     */
    private boolean reloadLinks = true;
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (reloadLinks) {
                loadLinks();
            }

            filterLinks();
            reloadLinks = true;
        }
    };

    private ArrayList<SearchedLink> allLinks = new ArrayList<>();
    private ArrayList<SearchedLink> filteredLinks = new ArrayList<>();

    @Override
    public int getItemViewType(int pos) {
        final SearchedLink link = filteredLinks.get(pos);
        final int layoutId;

        if (link.link.getType() == Link.Type.CONTACT_LINK) {
            layoutId = R.layout.li_contact;
        } else {
            // Only links whose id equals the canonical deep link of one of these two packages get
            // the ride layout; any other non-contact link uses the generic container.
            final String canonicalUberId = LinkUtils.canonicalDeepLink("com.ubercab");
            final String canonicalLyftId = LinkUtils.canonicalDeepLink("me.lyft.android");
            if (Equality.equal(link.link.getId(), canonicalUberId)
             || Equality.equal(link.link.getId(), canonicalLyftId)) {
                layoutId = R.layout.li_ride_service_container;
            } else {
                layoutId = R.layout.li_app_links_container;
            }
        }

        return layoutId;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int layoutId) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        final RecyclerView.ViewHolder holder;

        switch (layoutId) {
            case R.layout.li_contact:
                holder = new ContactViewHolder(view);
                break;

            case R.layout.li_ride_service_container:
                holder = new RideViewHolder(view);
                break;

            // Anything that isn't a contact or ride layout gets a LinkViewHolder, matching the
            // final else branch of onBindViewHolder.
            default:
                holder = new LinkViewHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        final SearchedLink link = filteredLinks.get(pos);
        // The highlighted alias is computed once per bind and passed to whichever holder type is
        // in use.
        final CharSequence alias = LinkUtils.highlightAlias(link);

        if (holder instanceof ContactViewHolder) {
            final ContactViewHolder contactHolder = (ContactViewHolder) holder;
            contactHolder.bind(link, alias);
        } else if (holder instanceof RideViewHolder) {
            final RideViewHolder rideHolder = (RideViewHolder) holder;
            rideHolder.bind(link, true, true);
            rideHolder.setLabel(alias);
        } else {
            final LinkViewHolder linksHolder = (LinkViewHolder) holder;
            linksHolder.bind(link, alias);
        }
    }

    @Override
    public int getItemCount() {
        return filteredLinks.size();
    }

    public void updateQuery(char[] newQueryChars, int newQueryLength) {
        // Keeps a reference to the caller's buffer rather than a copy; only the first
        // newQueryLength chars are used when filtering.
        queryChars = newQueryChars;
        queryLength = newQueryLength;
        reloadLinks = false;
        notifyDataSetChanged();
    }

    private void loadLinks() {
        allLinks.clear();

        for (final Link l : Sesame.linkStore.gatherAllLinks()) {
            // never search sesame itself
            if (Equality.equal(l.getId(), "ninja.sesame.app"))
                continue;

            // App links are skipped; every other link adds its whole array of generated
            // SearchedLinks.
            if (l.getType() == Link.Type.APP_LINK)
                continue;

            final SearchedLink[] generatedLinks = l.generateSearchedLinks();
            java.util.Collections.addAll(allLinks, generatedLinks);
        }
    }

    private void filterLinks() {
        filteredLinks.clear();

        // An empty query leaves the result list empty rather than showing every link.
        if (queryLength > 0) {
            // Copies exactly queryLength chars because the buffer may hold stale characters beyond
            // that point.
            LinkUtils.matchLinks(Arrays.copyOfRange(queryChars, 0, queryLength), allLinks, filteredLinks);
            Collections.sort(filteredLinks, LinkUtils.searchedLinkComparator);
        }
    }
}
