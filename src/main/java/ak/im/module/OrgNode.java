package ak.im.module;

/**
 * A node of the organisation tree of the contact screen: an organisation (department), or a
 * user under one (mObj the User).
 */
public class OrgNode extends BaseNode {
    public OrgNode(String id, String pId, String name) {
        super(id, pId, name);
    }

    public OrgNode(String id, String pId, String name, User user) {
        super(id, pId, name);
        this.mObj = user;
    }
}
