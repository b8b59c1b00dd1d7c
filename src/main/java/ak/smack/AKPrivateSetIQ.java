package ak.smack;

import com.asim.protobuf.Akeychat;

/**
 * A change of the user's private settings; the answer says whether it was taken and the new version
 * of the private info, which the caller records for the next sync.
 */
public abstract class AKPrivateSetIQ extends AKProtoIQ {
    public Akeychat.PrivateSetResponse mResponse;

    protected AKPrivateSetIQ(String namespace) {
        super(namespace);
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.PrivateSetResponse.parseFrom(data);
    }

    public boolean isSuccess() {
        return getType() == Type.result && mResponse != null && mResponse.getResult().getReturnCode() == 0;
    }

    public long getVersionCode() {
        return mResponse == null ? 0 : mResponse.getVersioncode();
    }
}
