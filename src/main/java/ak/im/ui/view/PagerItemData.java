package ak.im.ui.view;

/**
 * One guide page: its picture and the two lines of text over it.
 */
public class PagerItemData {
    private final int sourceId;
    private final String topString;
    private final String bottomString;

    public PagerItemData(int sourceId, String topString, String bottomString) {
        this.sourceId = sourceId;
        this.topString = topString;
        this.bottomString = bottomString;
    }

    public int getSourceId() {
        return sourceId;
    }

    public String getTopString() {
        return topString;
    }

    public String getBottomString() {
        return bottomString;
    }
}
