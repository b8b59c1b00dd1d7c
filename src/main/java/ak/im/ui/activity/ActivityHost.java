package ak.im.ui.activity;

/**
 * An activity that hands its dialogs and window work to an IBaseActivity. A Java interface, so
 * that Kotlin callers may read it as getIBaseActivity() or as the property iBaseActivity.
 */
public interface ActivityHost {
    IBaseActivity getIBaseActivity();
}
