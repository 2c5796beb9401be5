package ninja.sesame.app.models;

/**
 * A link with a score for ordering.
 */
public class ScoredLink {
    public Link link;
    public float score;

    public ScoredLink(Link link, float score) {
        this.link = link;
        this.score = score;
    }
}
