package ninja.sesame.app.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.models.SearchedLink;
import ninja.sesame.app.views.TitleColorSpan;

/**
 * Helper methods for working on {@link Link} instances.
 */
@SuppressWarnings({ "WeakerAccess", "unused" })
public class LinkUtils {

    public static String canonicalDeepLink(String packageName) {
        return "deeplink://" + packageName + "/canonical";
    }

    public static Link.StaticIntentDeepLink createStaticDeepLink(Link.App parent, Intent launchIntent) {
        // A null intent falls back to the package's default launch intent. A package without one
        // yields no deep link, and the parent is left unchanged.
        if (launchIntent == null) {
            launchIntent = Sesame.getContext().getPackageManager().getLaunchIntentForPackage(parent.getId());
            if (launchIntent == null) {
                return null;
            }
        }

        // "canonical" deep links merely execute the default launch intent of the app.
        final String deepLinkId = canonicalDeepLink(parent.getId());
        // getOrMake with the fixed canonical id means repeated calls update the same stored deep
        // link instead of creating new ones.
        final Link.StaticIntentDeepLink deepLink = Sesame.linkStore.getOrMake(deepLinkId, Link.Type.DEEP_LINK_STATIC_INTENT);
        deepLink.parentId = parent.getId();
        deepLink.displayLabel = parent.getDisplayLabel();
        deepLink.iconUri = parent.getIconUri();

        // for purposes of searching and matching, treat the canonical deep link the same as the
        // app link itself.
        deepLink.searchLabels = new String[]{ parent.getDisplayLabel() };

        deepLink.intentUri = launchIntent.toUri(Intent.URI_INTENT_SCHEME);
        parent.childIds.add(deepLinkId);

        return deepLink;
    }

    public static boolean isCanonicalDeepLink(Link link) {
        // The cheap substring test filters out most links before the URI is parsed. Only an exact
        // "/canonical" path counts.
        return (link.getType() == Link.Type.DEEP_LINK_STATIC_INTENT && link.getId().contains("canonical"))
                ? Equality.equal(Uri.parse(link.getId()).getPath(), "/canonical")
                : false;
    }

    // The output has the same length and order as the input, and a null link leaves null at its
    // index.
    public static String[] getIds(List<Link> links) {
        String[] ids = new String[links.size()];
        for (int i = 0; i < ids.length; i++) {
            Link link = links.get(i);
            if (link == null) {
                ids[i] = null;
            } else {
                ids[i] = link.getId();
            }
        }
        return ids;
    }

    // Returns -1 when the id is unknown to the link store, even if a matching option is in the
    // list.
    public static int indexOfLink(List<ScoredLink> options, String lookFor) {
        Link target = Sesame.linkStore.get(lookFor);
        if (target != null) {
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).link.getId().equals(target.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    public static Drawable getIcon(Link link) {
        Drawable icon;
        if (link.getType() == Link.Type.APP_LINK) {
            // cache the icon drawable and periodically refresh it in case
            // it changes.
            final String appId = link.getId();
            final Link.App app = (Link.App) link;
            // The refresh runs once the cached icon is older than five minutes (300000 ms). It is
            // posted to the main thread after a 500 ms delay, and the current cached icon is
            // returned meanwhile.
            if (System.currentTimeMillis() - app.lastIconUpdate > 300000L) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The app is looked up again by id when the refresh runs, so the refresh
                        // lands on whatever instance the store holds then, or is skipped if the
                        // app is gone.
                        Link.App refreshed = Sesame.linkStore.get(appId);
                        if (refreshed != null) {
                            refreshed.iconUri = SystemHelper.getAppIconUri(appId);
                            refreshed.iconDrawable = SystemHelper.getAppIcon(appId);
                            refreshed.lastIconUpdate = System.currentTimeMillis();
                        }
                    }
                }, 500);
            }

            if (app.iconUri == null) {
                app.iconUri = SystemHelper.getAppIconUri(appId);
            }
            if (app.iconDrawable == null) {
                app.iconDrawable = SystemHelper.getAppIcon(appId);
            }

