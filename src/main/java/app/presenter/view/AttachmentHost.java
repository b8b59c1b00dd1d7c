package app.presenter.view;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A screen that shows the attachment list of an attachment presenter.
 */
public interface AttachmentHost {
    void inflateRecyclerView(RecyclerView.Adapter adapter);

    RecyclerView recyclerView();
}
