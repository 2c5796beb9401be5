package ninja.sesame.app.models;

import ninja.sesame.app.util.AppUtils;

/**
 * A scored link, with character-by-character match info for use with search matching.
 */
public class SearchedLink extends ScoredLink {
    public String alias;
    public char[] aliasChars;
    public byte[] isMatched;

    public SearchedLink(Link link, String alias) {
        super(link, 0);
        this.alias = AppUtils.nullToEmpty(alias);
        // isMatched keeps one flag per lower-cased alias character, so both arrays always share a
        // length.
        this.aliasChars = this.alias.toLowerCase().toCharArray();
        this.isMatched = new byte[aliasChars.length];
    }
}
