/*
 * Lets the user pick contacts that have a mobile number, optionally narrowing the list by typed
 * search text, and then passes the chosen contact ids to the host activity's message step. onStart
 * rebuilds allLinks from the link store, and filterContacts either copies or matches it into
 * filteredLinks, which the adapter reads directly. The mode field decides whether filtering shows
 * everything or matches the search text. setMode animates the header between the label and the
 * search box before applying that mode. selectedIds is shared by the row checkboxes, the count
 * label and the next button, and it survives filtering because each row reads its checked state
 * from it on every bind.
 */
package ninja.sesame.app.referrals;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.util.Equality;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.TypefaceUtils;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.SearchedLink;

public class ContactsFragment extends Fragment {
	private ViewGroup selectContainer;
	private ViewGroup searchContainer;
	private View searchButton;
	private View clearButton;
	private View nextButton;
	private EditText searchEditText;
	private TextView selectedCountText;
	private RecyclerView contactsRecycler;

	/**
	 * Every eligible contact in sorted order; it is rebuilt in onStart and never shown directly.
	 */
	private List<SearchedLink> allLinks = new ArrayList<>(64);
	/**
	 * Holds what the list actually displays; the adapter indexes into it, so every change must be
	 * followed by notifyDataSetChanged.
	 */
	private List<SearchedLink> filteredLinks = new ArrayList<>(64);
	/**
	 * Ids of the checked contacts, kept apart from the row views so a selection outlives
	 * scrolling, view recycling and filtering.
	 */
	private Set<String> selectedIds = new TreeSet<>();
	private Mode mode;
	/**
	 * Height of the top container in pixels, or -1 until the first layout pass measures it; both
	 * header animations slide by this distance.
	 */
	private int topContainerHeight = -1;
	private InputMethodManager inputMethodManager;
	private ContactsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_share_contacts, container, false);
		selectContainer = (ViewGroup) rootView.findViewById(R.id.share_vgSelect);
		searchContainer = (ViewGroup) rootView.findViewById(R.id.share_vgSearch);
		searchButton = rootView.findViewById(R.id.share_imgSearch);
		clearButton = rootView.findViewById(R.id.share_imgClear);
		nextButton = rootView.findViewById(R.id.share_imgNext);
		searchEditText = (EditText) rootView.findViewById(R.id.share_txtSearchTerm);
		selectedCountText = (TextView) rootView.findViewById(R.id.share_txtSelectedCount);
		contactsRecycler = (RecyclerView) rootView.findViewById(R.id.share_contactsRecycler);
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		searchButton.setOnClickListener(new SelectClickListener(Mode.SHOW_SEARCH_CONTROL));
		clearButton.setOnClickListener(new SelectClickListener(Mode.SHOW_SELECT_LABEL));

		// Sets the mode without animation so that filterContacts below has a mode to switch on.
		applyMode(Mode.SHOW_SELECT_LABEL);

		adapter = new ContactsAdapter();
		contactsRecycler.setAdapter(adapter);
		contactsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

		TypefaceUtils.applyTypeface(rootView, AppCaches.typefaceItalic);
		updateSelectedCount();
		// The adapter exists by now, so the list refreshes; allLinks itself is filled in onStart.
		filterContacts("");

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// The search key with non-empty text filters and hides the keyboard, consuming the
				// action; empty text returns false so the default handling runs.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					String filter = searchEditText.getText().toString();
					if(!filter.isEmpty()) {
						filterContacts(filter);
						inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
						return true;
					}
				}

				return false;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Refilters on every edit, including the programmatic setText("") calls in onStop
				// and in the mode buttons.
				String filter = editable.toString();
				filterContacts(filter);
			}
		});

		// Hands the current selection set to the activity, which switches to the message step.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ShareSesameActivity) getActivity()).showFragment("message_fragment", selectedIds);
			}
		});

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Figure out dimensions of this fragment for our animations
				if(topContainerHeight == -1) {
					ViewGroup vgTopContainer = (ViewGroup) rootView.findViewById(R.id.share_vgTopContainer);
					topContainerHeight = vgTopContainer.getMeasuredHeight();
				}
				// The listener removes itself after its first call, so the height is measured once
				// per view.
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		List<Link.ContactPhoneSmsDeepLink> links = Sesame.linkStore.gatherAllLinks(Link.Type.DEEP_LINK_CONTACT_PHONE_SMS);
		Map<String, SearchedLink> searchedLinksByContactId = new HashMap<>(links.size());

		// Only phone/SMS links whose number type is mobile count; results are keyed by contact id,
		// so a contact with several mobile numbers appears once, as the first SearchedLink
		// generated from that contact.
		for(Link.ContactPhoneSmsDeepLink link : links) {
			// Locale.US keeps the comparison with "mobile" independent of the device locale, for
			// example the Turkish dotted i.
			String type = link.numberType.toLowerCase(Locale.US);

			if(Equality.equal(type, "mobile")) {
				Link.Contact contact = (Link.Contact) Sesame.linkStore.get(link.parentId);
				SearchedLink[] searchedLinks = contact.generateSearchedLinks();
				searchedLinksByContactId.put(contact.getId(), searchedLinks[0]);
			}
		}

		allLinks.clear();
		allLinks.addAll(searchedLinksByContactId.values());
		// Sorted once here; in select mode filteredLinks copies this order.
		Collections.sort(allLinks, LinkUtils.searchedLinkComparator);
		// Reapplies any search text still in the box and refreshes the count, because
		// setSelectedIds may have replaced the selection while the fragment was stopped.
		filterContacts(searchEditText.getText().toString());
		updateSelectedCount();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Clearing the text fires afterTextChanged, so the list is refiltered for the empty term.
		searchEditText.setText("");
	}

	/**
	 * Replaces the selection with the given ids; the count label is refreshed in onStart, not
	 * here.
	 */
	public void setSelectedIds(Set<String> selectedIds) {
		this.selectedIds.clear();
		this.selectedIds.addAll(selectedIds);
	}

	/**
	 * When the mode is unchanged, it is reapplied and the list refiltered without animation.
	 * Otherwise the field is updated at once, so any filtering during the animation already uses
	 * the new mode, while the visibility and keyboard changes wait until the incoming animation
	 * ends.
	 */
	private void setMode(Mode mode) {
		final Mode oldMode = this.mode;
		this.mode = mode;

		if(mode == oldMode) {
			// Already in this mode, so just apply it
			applyMode(this.mode);
			filterContacts(searchEditText.getText().toString());
		} else {
			final Mode targetMode = this.mode;
			AnimatorListenerAdapter animListener = new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {
					applyMode(targetMode);
					filterContacts(searchEditText.getText().toString());
				}
			};

			// The old header slides up by topContainerHeight and fades out over 100 ms. The new
			// one starts that far above, invisible, and after a 100 ms delay slides down into
			// place over 200 ms, so the two never move at the same time.
			switch(this.mode) {
				case SHOW_SELECT_LABEL:
				{
					// Animate the search control out, and the select control in
					searchContainer.animate()
						.setDuration(100)
						.setInterpolator(new LinearInterpolator())
						.translationYBy(-topContainerHeight)
						.alpha(0f)
						.setListener(null);           // don't need to be notified about the search control leaving

					selectContainer.setTranslationY(-topContainerHeight);
					selectContainer.setAlpha(0f);
					// Must be made visible before animating, because applyMode had set it to GONE.
					selectContainer.setVisibility(View.VISIBLE);
					selectContainer.animate()
						.setStartDelay(100)
						.setDuration(200)
						.setInterpolator(new AccelerateInterpolator())
						.translationYBy(topContainerHeight)
						.alpha(1f)
						.setListener(animListener);     // apply the mode once the animation completes

					break;
				}

				case SHOW_SEARCH_CONTROL:
				{
					// Animate the select control out, and the search control in
					selectContainer.animate()
						.setDuration(100)
						.setInterpolator(new LinearInterpolator())
						.translationYBy(-topContainerHeight)
						.alpha(0f)
						.setListener(null);           // don't need to be notified about the select control leaving

					searchContainer.setTranslationY(-topContainerHeight);
					searchContainer.setAlpha(0f);
					searchContainer.setVisibility(View.VISIBLE);
					searchContainer.animate()
						.setStartDelay(100)
						.setDuration(200)
						.setInterpolator(new AccelerateInterpolator())
						.translationYBy(topContainerHeight)
						.alpha(1f)
						.setListener(animListener);     // apply the mode once the animation completes

					break;
				}
			}
		}
	}

	/**
	 * Sets visibility without animation and moves the keyboard: it is hidden in label mode, and in
	 * search mode it is shown with focus on the search box.
	 */
	private void applyMode(Mode mode) {
		this.mode = mode;

		switch(this.mode) {
			case SHOW_SELECT_LABEL:
				selectContainer.setVisibility(View.VISIBLE);
				searchContainer.setVisibility(View.GONE);
				inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				break;

			case SHOW_SEARCH_CONTROL:
				selectContainer.setVisibility(View.GONE);
				searchContainer.setVisibility(View.VISIBLE);
				searchEditText.requestFocus();
				inputMethodManager.showSoftInput(searchEditText, 0);
				break;
		}
	}

	private void filterContacts(String filter) {
		switch(mode) {
			// Select mode ignores the filter text and shows every contact.
			case SHOW_SELECT_LABEL:
				LinkUtils.resetMatches(allLinks);
				filteredLinks.clear();
				filteredLinks.addAll(allLinks);
				break;

			case SHOW_SEARCH_CONTROL:
				// Lowercases the term and strips every character that is not a lowercase letter,
				// plus any character outside the Basic Multilingual Plane; for example "Jo-Ann 2"
				// becomes "joann". matchLinks is passed both lists, and the result is then
				// re-sorted.
				LinkUtils.matchLinks(filter.toLowerCase(Locale.US).replaceAll("\\P{javaLowerCase}|[\\x{10000}-\\x{10FFFF}]", "").toCharArray(), allLinks, filteredLinks);
				Collections.sort(filteredLinks, LinkUtils.searchedLinkComparator);
				break;
		}

		// Guards calls made before onCreateView has created the adapter.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void updateSelectedCount() {
		int count = selectedIds.size();
		selectedCountText.setText(getString(R.string.share_contact_count, count));

		// Next is enabled and faded in only when at least one contact is selected; otherwise it is
		// disabled and faded out.
		if(count > 0) {
			nextButton.setEnabled(true);
			nextButton.animate().alpha(1f).setDuration(200);
		} else {
			nextButton.setEnabled(false);
			nextButton.animate().alpha(0f).setDuration(200);
		}
	}

	/**
	 * Switches to a fixed mode and empties the search box, which also triggers a refilter under
	 * the new mode.
	 */
	private class SelectClickListener implements View.OnClickListener {

		private Mode mode;

		public SelectClickListener(Mode mode) {
			this.mode = mode;
		}

		@Override
		public void onClick(View view) {
			setMode(mode);
			searchEditText.setText("");
		}
	}

	private enum Mode {
		SHOW_SELECT_LABEL,
		SHOW_SEARCH_CONTROL
	}

	/**
	 * Uses a single row type; the layout resource id doubles as the view type, which createHolder
	 * inflates directly.
	 */
	private class ContactsAdapter extends RecyclerView.Adapter {
		@Override
		public int getItemViewType(int position) {
			return R.layout.li_share_contact;
		}

		public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			TypefaceUtils.applyTypeface(view, AppCaches.typefaceItalic);
			return new ContactViewHolder(view);
		}

		public void bindHolder(ContactViewHolder holder, int position) {
			SearchedLink searchedLink = filteredLinks.get(position);
			// If this is null, bind falls back to the contact's display label.
			CharSequence highlighted = LinkUtils.highlightAlias(searchedLink);
			holder.bind((Link.Contact) searchedLink.link, highlighted);
		}

		@Override
		public int getItemCount() {
			return filteredLinks.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((ContactViewHolder) holder, position);
		}
	}

	private class ContactViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Contact currently bound to this row; the checkbox listener reads it, so bind reassigns
		 * it before calling setChecked, which may fire that listener.
		 */
		private Link.Contact contact;
		private ImageView icon;
		private TextView label;
		private CheckBox checkBox;

		public ContactViewHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.li_icon);
			label = (TextView) view.findViewById(R.id.li_displayLabel);
			checkBox = (CheckBox) view.findViewById(R.id.share_chkSelected);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
					if(isChecked) {
						selectedIds.add(contact.getId());
					} else {
						selectedIds.remove(contact.getId());
					}

					updateSelectedCount();
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping anywhere on the row toggles the checkbox, which runs the listener
					// above and updates the count.
					checkBox.toggle();
				}
			});
		}

		public void bind(Link.Contact contact, CharSequence labelText) {
			this.contact = contact;

			if(labelText == null) labelText = contact.getDisplayLabel();
			icon.setImageURI(contact.getIconUri());
			label.setText(labelText);
			// The checked state comes from selectedIds, so a recycled row never keeps a previous
			// contact's tick.
			checkBox.setChecked(selectedIds.contains(contact.getId()));
		}
	}
}
