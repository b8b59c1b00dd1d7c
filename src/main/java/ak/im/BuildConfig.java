package ak.im;

/** Build settings of this app. */
public final class BuildConfig {
    public static final String FLAVOR = "standard";
    /** The intro pages shown before the first login. */
    public static final int[] GUIDE_RES_ID = {R.drawable.guide_page_1, R.drawable.guide_page_2};
}
