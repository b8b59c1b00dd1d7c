/*
 * Stand-in for MagicIndicator's IPagerTitleView (net.lucode.hackware.magicindicator, not served
 * on Maven Central): the calls a tab title gets from its navigator as pages are selected or
 * scrolled. Written from the callers in this project.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    /** leavePercent runs from 0 to 1 as the page at index is scrolled away. */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    /** enterPercent runs from 0 to 1 as the page at index is scrolled in. */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
