package app.paging;

/**
 * Page direction ENUM.
 *
 */
public enum PageDirection {
    /**
     * Two values only; no third direction or unset state exists here.
     */
    NEXT, PREVIOUS
}
