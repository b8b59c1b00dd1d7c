/*
 * Bundles a success flag, an int code and a protobuf UserPublicSetResponse, all stored exactly as
 * passed in.
 */
package ak.im.event;

import com.asim.protobuf.Akeychat;

public class PublicSetResult {
    public boolean success;
    public int code;
    public Akeychat.UserPublicSetResponse response;

    public PublicSetResult(boolean s, int c, Akeychat.UserPublicSetResponse r){
        success = s;
        code = c;
        response = r;
    }
}
