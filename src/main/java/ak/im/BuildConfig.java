package ak.im;

/** Build settings of this app. */
public final class BuildConfig {
    public static final String FLAVOR = "standard";
    /** The intro pages shown before the first login (drawables); this build has none. */
    public static final int[] GUIDE_RES_ID = {};
}
