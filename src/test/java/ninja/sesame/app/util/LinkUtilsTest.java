package ninja.sesame.app.util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Comparator;

import ninja.sesame.app.Fresh;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.models.SearchedLink;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LinkUtilsTest {

    @Before
    public void setUp() throws Exception {
        Fresh.start();
    }

    private static <T extends Link> T link(String id, Link.Type type) {
        return Sesame.linkStore.getOrMake(id, type);
    }

    private static <T> void before(Comparator<T> order, T first, T second) {
        assertTrue(order.compare(first, second) < 0 && order.compare(second, first) > 0);
    }

    @Test
    public void matchLinksScoresWordStartsAndTheLongestRun() {
        Link app = link("com.example", Link.Type.APP_LINK);
        SearchedLink ann = new SearchedLink(app, "Ann Lee");
        SearchedLink maps = new SearchedLink(app, "Maps: All");
        SearchedLink bell = new SearchedLink(app, "Bell");
        SearchedLink a = new SearchedLink(app, "A");
        assertEquals(Arrays.asList(ann, maps), LinkUtils.matchLinks("al".toCharArray(), Arrays.asList(ann, maps, bell, a), null));
        assertEquals(16 + 15, ann.score, 0); // two word starts apart
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 1, 0, 0 }, ann.isMatched);
        assertEquals(2 * (15 + 7), maps.score, 0); // the second word's start and the letter after it, doubled as a run

        assertTrue(LinkUtils.matchLinks(new char[0], Arrays.asList(ann), null).isEmpty());
        for (String query : new String[] { "A", "a n", "a1" }) {
            try {
                LinkUtils.matchLinks(query.toCharArray(), Arrays.asList(ann), null);
                throw new AssertionError(query);
            } catch (IllegalArgumentException expected) {
                // lower-case letters only
            }
        }
    }

    @Test
    public void scoredLinksOrderUrgentScoreLastUseOpenCountCanonical() {
        Link.App urgent = link("urgent", Link.Type.APP_LINK);
        urgent.isUrgent = true;
        Link.App recent = link("recent", Link.Type.APP_LINK);
        recent.lastUsed = 2;
        Link.App older = link("older", Link.Type.APP_LINK);
        older.lastUsed = 1;
        older.openTimes.add(1);
        Link.App oldest = link("oldest", Link.Type.APP_LINK);
        oldest.lastUsed = 1;
        Link canonical = link(LinkUtils.canonicalDeepLink("com.example"), Link.Type.DEEP_LINK_STATIC_INTENT);
        Link other = link("deeplink://com.example/other", Link.Type.DEEP_LINK_STATIC_INTENT);

        Comparator<ScoredLink> order = LinkUtils.scoredLinkComparator;
        before(order, new ScoredLink(urgent, 0), new ScoredLink(recent, 9));
        before(order, new ScoredLink(older, 9), new ScoredLink(recent, 0));
        before(order, new ScoredLink(recent, 1), new ScoredLink(older, 1));
        before(order, new ScoredLink(older, 1), new ScoredLink(oldest, 1));
        before(order, new ScoredLink(canonical, 1), new ScoredLink(other, 1));

        long now = 100 * 900000L; // recency: each opening counts less by its age in quarter hours
        older.openTimes.add(now);
        older.openTimes.add(now - 900000L);
        assertEquals(1 / (0.9f * 99 + 0.1f) + 1 / 0.1f + 1 / 1.0f, LinkUtils.computeRecencyScore(older, now), 0.001);
    }

    @Test
    public void duplicatesAreSoughtWithinOneTypeAndAnAppWithoutLauncherGetsNoCanonicalLink() {
        Link.App app = link("com.example", Link.Type.APP_LINK);
        Link.Contact ann = link("content://contacts/ann", Link.Type.CONTACT_LINK);
        Link.ContactPhoneCallDeepLink home = link("tel:1", Link.Type.DEEP_LINK_CONTACT_PHONE_CALL);
        Link.ContactPhoneCallDeepLink mobile = link("tel:2", Link.Type.DEEP_LINK_CONTACT_PHONE_CALL);
        home.normalizedNumber = mobile.normalizedNumber = "+15550100";
        mobile.numberType = "mobile";
        assertEquals(Arrays.asList(app, ann, mobile), LinkUtils.removeDuplicates(Arrays.<Link>asList(app, ann, home, mobile)));

        assertNull(LinkUtils.createStaticDeepLink(link("com.example.service", Link.Type.APP_LINK), null));
        assertNull(Sesame.linkStore.get(LinkUtils.canonicalDeepLink("com.example.service")));
    }

    @Test
    public void searchedLinksOrderScoreThenContactsBySearchOpensAndOtherLinksFirst() {
        Link.Contact often = link("content://contacts/often", Link.Type.CONTACT_LINK);
        often.timesContacted = 3;
        Link.Contact rarely = link("content://contacts/rarely", Link.Type.CONTACT_LINK);
        Link.App searched = link("searched", Link.Type.APP_LINK);
        searched.openedFromSearchCount = 1;
        Link.App plain = link("plain", Link.Type.APP_LINK);

        Comparator<SearchedLink> order = LinkUtils.searchedLinkComparator;
        SearchedLink best = new SearchedLink(rarely, "x");
        best.score = 9;
        before(order, best, new SearchedLink(searched, "x"));
        before(order, new SearchedLink(often, "x"), new SearchedLink(rarely, "x"));
        before(order, new SearchedLink(searched, "x"), new SearchedLink(plain, "x"));
        before(order, new SearchedLink(plain, "x"), new SearchedLink(rarely, "x"));
    }
}
