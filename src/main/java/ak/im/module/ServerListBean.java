package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of app/get_server_list: the main server's id, the acceleration servers' ids and which
 * kind the asked server is ("main_server" for the main one).
 */
public class ServerListBean {
    public int return_code;
    public String description;
    public String current_server;
    public String main;
    public List<String> acceleration_server = new ArrayList<>();
}
