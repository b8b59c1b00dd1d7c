/*
 * Wraps one protobuf Akeychat.OpBaseResult, held by reference in a public field.
 */
package ak.im.event;

import com.asim.protobuf.Akeychat;

public class OpResultHolder {
    public Akeychat.OpBaseResult result;

    public OpResultHolder(Akeychat.OpBaseResult res) {
        result = res;
    }
}
