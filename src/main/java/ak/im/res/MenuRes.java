/*
 * Maps four menu resource names to fixed ints, 2131558400 through 2131558403, in alphabetical
 * order.
 */
package ak.im.res;

public final class MenuRes {
    public static final int app_menu = 2131558400;
    public static final int edit_menu = 2131558401;
    public static final int layout_menu = 2131558402;
    public static final int ucrop_menu_activity = 2131558403;
}
