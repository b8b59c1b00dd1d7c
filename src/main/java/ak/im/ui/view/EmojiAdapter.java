/*
 * Fills a grid of ChatEmoji cells from a list whose size is fixed when the adapter is built. Each
 * cell falls into one of three cases. The delete entry, recognised by an id equal to the delete
 * drawable, shows that drawable. An entry with no character becomes a blank cell. Any other emoji
 * is drawn either as text in an EmojiconTextView or as its drawable, depending on useImageMode.
 */
package ak.im.ui.view;

import ak.im.module.ChatEmoji;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ak.im.R;

import java.util.List;

public class EmojiAdapter extends BaseAdapter {
    private List<ChatEmoji> emojis;
    private LayoutInflater inflater;
    /**
     * Snapshot of the list size at construction; items added to or removed from the list later do
     * not change the cell count.
     */
    private int count = 0;
    private boolean useImageMode = false;

    public EmojiAdapter(Context context, List<ChatEmoji> emojis, int itemHeight, boolean useImageMode) {
        inflater = LayoutInflater.from(context);
        this.emojis = emojis;
        this.count = emojis.size();
        this.useImageMode = useImageMode;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int i) {
        return emojis.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        EmojiViewHolder holder;
        ChatEmoji emoji = emojis.get(i);
        if (view == null) {
            holder = new EmojiViewHolder();
            view = inflater.inflate(R.layout.item_face, null);
            holder.textView = (EmojiconTextView) view.findViewById(R.id.item_iv_face);
            holder.deleteView = (ImageView) view.findViewById(R.id.delete_emoji_btn);
            view.setTag(holder);
        } else {
            holder = (EmojiViewHolder) view.getTag();
        }
        // The delete entry is identified by its id matching the delete drawable resource, not by a
        // separate flag.
        if (emoji.getId() == R.drawable.emoji_delete_default) {
            holder.textView.setText("");
            holder.deleteView.setImageResource(R.drawable.emoji_delete_default);
            holder.deleteView.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(emoji.getCharacter())) {
            holder.textView.setText("");
            holder.textView.setBackgroundResource(0);
            holder.deleteView.setVisibility(View.GONE);
        } else {
            // Text mode sets the emoji character on the text view. Image mode hides the text view
            // and reuses the delete image view to show the emoji's drawable, whose resource is the
            // emoji id.
            if (!useImageMode) {
                holder.textView.setTag(emoji);
                holder.deleteView.setVisibility(View.GONE);
                holder.textView.setText(emoji.getCharacter());
            } else {
                holder.textView.setTag(emoji);
                holder.textView.setVisibility(View.GONE);
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setImageResource(emoji.getId());
            }
        }
        return view;
    }

    class EmojiViewHolder {
        public EmojiconTextView textView;
        public ImageView deleteView;
    }


}
