package ninja.sesame.app.models;

/**
 * Card definition held in public fields. displayOnce is true unless set, and upgradeOnly and
 * installOnly start false.
 */
public class InfoCardTemplate {
    public String id;
    public String contentLayout;
    public ContentElement[] content;
    public DisplayConditions displayConditions;
    public String onClickIntent;

    public boolean displayOnce = true;
    public boolean upgradeOnly = false;
    public boolean installOnly = false;

    /**
     * Conditions controlling when the card may be shown; -1 or null means unset.
     */
    public static class DisplayConditions {
        public String[] notIfShowing;    // card id(s) to *not* show if any of these cards are showing
        public int afterLinkCount   = -1;
        /**
         * afterInstall is a long while the other counters are int; -1 still means unset.
         */
        public long afterInstall     = -1;
        public int afterTimeOfDay   = -1;
        public String afterFirstDeepLink = null;
        public String[] afterFirstUse    = null;
    }

    /**
     * An individual element unit of an InfoCard's content.
     */
    public static class ContentElement {
        public String id, type, src;
    }
}
