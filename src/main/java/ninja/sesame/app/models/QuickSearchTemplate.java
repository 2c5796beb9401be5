package ninja.sesame.app.models;

/**
 * How an app can be searched directly from the search results.
 */
public class QuickSearchTemplate {
}
