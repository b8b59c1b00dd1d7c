/*
 * Shows a list of articles that ends with one footer row reporting load-more progress. The footer
 * is a blank ArticleMsgInfo whose articleId is null, appended to the same list as the data.
 * getItemViewType treats the last position as the footer (type 2) and every other position as an
 * article (type 1). addData drops the old last row, appends the new page and adds the footer
 * again. notifyLoadStatusChanged rebinds only that last row with the new status.
 */
package ak.im.ui.view;

import ak.im.module.IMMessage;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ak.im.R;

public class ArticleListAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private ArrayList<IMMessage.ArticleMsgInfo> articles;
    private Context context;
    private View.OnClickListener clickListener;
    /**
     * One footer instance is reused. Its null articleId is how addFooter recognises that a footer
     * is already at the end.
     */
    private IMMessage.ArticleMsgInfo footerInfo;
    /**
     * Footer status codes as read in onBindViewHolder: -1 blank, 1 loading, 2 load complete.
     */
    private int loadStatus = -1;
    public ArticleListAdapter(Context context, ArrayList<IMMessage.ArticleMsgInfo> articles){
        this.context = context;
        inflater = LayoutInflater.from(context);
        refreshData(articles);
    }

    /**
     * Adds no footer to an empty list, so an empty list has no rows. It also adds none when the
     * last entry already has a null articleId, so repeated calls on [a1, a2] give [a1, a2, footer]
     * once.
     */
    private void addFooter(){
        if (footerInfo == null) {
            footerInfo = new IMMessage.ArticleMsgInfo();
        }
        if(articles.size()==0){
            Log.w("ArticleListAdapter","empty do not add footer");
            return;
        }
        if (articles.get(articles.size() - 1).articleId == null) {
            Log.w("ArticleListAdapter","had bottom do not add repeat");
            return;
        }
        articles.add(footerInfo);
    }

    /**
     * On first use the caller's list is kept as the backing list, footer included. Later calls
     * copy new entries into it.
     */
    public void addData(ArrayList<IMMessage.ArticleMsgInfo> articles){
        if(articles==null){
            Log.w("ArticleListAdapter","channel is null cancel update");
            return;
        }
        if(this.articles==null){
            this.articles = articles;
            addFooter();
            notifyDataSetChanged();
        }else{
            // Takes the footer's index before removing it. With 2 articles plus a footer, location
            // is 2. After removal, appending 3 articles and a new footer gives 6 rows, and
            // notifyItemRangeInserted(2, 4) covers the new articles and the footer.
            int location = getItemCount() - 1;
            if (location >= 0) {
                this.articles.remove(location);
                notifyItemRemoved(location);
            } else {
                location = 0;
            }
            this.articles.addAll(articles);
            addFooter();
            notifyItemRangeInserted(location, getItemCount() - location);
        }
    }
    @Override
    public int getItemCount() {
        return articles==null?0:articles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always bound as the footer, which relies on addFooter having put
        // the blank entry there.
        return position == getItemCount()-1?2:1;
    }

    /**
     * 通知底部加载更多消息
     */
    public void notifyLoadStatusChanged(int status) {
        // Only the last row is redrawn, because it is the footer whenever the list is non-empty.
        loadStatus = status;
        notifyItemChanged(getItemCount() - 1);
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        if(1==itemViewType){
            ArticleViewHolder viewHolder = (ArticleViewHolder)holder;
            IMMessage.ArticleMsgInfo info = articles.get(position);
            viewHolder.titleView.setText(info.articleTitle);
            // The time line shows the channel nickname when there is one. Only when the nickname
            // is empty does it show the formatted timestamp.
            if(TextUtils.isEmpty(info.channelNick)) {
                String timeStr = Long.toString(info.timestamp);
                viewHolder.timeView.setText(DateUtils.getDisplayTime(context, timeStr));
            }else{
                viewHolder.timeView.setText(info.channelNick);
            }
            GlideImageManager.getInstance().displayImage(info.articleImgKey, R.color.image_loading, viewHolder.imageView);
            viewHolder.root.setTag(info);
            viewHolder.root.setOnClickListener(clickListener);
        }else{
            FooterViewHolder viewHolder = (FooterViewHolder)holder;
            // A status other than -1, 1 or 2 leaves the footer text unchanged.
            if(loadStatus==-1){
                viewHolder.footerText.setText("");
            }
            else if(1==loadStatus)
                viewHolder.footerText.setText(ResourceUtils.getString(context, R.string.loading));
            else if(2==loadStatus){
                viewHolder.footerText.setText(ResourceUtils.getString(context, R.string.load_complete));
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(1 == viewType) {
            return new ArticleViewHolder(inflater.inflate(R.layout.article_list_item, null));
        }else{
            return new FooterViewHolder(inflater.inflate(R.layout.recycler_view_footer,null));
        }

    }
    public void refreshData(ArrayList<IMMessage.ArticleMsgInfo> articles){
        if(articles==null){
            Log.w("ArticleListAdapter","channel is null cancel update");
            return;
        }
        // When the same list instance is passed back, clearing it first would also empty the
        // source before addAll. So it is simply kept, and addFooter then adds a footer only if one
        // is missing.
        if(this.articles==null || this.articles==articles){
            this.articles = articles;
        }else{
            this.articles.clear();
            this.articles.addAll(articles);
        }
        addFooter();
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener clickListener){
        this.clickListener = clickListener;
    }
    public static class FooterViewHolder extends RecyclerView.ViewHolder{
        TextView footerText;
        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.tv_footer);
        }
    }
    public static class ArticleViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        ImageView imageView;
        TextView timeView;
        View root;
        public ArticleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            imageView = itemView.findViewById(R.id.iv_article_img);
            timeView = itemView.findViewById(R.id.tv_time);
            this.root = itemView;
        }
    }
}
