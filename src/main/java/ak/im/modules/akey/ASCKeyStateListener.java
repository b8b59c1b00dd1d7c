package ak.im.modules.akey;

/**
 * Told the state of the safety card (ASCKey) of the account: whether a card is bound to it, and
 * whether a card is in the phone now (online) and is the bound one.
 */
public interface ASCKeyStateListener {
    /** No card bound; a card is in the phone. */
    void unBindingOnline();

    /** No card bound and none in the phone. */
    void unBindingOffline();

    /** A card is bound but none is in the phone. */
    void bindingOffline();

    /** A card is bound; the card in the phone is another one. */
    void bindingOnLineDiff();

    /** The bound card is in the phone. */
    void bindingOnline();
}
