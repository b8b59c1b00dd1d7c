package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Lets others find the user jid by phone number (phoneSearch) or by id, value "on" or "off". With
 * query true it only reads the setting (a get) instead of changing it.
 */
public class SearchSettingStanza extends AKPrivateSetIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "search-setting";

    static {
        register(NAMESPACE, SearchSettingStanza::new);
    }

    private String jid;
    private String value;
    private boolean phoneSearch;

    public SearchSettingStanza() {
        super(NAMESPACE);
    }

    public SearchSettingStanza(String jid, String value, boolean phoneSearch, boolean query) {
        this();
        setType(query ? Type.get : Type.set);
        this.jid = jid;
        this.value = value;
        this.phoneSearch = phoneSearch;
    }

    @Override
    protected MessageLite requestMessage() {
        return Akeychat.SearchSettingRequest.newBuilder().setJid(jid).setValue(value)
                .setPhoneSearch(phoneSearch).build();
    }
}
