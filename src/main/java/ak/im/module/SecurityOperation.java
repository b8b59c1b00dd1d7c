package ak.im.module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

import ak.smack.AKProtoIQ;

/**
 * The IQ that resets the AKey or password by SMS codes. With an operation (e.g.
 * "bluetooth_shield_security_operation") it asks the server to send codes to the registered phone
 * and to the security phone, and the answer carries the request id; with both codes and that
 * request id it has them verified. The server's answer is parsed into a new SecurityOperation.
 */
public class SecurityOperation extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "security-operation";

    static {
        register(NAMESPACE, SecurityOperation::new);
    }

    private String operation;
    private String seccode;
    private String regcode;
    private String reqId;
    private Akeychat.SecurityOperationResponse mResponse;

    public SecurityOperation() {
        super(NAMESPACE);
    }

    public SecurityOperation(String operation) {
        this();
        setType(Type.set);
        this.operation = operation;
    }

    public SecurityOperation(String seccode, String regcode, String reqId) {
        this();
        setType(Type.set);
        this.seccode = seccode;
        this.regcode = regcode;
        this.reqId = reqId;
    }

    @Override
    protected MessageLite requestMessage() {
        Akeychat.SecurityOperationRequest.Builder request = Akeychat.SecurityOperationRequest.newBuilder();
        if (operation != null) request.setOperation(operation);
        if (seccode != null) request.setSeccode(seccode);
        if (regcode != null) request.setRegcode(regcode);
        if (reqId != null) request.setReqid(reqId);
        return request.build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.SecurityOperationResponse.parseFrom(data);
    }

    /** The request id of the answer (of the request itself on a request). */
    public String getReqId() {
        return mResponse != null ? mResponse.getReqid() : reqId;
    }

    /** Whether the answer tells success (return code 0). */
    public boolean isSuccess() {
        return mResponse != null && mResponse.getResult().getReturnCode() == 0;
    }

    /** A request id the server gave is usable only when it is not blank. */
    public static boolean checkReqid(String reqid) {
        return !TextUtils.isEmpty(reqid) && !reqid.trim().isEmpty();
    }

    /**
     * The server's refusal, given as the JSON text of an error IQ:
     * {"return_code":..., "description":...}.
     */
    public static class Error {
        private final long returnCode;
        private final String description;

        public Error(long returnCode, String description) {
            this.returnCode = returnCode;
            this.description = description;
        }

        /** Reads the error text; a text that is not such JSON gives an error with the text as description. */
        public static Error parseJson(String json) {
            try {
                JSONObject o = JSON.parseObject(json);
                if (o != null) {
                    return new Error(o.getLongValue("return_code"), o.getString("description"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new Error(-1, json);
        }

        public long getReturnCode() {
            return returnCode;
        }

        public String getDescription() {
            return description;
        }
    }
}
