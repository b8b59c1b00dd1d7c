package ak.smack;

/**
 * The server's answer about the members of an open conference call (app/get_openmcu_members).
 */
public class TopicAdapter {
}
