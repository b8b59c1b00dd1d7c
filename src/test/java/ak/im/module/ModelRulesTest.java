/*
 * Reads JSON answers with a plain Gson into ImageTokenResult and RequestSignUpResult, and checks
 * that the getters return the values found under the wire keys, such as description becoming the
 * return message and reqid becoming the request ID.
 */
package ak.im.module;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

/** The server's answers read into the models by their wire names. */
public class ModelRulesTest {

    @Test
    public void serverAnswersParseByTheirWireNames() {
        Gson gson = new Gson();
        ImageTokenResult token = gson.fromJson(
                "{\"return_code\":0,\"Host\":\"check.example\",\"description\":\"ok\",\"sign\":\"s\"}",
                ImageTokenResult.class);
        assertEquals("check.example", token.getHost());
        assertEquals("ok", token.getReturn_msg());
        RequestSignUpResult signUp = gson.fromJson(
                "{\"return_code\":3,\"description\":\"taken\",\"reqid\":\"r1\",\"username\":\"u1\"}",
                RequestSignUpResult.class);
        // A nonzero return_code still parses; any meaning of the code is left to the callers.
        assertEquals(3, signUp.getReturnCode());
        assertEquals("r1", signUp.getReqId());
        assertEquals("u1", signUp.getUserName());
    }
}
