package ak.im.module

/**
 * Answer of the box-master check: the box's (server's) id, licence end (ms), licensed and
 * current number of users.
 */
class BoxInfoBean {
    var return_code = 0
    var description = ""
    var server_info = Server_info()

    class Server_info {
        var server_id = ""
        var license_endtime = 0L
        var license_max_user_count = 0
        var current_user_count = 0
    }
}
