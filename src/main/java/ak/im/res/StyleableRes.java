package ak.im.res;

import ak.im.R;

/**
 * Attribute sets of R for the project's own views: each array and the indexes read from it.
 */
public final class StyleableRes {
    public static final int[] AutoNewLineLayout = R.styleable.AutoNewLineLayout;
    public static final int AutoNewLineLayout_horizontalSpace = R.styleable.AutoNewLineLayout_horizontalSpace;
    public static final int AutoNewLineLayout_vertivalSpace = R.styleable.AutoNewLineLayout_vertivalSpace;
    public static final int[] CustomTextView = R.styleable.CustomTextView;
    public static final int CustomTextView_customHint = R.styleable.CustomTextView_customHint;
    public static final int CustomTextView_text = R.styleable.CustomTextView_text;
    public static final int[] Emojicon = R.styleable.Emojicon;
    public static final int Emojicon_emojiconAlignment = R.styleable.Emojicon_emojiconAlignment;
    public static final int Emojicon_emojiconSize = R.styleable.Emojicon_emojiconSize;
    public static final int Emojicon_emojiconUseSystemDefault = R.styleable.Emojicon_emojiconUseSystemDefault;
    public static final int Emojicon_hint = R.styleable.Emojicon_hint;
    public static final int[] FloatingActionButton = R.styleable.FloatingActionButton;
    public static final int FloatingActionButton_drawable = R.styleable.FloatingActionButton_drawable;
    public static final int[] SideBar = R.styleable.SideBar;
    public static final int SideBar_choose_color = R.styleable.SideBar_choose_color;
    public static final int SideBar_normal_color = R.styleable.SideBar_normal_color;
    public static final int SideBar_text_size = R.styleable.SideBar_text_size;
}
