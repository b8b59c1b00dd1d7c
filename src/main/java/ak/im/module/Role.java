package ak.im.module;

/**
 * A role of the enterprise's users: what its holders may do, and the badge they carry.
 */
public class Role {
    private int id;
    private String head_shot_name;
    private String head_shot_url;
    private boolean allow_group_send;
    private boolean allow_remote_destroy;
    private boolean allow_delete_message;
    private boolean allow_delete_friend;
    private boolean allow_create_group;
    private boolean allow_close_receipt;
    private boolean allow_app_set_storage_day;
    private boolean allow_send_voice_message;
    private boolean share_invitation_code;

    public int getId() {
        return id;
    }

    /**
     * The title shown next to the avatar of the role's holders.
     */
    public String getHead_shot_name() {
        return head_shot_name;
    }

    public String getHead_shot_url() {
        return head_shot_url;
    }

    public boolean isAllow_group_send() {
        return allow_group_send;
    }

    public boolean isAllow_remote_destroy() {
        return allow_remote_destroy;
    }

    public boolean isAllow_delete_message() {
        return allow_delete_message;
    }

    public boolean isAllow_delete_friend() {
        return allow_delete_friend;
    }

    public boolean isAllow_create_group() {
        return allow_create_group;
    }

    public boolean isAllow_close_receipt() {
        return allow_close_receipt;
    }

    public boolean isAllow_app_set_storage_day() {
        return allow_app_set_storage_day;
    }

    public boolean isAllow_send_voice_message() {
        return allow_send_voice_message;
    }

    public boolean isShare_invitation_code() {
        return share_invitation_code;
    }

    /** What others may do with a user of this role: 0/2 ask to be friends, 1 chat directly, 3 no chat (RoleManager.getRoleResult). */
    private int add_friend_rule;

    public int getAdd_friend_rule() {
        return add_friend_rule;
    }
}
