/*
 * Renders a chat message's list of articles into the child views of this layout. It relies on a
 * first child already present from the layout: article 0 goes into it, and each later article
 * reuses or inflates a second-level item. Surplus children are trimmed and missing ones are
 * inflated. Every item gets the stored click and long-click listeners plus its own ArticleMsgInfo
 * as tag, so a shared listener can tell which article was hit. The listener setters must run
 * before inflateArticles for the listeners to be attached; setListener and clearListener re-apply
 * or strip them later.
 */
package ak.im.ui.view;

import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import ak.im.R;

public class ArticleMultiView extends LinearLayout {
    private OnClickListener clickListener;
    private OnLongClickListener longClickListener;

    public ArticleMultiView(Context context) {
        this(context, null);
    }

    /**
     * Strips click and long-click handling from every child and marks each non-clickable;
     * setListener restores the handlers, since setting a listener makes a view clickable again.
     */
    public void clearListener(){
        for(int i=0;i<getChildCount();i++){
            View childView=getChildAt(i);
            childView.setOnLongClickListener(null);
            childView.setLongClickable(false);
            childView.setOnClickListener(null);
            childView.setClickable(false);
        }
    }

    public void inflateArticles(ChatMessage chatMessage){
        // The whole message is the container's tag, while each item below carries only its own
        // article info.
        setTag(chatMessage);
        List<IMMessage.ArticleMsgInfo> articlesInfos =chatMessage.getArticlesInfo();
        if(articlesInfos ==null) return ;
        int viewCount=getChildCount();
        int msgCount= articlesInfos.size();
        // Removes from the end down so the remaining indexes stay valid; e.g. 5 children and 3
        // articles removes index 4, then index 3.
        if(viewCount>msgCount){
            for(int i=viewCount-1;i>=msgCount;i--){
                removeViewAt(i);
            }
        }
        viewCount=getChildCount();
        View firstArticle=getChildAt(0);
        firstArticle.setOnClickListener(clickListener);
        firstArticle.setOnLongClickListener(longClickListener);
        // findViewById on the container searches all of its descendants, so these ids are expected
        // to resolve inside the first item.
        TextView titleTv=findViewById(R.id.tv_multi_title);
        ImageView imgIv=findViewById(R.id.iv_multi_article_img);
        IMMessage.ArticleMsgInfo articlesInfo= articlesInfos.get(0);
        titleTv.setText(articlesInfo.articleTitle);
        firstArticle.setTag(articlesInfo);
        GlideImageManager.getInstance().displayImage(articlesInfo.articleImgKey,
                R.color.image_loading, imgIv);
        Context context=getContext();
        LayoutInflater inflater=null;
        // Starts at 1 because article 0 already filled the first item; indexes below viewCount
        // reuse existing children, and the rest are inflated.
        for(int i=1;i<msgCount;i++){
            IMMessage.ArticleMsgInfo tempMsg= articlesInfos.get(i);
            View itemView;
            if(i<viewCount){
                itemView=getChildAt(i);
            }else{
                // The inflater is fetched once, and only when at least one new item has to be
                // created.
                if(inflater==null){
                    inflater=(LayoutInflater)context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                }
                // Inflated without a parent and then added, so the item gets this layout's default
                // params.
                itemView=inflater.inflate(R.layout.second_level_article_item,
                        null,false);
                addView(itemView);
            }
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
            TextView tiTv=itemView.findViewById(R.id.tv_title);
            ImageView imageView=itemView.findViewById(R.id.iv_article_img);
            tiTv.setText(tempMsg.articleTitle);
            GlideImageManager.getInstance().displayImage(tempMsg.articleImgKey,
                    R.color.image_loading,imageView);
            itemView.setTag(tempMsg);
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setArticleClickListener(OnClickListener l) {
        clickListener=l;
    }

    public void setArticleLongClickListener(OnLongClickListener l) {
        longClickListener=l;
    }

    /**
     * Re-attaches the current listeners to every child, e.g. after clearListener, or after the
     * setters ran once the items were already inflated.
     */
    public void setListener() {
        for(int i=0;i<getChildCount();i++){
            View itemView=getChildAt(i);
            itemView.setOnLongClickListener(longClickListener);
            itemView.setOnClickListener(clickListener);
        }
    }

    public ArticleMultiView(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ArticleMultiView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
