package ak.im.module;

import com.asim.protobuf.Akeychat;

/**
 * The server refused an upload token; mResult is its answer (return code and description).
 */
public class TokenException extends Exception {
    public final Akeychat.OpBaseResult mResult;

    public TokenException(Akeychat.OpBaseResult result) {
        super(result == null ? null : result.getDescription());
        this.mResult = result;
    }
}
