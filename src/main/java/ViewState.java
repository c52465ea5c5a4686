/*
 * Holds a list view's title, item Vector and index fields; the constructor starts with an empty
 * title and list, selection, anchor and focus at -1, and flags at 0.
 */
import java.util.Vector;

/** 记录当前的列表状态，标题，列表 */
public final class ViewState {
    public String title;

    public Vector items;

    public int    selectedIndex;

    public int    scrollOffset;

    public int    anchorIndex;

    /** 焦点对象（光标停留位置） */
    public int    focusIndex;

    public int    flags;

    ViewState() {
        items = new Vector();
        title = "";
        selectedIndex = -1;

        flags = 0;
        anchorIndex = -1;
        focusIndex = -1;

    }

}
