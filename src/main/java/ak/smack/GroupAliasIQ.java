package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Sets the user's alias in group groupName. The answer, parsed into a new instance, says in result
 * whether it was set ("success") and gives the new versions of the group and of the group list.
 */
public class GroupAliasIQ extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "group-alias";

    static {
        register(NAMESPACE, GroupAliasIQ::new);
    }

    private String groupName;
    private String alias;
    public String result;
    private long mGroupVersionCode;
    private long mListVersionCode;

    public GroupAliasIQ() {
        super(NAMESPACE);
    }

    public GroupAliasIQ(String groupName, String alias) {
        this();
        setType(Type.set);
        this.groupName = groupName;
        this.alias = alias;
    }

    @Override
    protected MessageLite requestMessage() {
        return Akeychat.GroupAliasRequest.newBuilder().setMucroomname(groupName).setAlias(alias).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        Akeychat.GroupAliasResponse response = Akeychat.GroupAliasResponse.parseFrom(data);
        result = response.getResult();
        mGroupVersionCode = response.getGroupVersionCode();
        mListVersionCode = response.getListVersionCode();
    }

    public long getmGroupVersionCode() {
        return mGroupVersionCode;
    }

    public long getmListVersionCode() {
        return mListVersionCode;
    }
}
