package ak.im.modules.dlp;

/**
 * The sending of files that waits for the DLP dialog: run once the sender confirms, or at once
 * when DLP is not supported.
 */
public interface FileSendAction {
    void sendFile();
}
