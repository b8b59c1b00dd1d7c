package ak.smack;

import ak.im.module.SecurityPhone;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Binds or unbinds the security phone of user jid. With getCode it asks for an SMS code (to phone
 * when binding, to the bound phone when unbinding), and the answer's request id goes back with the
 * code; without it, smsCode and reqId confirm the change, binding phone or, without a phone,
 * unbinding.
 */
public class SecurityPhoneIQ extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "security-phone";

    static {
        register(NAMESPACE, SecurityPhoneIQ::new);
    }

    private String jid;
    private String phone;
    private String smsCode;
    private String reqId;
    private boolean getCode;
    public Akeychat.SecurityPhoneResponse mResponse;

    public SecurityPhoneIQ() {
        super(NAMESPACE);
    }

    public SecurityPhoneIQ(String jid, String phone, String smsCode, String reqId, boolean getCode) {
        this();
        setType(Type.set);
        this.jid = jid;
        this.phone = phone;
        this.smsCode = smsCode;
        this.reqId = reqId;
        this.getCode = getCode;
    }

    public SecurityPhoneIQ(String jid, String smsCode, String reqId, boolean getCode) {
        this(jid, null, smsCode, reqId, getCode);
    }

    @Override
    protected MessageLite requestMessage() {
        Akeychat.SecurityPhoneRequest.Builder request = Akeychat.SecurityPhoneRequest.newBuilder()
                .setJid(jid).setGetCode(getCode);
        if (phone != null) request.setPhone(phone);
        if (smsCode != null) request.setSmsCode(smsCode);
        if (reqId != null) request.setReqid(reqId);
        return request.build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.SecurityPhoneResponse.parseFrom(data);
    }

    public boolean isSuccess() {
        return getType() == Type.result && mResponse != null && mResponse.getResult().getReturnCode() == 0;
    }

    public long getVersionCode() {
        return mResponse == null ? 0 : mResponse.getVersioncode();
    }

    /**
     * The request id of the SMS code just sent.
     */
    public String getResult_reqId() {
        return mResponse == null ? null : mResponse.getReqid();
    }

    /**
     * The phone the SMS code went to, with the code's request id.
     */
    public SecurityPhone getSecurityPhone() {
        SecurityPhone securityPhone = new SecurityPhone();
        securityPhone.setReqId(getResult_reqId());
        securityPhone.setmPhoneNum(mResponse == null ? null : mResponse.getPhone());
        return securityPhone;
    }
}
