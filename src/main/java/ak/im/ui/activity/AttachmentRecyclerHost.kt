package ak.im.ui.activity

import androidx.recyclerview.widget.RecyclerView
import app.presenter.view.AttachmentHost

/**
 * An AttachmentHost for an attachment list that lives in a RecyclerView of a form row, not in a
 * screen of its own.
 */
class AttachmentRecyclerHost(private val recycler: RecyclerView) : AttachmentHost {
    override fun inflateRecyclerView(adapter: RecyclerView.Adapter<*>) {
        recycler.adapter = adapter
    }

    override fun recyclerView(): RecyclerView = recycler
}
