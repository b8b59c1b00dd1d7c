/*
 * Has no fields; its class alone identifies it to any receiver.
 */
package ak.im.event;

public class InviteQRCodeGeneratedEvent {
}
