/*
 * Holds a Server in s, with server as a second, read-only name for the same object.
 */
package ak.im.event

import ak.im.module.Server

class ServerEvent(val s: Server) {
    /**
     * Getter with no backing field that returns s on every read.
     */
    val server: Server
        get() = s
}