            icon = app.iconDrawable;

        } else if (link.isDeepLink()) {
            // deep links use the icon of their parent app
            icon = getIcon(Sesame.linkStore.get(link.parentId));

        } else {
            // everything else just loads up the iconUri
            icon = SystemHelper.loadDrawableFromUri(link.getIconUri());
        }

        return icon;
    }

    public static String getLinkProperty(Link link, String key) {
        Map<String, String> props = AppCaches.variableMaps.get(link.getId());
        return (props == null) ? null : props.get(key);
    }

    // Keeps one entry per key as defined by hasSameKey, comparing each option against every kept
    // one. When a later duplicate is preferred it replaces the kept one but moves to the end of
    // the list; otherwise the earlier one stays. Links of types without a key are never merged. An
    // empty input gives an empty list.
    public static <T extends Link> List<T> removeDuplicates(List<T> options) {
        List<T> thinner = new ArrayList<T>(options.size());

        // filter down to links that are deeply equal to each other.  If
        // multiple deeply equal options exist, there is one "preferred"
        // option that will be the one retained in the end.  For example,
        // contact phone numbers may include duplicate numbers.
        outer: for (T a : options) {
            if (thinner.isEmpty()) {
                thinner.add(a);

            } else {
                // Check against each option which has already been added to "thinner".
                // If the new option is deeply equal to any other options that are
                // already added, the new option shall be evaluated to replace
                // the already added option.  If not, the new option shall be simply
                // added, because it's not deeply equal to anything we've added before.
                Iterator<T> bIter = thinner.iterator();
                while (bIter.hasNext()) {
                    Link b = bIter.next();
                    if (hasSameKey(a, b)) {
                        if (isPreferredDuplicate(a, b)) {
                            bIter.remove();
                            thinner.add(a);
                        }
                        continue outer;
                    }
                }

                thinner.add(a);
            }
        }

        return thinner;
    }

    // Links of different types are never duplicates. Null fields compare as empty strings, so two
    // links with null keys count as the same. Types not listed always return false.
    private static boolean hasSameKey(Link a, Link b) {
        if (a.getType() != b.getType()) {
            return false;
        }
        boolean result;
        switch (a.getType()) {
            case CONTACT_LINK:
                result = AppUtils.nullToEmpty(((Link.Contact) a).lookupUri)
                        .equals(AppUtils.nullToEmpty(((Link.Contact) b).lookupUri));
                break;
            case APP_LINK:
                result = AppUtils.nullToEmpty(a.getId()).equals(AppUtils.nullToEmpty(b.getId()));
                break;
            case DEEP_LINK_CHROME_URL:
                result = AppUtils.nullToEmpty(((Link.Obsolete.ChromeDeepLink) a).domain)
                        .equals(AppUtils.nullToEmpty(((Link.Obsolete.ChromeDeepLink) b).domain));
                break;
            case DEEP_LINK_CONTACT_PHONE_CALL:
                result = AppUtils.nullToEmpty(((Link.ContactPhoneCallDeepLink) a).normalizedNumber)
                        .equals(AppUtils.nullToEmpty(((Link.ContactPhoneCallDeepLink) b).normalizedNumber));
                break;
            case DEEP_LINK_CONTACT_PHONE_SMS:
                result = AppUtils.nullToEmpty(((Link.ContactPhoneSmsDeepLink) a).normalizedNumber)
                        .equals(AppUtils.nullToEmpty(((Link.ContactPhoneSmsDeepLink) b).normalizedNumber));
                break;
            case DEEP_LINK_CONTACT_EMAIL:
                result = AppUtils.nullToEmpty(((Link.ContactEmailDeepLink) a).address)
                        .equals(AppUtils.nullToEmpty(((Link.ContactEmailDeepLink) b).address));
                break;
            default:
                result = false;
        }

        return result;
    }

    // Returns true only when a should replace the already kept b. Types not listed always keep b,
    // so the first one seen wins.
    private static boolean isPreferredDuplicate(Link a, Link b) {
        boolean aPreferred = false;

        switch (a.getType()) {
            case DEEP_LINK_CONTACT_PHONE_CALL:
                {
                    Link.ContactPhoneCallDeepLink aPhone = (Link.ContactPhoneCallDeepLink)a;
                    Link.ContactPhoneCallDeepLink bPhone = (Link.ContactPhoneCallDeepLink)b;

                    boolean aCategorized = aPhone.numberType != null && !aPhone.numberType.isEmpty();
                    boolean bCategorized = bPhone.numberType != null && !bPhone.numberType.isEmpty();

                    // Having a number type outweighs the display form. The display-form check
                    // below runs only when both numbers have a type or neither does.
                    if (aCategorized && !bCategorized) {
                        // categorized phone numbers are preferred
                        aPreferred = true;

                    } else if (!aCategorized && bCategorized) {
                        // let bPhone remain

                    } else {
                        // at this point, either both are categorized or neither are categorized.
                        // prefer the number whose display form differs from its normalized form.
                        boolean aIsInformal = aPhone.displayNumber != null && aPhone.normalizedNumber != null
                                && !aPhone.displayNumber.equals(aPhone.normalizedNumber);
                        boolean bIsInformal = bPhone.displayNumber != null && bPhone.normalizedNumber != null
                                && !bPhone.displayNumber.equals(aPhone.normalizedNumber);

                        if (aIsInformal && !bIsInformal) {
                            aPreferred = true;
                        }
                    }
                }
                break;

            case DEEP_LINK_CONTACT_PHONE_SMS:
                {
                    Link.ContactPhoneSmsDeepLink aPhone = (Link.ContactPhoneSmsDeepLink)a;
                    Link.ContactPhoneSmsDeepLink bPhone = (Link.ContactPhoneSmsDeepLink)b;

                    boolean aCategorized = aPhone.numberType != null && !aPhone.numberType.isEmpty();
                    boolean bCategorized = bPhone.numberType != null && !bPhone.numberType.isEmpty();

                    if (aCategorized && !bCategorized) {
                        aPreferred = true;

                    } else if (!aCategorized && bCategorized) {
                        // let bPhone remain

                    } else {
                        boolean aIsInformal = aPhone.displayNumber != null && aPhone.normalizedNumber != null
                                && !aPhone.displayNumber.equals(aPhone.normalizedNumber);
                        boolean bIsInformal = bPhone.displayNumber != null && bPhone.normalizedNumber != null
                                && !bPhone.displayNumber.equals(aPhone.normalizedNumber);

                        if (aIsInformal && !bIsInformal) {
                            aPreferred = true;
                        }
                    }
                }
                break;

            case DEEP_LINK_CONTACT_EMAIL:
                {
                    Link.ContactEmailDeepLink aEmail = (Link.ContactEmailDeepLink)a;
                    Link.ContactEmailDeepLink bEmail = (Link.ContactEmailDeepLink)b;

                    boolean aCategorized = aEmail.emailType != null && !aEmail.emailType.isEmpty();
                    boolean bCategorized = bEmail.emailType != null && !bEmail.emailType.isEmpty();

                    // Emails have no further tiebreak, so when both have a type or neither does,
                    // the first one seen is kept.
                    if (aCategorized && !bCategorized) {
                        aPreferred = true;
                    }
                }
                break;
        }

        return aPreferred;
    }

    public static void resetMatches(List<SearchedLink> searchOptions) {
        for (SearchedLink option : searchOptions) {
            Arrays.fill(option.isMatched, (byte)0);
            option.score = 0f;
        }
    }

    /**
     * Uses a regex-based solution to find a local optima within fuzzy searching a SearchedLink
     * for a record whose aliasChars contains searchArray.  If multiple optima exist within
     * that set, we'll get an arbitrary one.  Fuzzy matching looks for a group of characters where
     * searchArray exists in order within aliasChars.
     *
     * If a match is found, the SearchedLink's score is also computed and set.
     *
     * @param searchTerm A lower-case list of characters that must all exist in order within a SearchedLink.aliasChars
     * @param searchedLinks The list of all search-options
     * @return A list of all SearchedLinks whose aliasChars has a fuzzy match with searchArray.
     */
    public static List<SearchedLink> matchLinks(char[] searchTerm, List<SearchedLink> searchedLinks, List<SearchedLink> result) {
        if (result == null) {
            result = new ArrayList<SearchedLink>(searchedLinks.size());
        }
        result.clear();

        // An empty term returns an empty list rather than every link, and leaves the links' marks
        // and scores untouched.
        if (searchTerm.length == 0) {
            return result;
        }

        for (int i = 0; i < searchTerm.length; i++) {
            // This check also keeps regex metacharacters out of the pattern built below, since
            // each search character is inserted into it unescaped.
            if (!Character.isLowerCase(searchTerm[i])) {
                // we expect the search letters to be pre-pruned so that only lower case characters exist.  We should
                // defensively be reliable on that contract in case future code changes aren't aware of it.
                throw new IllegalArgumentException("searchTerm must contain only lower case characters");
            }
        }

        // converts a search token into a regex-compatible search token, which
        // will allow gaps between letters.  For example, converts "bob" into ".*b.*o.*b.*".
        StringBuilder rebuiltSearchTerm = new StringBuilder(".*");
        for (int i = 0; i < searchTerm.length; i++) {
            rebuiltSearchTerm.append(searchTerm[i]).append(".*");
        }

        // find the alias which most closely matches the search term
        Pattern p = Pattern.compile(rebuiltSearchTerm.toString(), Pattern.CASE_INSENSITIVE);

        int[] bestMatchPositions = new int[searchTerm.length+2];
        int[] bestMatchWordStartPositions = new int[searchTerm.length+2];

        for (int which = 0; which < searchedLinks.size(); which++) {
            SearchedLink searchedLink = searchedLinks.get(which);

            // Marks and score are cleared for every link, not only for matches, so stale
            // highlights from a previous query never survive.
            Arrays.fill(searchedLink.isMatched, (byte)0);
            searchedLink.score = 0f;

            // A search term longer than the alias can never match in order, so the regex is
            // skipped.
            if (searchTerm.length > searchedLink.aliasChars.length) {
                continue;
            }

            Matcher m = p.matcher(String.valueOf(searchedLink.alias));
            if (m.matches()) {
                // the regex confirms that all search characters occur in order; now pick the
                // matched positions, preferring characters that start a word.

                Arrays.fill(bestMatchWordStartPositions, 0);
                Arrays.fill(bestMatchPositions, -1);
                bestMatchPositions[bestMatchPositions.length-1] = (searchedLink.aliasChars.length - 1);
                int iter = 1;

                // scrupulously check against spinning out of control.
                int debugLoops = 0;

                // a backtracking loop that fills bestMatchPositions[]
                // with the best match of searchArray[] within record.aliasChars.
                // best match is defined as a match where the first character in a group
                // of matched characters is the first letter of a word.  If no word-start match
                // set exists, any match set will do.
                boolean wordStartMatchesOnly = true;
                // Slot 0 of bestMatchPositions is a -1 sentinel, so the first search starts at
                // position 0, and the last slot holds the final alias index. Slots 1 to length-2
                // hold the alias position matched by searchTerm[slot-1], so the loop ends once
                // every search character has a position.
                while (iter < bestMatchPositions.length - 1) {
                    // The cap bounds the backtracking at 1000 passes. On this break the positions
                    // marked so far are still scored, and the link is still added to the result.
                    if (++debugLoops > 1000) {
                        DebugLog.sendRemoteEcho("ERROR: infinite loop averted: query='%s', option='%s'", String.valueOf(searchTerm, 0, searchTerm.length), String.valueOf(searchedLink.alias));
                        break;
                    }

                    // Searching only past the previous slot's position keeps the matched positions
                    // strictly increasing, so the characters match in order and no character is
                    // used twice.
                    int backSearchFromPos = bestMatchPositions[iter-1] + 1;
                    boolean gotValidPos = false;
                    for (int i = backSearchFromPos; i < searchedLink.aliasChars.length; i++) {
                        char c = searchedLink.aliasChars[i];

                        boolean isWordStartChar = isWordStart(searchedLink.aliasChars, i);
                        if (wordStartMatchesOnly && !isWordStartChar) {
                            continue;
                        }

                        if (c == searchTerm[iter-1]) {
                            bestMatchPositions[iter] = i;
                            bestMatchWordStartPositions[iter] = (isWordStartChar ? 1 : 0);
                            searchedLink.isMatched[i] = 1;
                            gotValidPos = true;
                            break;
                        }
                    }

                    if (!gotValidPos) {
                        // First failure at this slot: retry the same slot from the same start,
                        // this time accepting characters that do not start a word.
                        if (wordStartMatchesOnly) {
                            // we got stuck while looking for good matches.  Abort search and
                            // allow bad matches to be fair game.
                            wordStartMatchesOnly = false;
                        } else {
                            // Failure with any character allowed: unwind the later slots back to
                            // the nearest earlier slot whose match started a word, clearing their
                            // marks. That slot is cleared too and retried with any character
                            // allowed.
                            iter = iter - 1;
                            while (true) {
                                if (bestMatchWordStartPositions[iter] == 1) break;
                                searchedLink.isMatched[bestMatchPositions[iter]] = 0;
                                bestMatchPositions[iter] = -1;
                                bestMatchWordStartPositions[iter] = 0;
                                iter = iter - 1;
                            }
                            searchedLink.isMatched[bestMatchPositions[iter]] = 0;
                            bestMatchPositions[iter] = -1;
                            bestMatchWordStartPositions[iter] = 0;
                            wordStartMatchesOnly = false;
                        }
                        continue;
                    }

                    // After a successful match the next slot again tries word starts first, so
                    // each slot prefers word starts independently.
                    wordStartMatchesOnly = true;
                    iter = iter + 1;
                }

                // during scoring, we award points for the following categories:
                //  - a matched character, weighted higher the earlier its word appears
                //  - a matched character that starts a new word
                //  - the longest run of consecutive matched characters counts double
                int longestRunLen = 1;
                int longestRunStart = -1;
                int currentRunLen = 0;

                int wordIter = -1;
                float[] scores = new float[searchedLink.isMatched.length];
                for (int i = 0; i < searchedLink.isMatched.length; i++) {
                    boolean isWordStart = isWordStart(searchedLink.aliasChars, i);
                    if (isWordStart) {
                        wordIter++;
                    }

                    if (searchedLink.isMatched[i] == 1 && isWordStart) {
                        // A word-start match is worth 16 minus the word index, with a floor of 8.
                        // Example: the first letter of the third word (wordIter 2) scores 14, and
                        // any word from the ninth on scores 8.
                        scores[i] = Math.max((16 - wordIter), 8);
                        // Runs start only at word-start matches. A later match extends the run
                        // only if the previous character matched and a run is active. A match
                        // after a gap sets the length to 0, so it cannot start a run.
                        currentRunLen = 1;

                    } else if (searchedLink.isMatched[i] == 1) {
                        // A match inside a word is worth 8 minus the word index, with a floor of
                        // 1. Example: a letter inside the second word (wordIter 1) scores 7.
                        scores[i] = Math.max((8 - wordIter), 1);

                        if (searchedLink.isMatched[i-1] == 1 && currentRunLen >= 1) {
                            currentRunLen++;
                        } else {
                            currentRunLen = 0;
                        }
                    }

                    if (currentRunLen > longestRunLen) {
                        longestRunStart = i - (currentRunLen - 1);
                        longestRunLen = currentRunLen;
                    }
                }

                if (longestRunLen > 1) {
                    for (int i = 0; i < longestRunLen; i++) {
                        scores[longestRunStart + i] *= 2f;
                    }
                }

                searchedLink.score = 0;
                for (int i = 0; i < scores.length; i++) {
                    searchedLink.score += scores[i];
                }

                result.add(searchedLink);
            }
        }

        return result;
    }

    private static boolean isWordStart(char[] input, int pos) {
        return Character.isLetter(input[pos]) && (pos == 0 || !Character.isLetter(input[pos-1]));
    }

    public static CharSequence highlightAlias(SearchedLink searchedLink) {
        SpannableString highlighted = new SpannableString(searchedLink.alias);

        // isMatched is indexed like the alias characters, so each marked index gets its own
        // one-character span.
        for (int i = 0; i < searchedLink.isMatched.length; i++) {
            if (searchedLink.isMatched[i] == 1) {
                highlighted.setSpan(new TitleColorSpan(AppCaches.typefaceRegular), i, i+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        return highlighted;
    }
    
    // Order: urgent apps first, then higher score, more recent use, more opens, and a canonical
    // deep link ahead of its siblings. Anything still tied compares as 0.
    public static final Comparator<ScoredLink> scoredLinkComparator = new Comparator<ScoredLink>() {
        private final int less = -1;
        private final int greater = 1;

        @Override
        public int compare(ScoredLink a, ScoredLink b) {
            // urgent links will be sorted before all others 
            boolean aIsUrgent = a.link.getType() == Link.Type.APP_LINK && ((Link.App)a.link).isUrgent;
            boolean bIsUrgent = b.link.getType() == Link.Type.APP_LINK && ((Link.App)b.link).isUrgent;
            if (aIsUrgent && !bIsUrgent) {
                return less;
            }
            if (bIsUrgent && !aIsUrgent) {
                return greater;
            }

            if (a.score > b.score) {
                return less;
            }

            if (a.score < b.score) {
                return greater;
            }

            if (a.link.lastUsed > b.link.lastUsed) {
                return less;
            }

            if (a.link.lastUsed < b.link.lastUsed) {
                return greater;
            }

            if (a.link.openTimes.size > b.link.openTimes.size) {
                return less;
            }

            if (a.link.openTimes.size < b.link.openTimes.size) {
                return greater;
            }

            if (a.link.isDeepLink() && b.link.isDeepLink()) {
                boolean aCanBeCanonical = LinkUtils.isCanonicalDeepLink(a.link);
                boolean bCanBeCanonical = LinkUtils.isCanonicalDeepLink(b.link);

                if (aCanBeCanonical && !bCanBeCanonical) {
                    // prefer the canonical link, if it exists
                    return less;

                } else if (!aCanBeCanonical && bCanBeCanonical) {
                    return greater;
                }
            }

            return 0;
        }
    };

    // Order: higher score, then for two contacts the one contacted more often, then more opens
    // from search, more opens overall, more recent use, and non-contacts before contacts. Finally
    // a canonical deep link goes ahead of another deep link.
    public static Comparator<SearchedLink> searchedLinkComparator = new Comparator<SearchedLink>() {
        private final int less = -1;
        private final int greater = 1;

        @Override
        public int compare(SearchedLink aSearch, SearchedLink bSearch) {
            if (aSearch.score > bSearch.score) {
                // a scores better than b
                return less;

            } else if (aSearch.score < bSearch.score) {
                // b scores better than a
                return greater;
            }

            Link a = aSearch.link;
            Link b = bSearch.link;

            final boolean aIsContact = a.getType() == Link.Type.CONTACT_LINK;
            final boolean bIsContact = b.getType() == Link.Type.CONTACT_LINK;

            // if both scored identically and they are both contacts,
            // prefer the contact who was contacted more often.
            if (aIsContact && bIsContact) {
                Link.Contact aContact = (Link.Contact)a;
                Link.Contact bContact = (Link.Contact)b;

                if (aContact.timesContacted > bContact.timesContacted) {
                    return less;
                }

                if (aContact.timesContacted < bContact.timesContacted) {
                    return greater;
                }
            }

            //noinspection Duplicates
            if (a.openedFromSearchCount > b.openedFromSearchCount) {
                return less;
            }

            if (a.openedFromSearchCount < b.openedFromSearchCount) {
                return greater;
            }

            if (a.openTimes.size > b.openTimes.size) {
                return less;
            }

            if (a.openTimes.size < b.openTimes.size) {
                return greater;
            }

            if (aSearch.link.lastUsed > bSearch.link.lastUsed) {
                return less;
            }

            if (aSearch.link.lastUsed < bSearch.link.lastUsed) {
                return greater;
            }

            if (!aIsContact && bIsContact) {
                // non-contacts are sorted before contacts
                return less;

            } else  if (aIsContact && !bIsContact) {
                return greater;

            } else if (a.isDeepLink() && b.isDeepLink()) {
                boolean aCanBeCanonical = LinkUtils.isCanonicalDeepLink(a);
                boolean bCanBeCanonical = LinkUtils.isCanonicalDeepLink(b);

                if (aCanBeCanonical && !bCanBeCanonical) {
                    // prefer the canonical link, if it exists
                    return less;

                } else if (!aCanBeCanonical && bCanBeCanonical) {
                    return greater;
                }
            }

            return 0;
        }
    };

    public static float computeRecencyScore(Link link, long currentTime) {
        long[] loadTimes = link.openTimes.items;
        float sum = 0f;
        // Only the first openTimes.size entries of items are read, not the whole array.
        for (int i = 0; i < link.openTimes.size; i++) {
            // age in quarter hours
            int ageQuarterHours = (int)((currentTime - loadTimes[i]) / 900000L);
            sum += 1f / (0.9f * ageQuarterHours + 0.1f);
        }
        return sum;
    }
}
