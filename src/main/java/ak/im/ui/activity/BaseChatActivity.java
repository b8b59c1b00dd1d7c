package ak.im.ui.activity;

/**
 * Base of the one-to-one and group chat screens.
 */
public abstract class BaseChatActivity extends ActivitySupport {
}
