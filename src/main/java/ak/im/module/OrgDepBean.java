package ak.im.module;

/**
 * One department a user belongs to, with the duty held there.
 */
public class OrgDepBean {
    private long id;
    private String name;
    private String duty;

    public OrgDepBean(long id, String name, String duty) {
        this.id = id;
        this.name = name;
        this.duty = duty;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDuty() {
        return duty;
    }
}
