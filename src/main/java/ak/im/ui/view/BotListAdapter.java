/*
 * Displays bot entries in a RecyclerView, each row showing the bot's nickname and avatar. Each row
 * carries its bot as the row tag for one shared click listener. Custom bots get a different
 * fallback avatar resource than the others. The section methods map a row to the first character
 * of its sort letters, and that character back to the first row having it; the binder computes
 * both for every row.
 */
package ak.im.ui.view;

import ak.im.module.AKBot;
import ak.im.R;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.Log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BotListAdapter extends RecyclerView.Adapter{
    private Context context;//上下文
    /**
     * The same list object that was passed to the constructor; refreshData may clear and refill it
     * in place.
     */
    private List<AKBot> bots;//数据
    private LayoutInflater inflater;//布局填充器
    /**
     * 选项点击监听器
     */
    private View.OnClickListener itemClickListener;
    public BotListAdapter(Context context, ArrayList<AKBot> chats) {
        this.context=context;
        this.bots=chats;
        inflater=LayoutInflater.from(context);
    }


    public int getItemCount() {
        return null==bots?0:bots.size();
    }

    /**
     * 通过a-z的值获取该值在列表中第一次出现的位置
     * @param sectionIndex  a-z的值
     * @return
     */
    public int getPositionForSection(int sectionIndex) {
        // Linear scan from the top, so the first match wins, and -1 means no row starts with that
        // character. Example: sort letters A, A, B with section 'B' returns 2. Every sort string
        // must be non-empty, or charAt throws.
        for (int i = 0; i < getItemCount(); i++) {
            String sortStr = bots.get(i).getSortLetters();
            char firstChar = sortStr.charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 根据position获取该项相对应的a-z之中的值
     * @param position
     * @return
     */
    public int getSectionForPosition(int position) {
        // Returns a char code, e.g. 'A' gives 65; the row's sort letters must be non-empty.
        return bots.get(position).getSortLetters().charAt(0);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BotViewHolder botViewHolder=(BotViewHolder)holder;
        AKBot bot=bots.get(position);
        botViewHolder.nickView.setText(bot.nick);
        if(bot.isCustom) {
            GlideImageManager.getInstance().displayBot(bot.avatarKey, botViewHolder.avatarView, R.drawable.ai_bot_head);
        }else{
            GlideImageManager.getInstance().displayBot(bot.avatarKey, botViewHolder.avatarView, R.drawable.ic_default_bot);
        }

        int section = getSectionForPosition(position);
        int nextPos =getPositionForSection(section);
        if (position == nextPos) {
            botViewHolder.letterLayout.setVisibility(View.GONE);
        } else {
            botViewHolder.letterLayout.setVisibility(View.GONE);
        }
        // Storing the bot as the tag lets the single shared listener tell which row was clicked.
        botViewHolder.rootView.setTag(bot);
        botViewHolder.rootView.setOnClickListener(itemClickListener);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating without a parent means the layout_ attributes on the item's root element in
        // XML are not applied.
        return new BotViewHolder(inflater.inflate(R.layout.simple_bot_item, null));
    }

    public void refreshData(ArrayList<AKBot> channels) {
        // A null list is ignored with a warning, and no refresh happens.
        if (channels == null) {
            Log.w("BotListAdapter", "channel is null cancel update");
            return;
        }
        // The first non-null list, or the list already held, is adopted directly; otherwise
        // contents are replaced in place.
        if(bots==null||bots==channels){
            bots=channels;
        }else {
            bots.clear();
            // Clearing the held list also empties the list the constructor received, since it is
            // the same object.
            bots.addAll(channels);
        }
        this.notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener clickListener){
        this.itemClickListener=clickListener;
    }


    public static class BotViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView avatarView;
        TextView nickView;
        LinearLayout letterLayout;
        TextView letterView;
        public BotViewHolder(View itemView) {
            super(itemView);
            nickView = itemView.findViewById(R.id.tv_nick);
            avatarView = itemView.findViewById(R.id.iv_avatar);
            // Shows the default bot image until binding loads the real avatar.
            avatarView.setImageResource(R.drawable.ic_default_bot);
            letterLayout= itemView.findViewById(R.id.ll_alphabetic);
            letterView = itemView.findViewById(R.id.tv_alphabetic);
            rootView=itemView;
        }
    }
}
