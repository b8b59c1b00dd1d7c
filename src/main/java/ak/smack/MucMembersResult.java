package ak.smack;

import java.util.List;

/**
 * The server's answer about the members of an open conference call (app/get_openmcu_members):
 * the user names now in the call, none when it is over.
 */
public class MucMembersResult {
    public int return_code;
    public String description;
    public List<String> members;
}
