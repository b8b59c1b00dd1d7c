package app.presenter.view;

import ak.im.ui.view.MessageListAdapter;

/**
 * A chat screen whose message list follows the downloads of its attachments.
 */
public interface AttachmentDownloadView {
    /**
     * The message list adapter, or null before it is made.
     */
    MessageListAdapter getAdapter();
}
