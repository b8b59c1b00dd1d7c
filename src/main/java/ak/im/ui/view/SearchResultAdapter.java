/*
 * Backs a ListView of search results: each SearchResultModel's getType() code chooses a row
 * layout, a view-holder class and a binding branch in getView. New rows are inflated and their
 * child views cached in a holder kept as the view tag; recycled rows read the holder back. Binding
 * fills the name (keyword highlighted), up to two content lines and an avatar. The bind*Content
 * helpers turn one SparseArray entry into a "label:value" line cut by abbreviate, and loadAvatar
 * sends each type to the right manager lookup and GlideImageManager. The hosting SearchActivity
 * supplies the keyword strings and click listeners through setters, and each clickable view
 * carries its model as its tag.
 */
package ak.im.ui.view;

import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.BotSearchResultModel;
import ak.im.module.CSearchResultModel;
import ak.im.module.ChannelSearchResultModel;
import ak.im.module.GSearchResultModel;
import ak.im.module.Group;
import ak.im.module.MSearchResultModel;
import ak.im.module.SearchResultModel;
import ak.im.module.StgBotSearchResultModel;
import ak.im.module.StgChannelSearchResultModel;
import ak.im.module.StgGSearchResultModel;
import ak.im.module.StgUSearchResultModel;
import ak.im.module.USearchResultModel;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.SearchActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;

import ak.im.R;


import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * Rows are built from the shared results list. The keyword fields drive every highlight offset,
 * and the listener fields are read each time a row is bound, so changing them affects only rows
 * bound afterwards.
 */
public class SearchResultAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied: removeAResult removes from the caller's list object as well.
     * May be null, which getCount reports as an empty list.
     */
    private List<SearchResultModel> results;
    private LayoutInflater inflater;
    /**
     * Source of localized strings and colors, and of getmSearchType(), which the type 17 row uses
     * to decide whether to show its local/national sub-rows.
     */
    private SearchActivity activity;
    //监听器列表
    private View.OnClickListener itemListener, addUserListener, followChannelListener,
            followBotListener, joinGroupListener, itemListenerN, itemListenerL;
    //搜索的关键字
    private String searchKeyWords = "", showSearchKeyWords = "";
    //关键字上下文的长度
    private int contextLength = 3;

    /**
     * The inflater comes from the activity's LAYOUT_INFLATER_SERVICE. All other state (listeners,
     * keywords) starts unset or at its field default until the setters are called.
     */
    public SearchResultAdapter(SearchActivity context, List<SearchResultModel> results) {
        this.results = results;
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.activity = context;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the ListView never calls getView in that state.
        return results == null ? 0 : results.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds check; an out-of-range position throws from List.get, as getItemViewType and
        // getView would too.
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across refreshList or
        // removeAResult.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The model's own type code is the view type. The same codes select the holder in both
        // switches of getView and the avatar source in loadAvatar.
        return results.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // ListView expects getItemViewType to return a value from 0 up to this count minus one.
        // The codes handled in getView go up to 25, which fits inside 31 slots.
        return 31;
    }



    /**
     * Builds one row in three steps: pick or reuse the view and its holder by viewType, bind the
     * model into the holder's views, then return the view. ListView recycles a convertView only
     * into a position with the same view type, so the holder cast in the reuse branch matches the
     * type that created it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int viewType = getItemViewType(position);
        SearchResultModel m = results.get(position);
        View result;
        // One holder variable per row type. Only the one matching viewType is assigned in a given
        // call; the binding switch reads just that one.
        UserHolder u = null;
        UserMoreHolder um = null;
        GroupHolder g = null;
        GroupMoreHolder gm = null;
        MessageHolder mm = null;
        MessageMoreHolder mmm = null;
        CallLogHolder c = null;
        CallLogMoreHolder cm = null;
        TitleHolder tm = null;
        StgUserHolder stgu = null;
        StgGroupHolder stgg = null;
        StgGroupMoreHolder stggg = null;
        ContactMoreHolder contactMoreHolder = null;
        NationalMoreHolder nationalMoreHolder = null;
        ChannelHolder channelHolder = null;
        ChannelMoreHolder channelMoreHolder = null;
        StgChannelHolder stgchannel = null;
        FriendMoreHolder friendMoreHolder = null;
        BotHolder botHolder = null;
        BotMoreHolder botMoreHolder = null;
        StgBotHolder stgbot = null;
        ExtraMoreHolder extraMoreHolder = null;
        // A fresh row: inflate its layout, look up each child once, and store the holder as the
        // root view's tag so later reuse skips findViewById.
        if (convertView == null) {
            switch (viewType) {
                case 1:
                    u = new UserHolder();
                    // The user/group layout is shared by types 1, 3, 10, 19 and 23. Only the user
                    // row (type 1) also reads the tv_org view for the organization line.
                    result = inflater.inflate(R.layout.search_result_u_g_item, null);
                    u.itemView = result.findViewById(R.id.view);
                    u.avatarImg = (ImageView) result.findViewById(R.id.avatar_img);
                    u.displayNameTxt = (TextView) result.findViewById(R.id.display_name_txt);
                    u.orgTxt = (TextView) result.findViewById(R.id.tv_org);
                    u.firstTxt = (TextView) result.findViewById(R.id.t1);
                    u.secondTxt = (TextView) result.findViewById(R.id.t2);
                    result.setTag(u);
                    break;
                case 2:
                    um = new UserMoreHolder();
                    // The "more" layout is shared by every summary row (types 2, 4, 6, 11, 15, 16,
                    // 18, 21, 22, 25). Each of them binds only its title and click target.
                    result = inflater.inflate(R.layout.search_result_more_item, null);
                    um.itemView = result.findViewById(R.id.view);
                    um.titleTxt = (TextView) result.findViewById(R.id.title);
                    result.setTag(um);
                    break;
                case 3:
                    g = new GroupHolder();
                    result = inflater.inflate(R.layout.search_result_u_g_item, null);
                    g.itemView = result.findViewById(R.id.view);
                    g.avatarImg = (ImageView) result.findViewById(R.id.avatar_img);
                    g.displayNameTxt = (TextView) result.findViewById(R.id.display_name_txt);
                    g.firstTxt = (TextView) result.findViewById(R.id.t1);
                    g.secondTxt = (TextView) result.findViewById(R.id.t2);
                    result.setTag(g);
                    break;
                case 4:
                    gm = new GroupMoreHolder();
                    result = inflater.inflate(R.layout.search_result_more_item, null);
                    gm.itemView = result.findViewById(R.id.view);
                    gm.titleTxt = (TextView) result.findViewById(R.id.title);
                    result.setTag(gm);
                    break;
                case 5:
                    mm = new MessageHolder();
                    result = inflater.inflate(R.layout.search_result_msg_item, null);
                    mm.itemView = result.findViewById(R.id.view);
                    mm.avatarImg = (ImageView) result.findViewById(R.id.avatar_img);
                    mm.displayNameTxt = (TextView) result.findViewById(R.id.display_name_txt);
                    mm.contentTxt = (TextView) result.findViewById(R.id.content);
                    result.setTag(mm);
                    break;
                case 6:
                    mmm = new MessageMoreHolder();
                    result = inflater.inflate(R.layout.search_result_more_item, null);
                    mmm.itemView = result.findViewById(R.id.view);
                    mmm.titleTxt = (TextView) result.findViewById(R.id.title);
                    result.setTag(mmm);
                    break;
                case 10:
                    c = new CallLogHolder();
                    result = inflater.inflate(R.layout.search_result_u_g_item, null);
                    c.itemView = result.findViewById(R.id.view);
                    c.avatarImg = (ImageView) result.findViewById(R.id.avatar_img);
                    c.displayNameTxt = (TextView) result.findViewById(R.id.display_name_txt);
                    c.firstTxt = (TextView) result.findViewById(R.id.t1);
                    c.secondTxt = (TextView) result.findViewById(R.id.t2);
                    result.setTag(c);
                    break;
                case 11:
                    cm = new CallLogMoreHolder();
                    result = inflater.inflate(R.layout.search_result_more_item, null);
                    cm.itemView = result.findViewById(R.id.view);
                    cm.titleTxt = (TextView) result.findViewById(R.id.title);
                    result.setTag(cm);
                    break;
                case 12:
                    tm = new TitleHolder();
                    // Category header rows keep no itemView, and the binding step attaches no
                    // listener to them.
                    result = inflater.inflate(R.layout.search_result_title_item, null);
                    tm.categoryTitleTxt = (TextView) result.findViewById(R.id.search_category_title);
                    result.setTag(tm);
                    break;
                case 13:
                    stgu = new StgUserHolder();
                    // The remote-result layout carries an action button. Only the stg user row
                    // (type 13) also caches t3 and the server_id line.
                    result = inflater.inflate(R.layout.search_result_remote_item, null);
                    stgu.itemView = result.findViewById(R.id.view);
                    stgu.avatarImg = (ImageView) result.findViewById(R.id.avatar_img);
                    stgu.displayNameTxt = (TextView) result.findViewById(R.id.display_name_txt);
                    stgu.firstTxt = (TextView) result.findViewById(R.id.t1);
                    stgu.secondTxt = (TextView) result.findViewById(R.id.t2);
                    stgu.thirdTxt = (TextView) result.findViewById(R.id.t3);
                    stgu.opBtn = (Button) result.findViewById(R.id.op_btn);
                    stgu.serverIdTxt = (TextView) result.findViewById(R.id.server_id);
                    result.setTag(stgu);
                    break;
                case 14:
                    stgg = new StgGroupHolder();
                    result = inflater.inflate(R.layout.search_result_remote_item, null);
                    stgg.itemView = result.findViewById(R.id.view);
                    stgg.avatarImg = (ImageView) result.findViewById(R.id.avatar_img);
                    stgg.displayNameTxt = (TextView) result.findViewById(R.id.display_name_txt);
                    stgg.firstTxt = (TextView) result.findViewById(R.id.t1);
                    stgg.secondTxt = (TextView) result.findViewById(R.id.t2);
                    stgg.opBtn = (Button) result.findViewById(R.id.op_btn);
                    result.setTag(stgg);
                    break;
                case 15:
                    stggg = new StgGroupMoreHolder();
                    result = inflater.inflate(R.layout.search_result_more_item, null);
                    stggg.itemView = result.findViewById(R.id.view);
                    stggg.titleTxt = (TextView) result.findViewById(R.id.title);
                    result.setTag(stggg);
                    break;
                case 16:
                    contactMoreHolder = new ContactMoreHolder();
                    result = inflater.inflate(R.layout.search_result_more_item, null);
                    contactMoreHolder.itemView = result.findViewById(R.id.view);
                    contactMoreHolder.titleTxt = (TextView) result.findViewById(R.id.title);
                    result.setTag(contactMoreHolder);
                    break;
                case 17:
                    nationalMoreHolder = new NationalMoreHolder();
                    result = inflater.inflate(R.layout.search_result_more_item, null);
                    nationalMoreHolder.itemView = result.findViewById(R.id.view);
                    nationalMoreHolder.titleTxt = (TextView) result.findViewById(R.id.title);
                    // Besides its title, the type 17 row caches two extra sub-rows, "local" and
                    // "national", which the binding step shows or hides depending on the keyword
                    // and search type.
                    nationalMoreHolder.nationalView = result.findViewById(R.id.view_national);
                    nationalMoreHolder.nationalTitleTxt = (TextView) result.findViewById(R.id.title_national);
                    nationalMoreHolder.localView = result.findViewById(R.id.view_local);
                    nationalMoreHolder.localTitleTxt = (TextView) result.findViewById(R.id.title_national_local);
                    result.setTag(nationalMoreHolder);
                    break;
                case 19:
                    channelHolder = new ChannelHolder();
                    result = inflater.inflate(R.layout.search_result_u_g_item, null);
                    channelHolder.itemView = result.findViewById(R.id.view);
                    channelHolder.avatarImg = (ImageView) result.findViewById(R.id.avatar_img);
                    channelHolder.displayNameTxt = (TextView) result.findViewById(R.id.display_name_txt);
                    channelHolder.firstTxt = (TextView) result.findViewById(R.id.t1);
                    channelHolder.secondTxt = (TextView) result.findViewById(R.id.t2);
                    result.setTag(channelHolder);
                    break;
                case 18:
                    channelMoreHolder = new ChannelMoreHolder();
                    result = inflater.inflate(R.layout.search_result_more_item, null);
                    channelMoreHolder.itemView = result.findViewById(R.id.view);
                    channelMoreHolder.titleTxt = (TextView) result.findViewById(R.id.title);
                    result.setTag(channelMoreHolder);
                    break;
                case 20:
                    stgchannel = new StgChannelHolder();
                    result = inflater.inflate(R.layout.search_result_remote_item, null);
                    stgchannel.itemView = result.findViewById(R.id.view);
                    stgchannel.avatarImg = (ImageView) result.findViewById(R.id.avatar_img);
                    stgchannel.displayNameTxt = (TextView) result.findViewById(R.id.display_name_txt);
                    stgchannel.firstTxt = (TextView) result.findViewById(R.id.t1);
                    stgchannel.secondTxt = (TextView) result.findViewById(R.id.t2);
                    stgchannel.opBtn = (Button) result.findViewById(R.id.op_btn);
                    result.setTag(stgchannel);
                    break;
                case 21:
                    friendMoreHolder = new FriendMoreHolder();
                    result = inflater.inflate(R.layout.search_result_more_item, null);
                    friendMoreHolder.itemView = result.findViewById(R.id.view);
                    friendMoreHolder.titleTxt = (TextView) result.findViewById(R.id.title);
                    result.setTag(friendMoreHolder);
                    break;
                case 23:
                    botHolder = new BotHolder();
                    result = inflater.inflate(R.layout.search_result_u_g_item, null);
                    botHolder.itemView = result.findViewById(R.id.view);
                    botHolder.avatarImg = (ImageView) result.findViewById(R.id.avatar_img);
                    botHolder.displayNameTxt = (TextView) result.findViewById(R.id.display_name_txt);
                    botHolder.firstTxt = (TextView) result.findViewById(R.id.t1);
                    botHolder.secondTxt = (TextView) result.findViewById(R.id.t2);
                    result.setTag(botHolder);
                    break;
                case 22:
                    botMoreHolder = new BotMoreHolder();
                    result = inflater.inflate(R.layout.search_result_more_item, null);
                    botMoreHolder.itemView = result.findViewById(R.id.view);
                    botMoreHolder.titleTxt = (TextView) result.findViewById(R.id.title);
                    result.setTag(botMoreHolder);
                    break;
                case 24:
                    stgbot = new StgBotHolder();
                    result = inflater.inflate(R.layout.search_result_remote_item, null);
                    stgbot.itemView = result.findViewById(R.id.view);
                    stgbot.avatarImg = (ImageView) result.findViewById(R.id.avatar_img);
                    stgbot.displayNameTxt = (TextView) result.findViewById(R.id.display_name_txt);
                    stgbot.firstTxt = (TextView) result.findViewById(R.id.t1);
                    stgbot.secondTxt = (TextView) result.findViewById(R.id.t2);
                    stgbot.opBtn = (Button) result.findViewById(R.id.op_btn);
                    result.setTag(stgbot);
                    break;
                case 25:
                    extraMoreHolder = new ExtraMoreHolder();
                    result = inflater.inflate(R.layout.search_result_more_item, null);
                    extraMoreHolder.itemView = result.findViewById(R.id.view);
                    extraMoreHolder.titleTxt = (TextView) result.findViewById(R.id.title);
                    result.setTag(extraMoreHolder);
                    break;
                default:
                    result = convertView;
                    break;
            }
        } else {
            // A recycled row: take the holder back from the tag set when the row was inflated. The
            // view itself is returned unchanged and rebound below.
            switch (viewType) {
                case 1:
                    u = (UserHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 2:
                    um = (UserMoreHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 3:
                    g = (GroupHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 4:
                    gm = (GroupMoreHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 5:
                    mm = (MessageHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 6:
                    mmm = (MessageMoreHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 10:
                    c = (CallLogHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 11:
                    cm = (CallLogMoreHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 12:
                    tm = (TitleHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 13:
                    stgu = (StgUserHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 14:
                    stgg = (StgGroupHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 15:
                    stggg = (StgGroupMoreHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 16:
                    contactMoreHolder = (ContactMoreHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 17:
                    nationalMoreHolder = (NationalMoreHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 19:
                    channelHolder = (ChannelHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 18:
                    channelMoreHolder = (ChannelMoreHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 20:
                    stgchannel = (StgChannelHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 21:
                    friendMoreHolder = (FriendMoreHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 23:
                    botHolder = (BotHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 22:
                    botMoreHolder = (BotMoreHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 24:
                    stgbot = (StgBotHolder) convertView.getTag();
                    result = convertView;
                    break;
                case 25:
                    extraMoreHolder = (ExtraMoreHolder) convertView.getTag();
                    result = convertView;
                    break;
                default:
                    result = convertView;
                    break;
            }
        }

        // Every visibility a branch can change is set explicitly for each content size it handles,
        // because a recycled row may still show the state of a previous item.
        switch (viewType) {
            case 1:
                // loadAvatar picks the user lookup for type 1.
                loadAvatar(u.avatarImg, m);
                USearchResultModel userModel = (USearchResultModel) m;
                // SparseArray keeps its keys sorted ascending, so keyAt(0) is the lowest field
                // code. For example, a match on both mobile (4097) and nickname (4099) puts the
                // mobile line first.
                SparseArray<String> array = userModel.getmContentArray();
                // Highlights the first occurrence of the search keyword inside the display name.
                highlightText(u.displayNameTxt, m.getDisplayName());
                if (userModel.getmContentArray().size() <= 0) {
                    u.firstTxt.setVisibility(View.GONE);
                    u.secondTxt.setVisibility(View.GONE);
                    u.orgTxt.setVisibility(View.GONE);
                } else if (userModel.getmContentArray().size() == 1) {
                    u.firstTxt.setVisibility(View.VISIBLE);
                    int key = array.keyAt(0);
                    // orgTxt is filled inside bindUserContent, and hidden above when no content
                    // line is bound. With two lines it is set twice to the same value.
                    bindUserContent(u.firstTxt, u.orgTxt, userModel, key, userModel.getUser());
                    u.secondTxt.setVisibility(View.GONE);
                } else if (userModel.getmContentArray().size() >= 2) {
                    u.firstTxt.setVisibility(View.VISIBLE);
                    u.secondTxt.setVisibility(View.VISIBLE);
                    int key = array.keyAt(0);
                    bindUserContent(u.firstTxt, u.orgTxt, userModel, key, userModel.getUser());
                    key = array.keyAt(1);
                    bindUserContent(u.secondTxt, u.orgTxt, userModel, key, userModel.getUser());
                }
                // For a user found in the contacts map whose phone number is not to be shown, both
                // content lines are hidden again after binding. The org line set by
                // bindUserContent is left as it is.
                User guest = userModel.getUser();
                if (guest != null && UserManager.getInstance().contactersContainsKey(guest.getJID())) {
                    if (!guest.isShowPhoneNumber()) {
                        u.firstTxt.setVisibility(View.GONE);
                        u.secondTxt.setVisibility(View.GONE);
                    }
                }
                // The model goes into the clicked view's tag, so the shared itemListener can call
                // getTag() to learn which result was tapped.
                if (itemListener != null) {
                    u.itemView.setOnClickListener(itemListener);
                    u.itemView.setTag(m);
                }
                break;
            case 2:
                // Summary row text: the check_all string, the result count and the x_result
                // string, joined by spaces. For example, a count of 12 gives "<check_all> 12
                // <x_result>".
                String check_all = ResourceUtils.getString(activity, R.string.check_all);
                int size = m.getCount();
                String x_result = ResourceUtils.getString(activity, R.string.x_result);
                um.titleTxt.setText(check_all + " " + size + " " + x_result);
                if (itemListener != null) {
                    um.itemView.setOnClickListener(itemListener);
                    um.itemView.setTag(m);
                }
                break;
            case 3:
                loadAvatar(g.avatarImg, m);
                GSearchResultModel groupModel = (GSearchResultModel) m;
                SparseArray<String> garray = groupModel.getmContentArray();
                highlightText(g.displayNameTxt, m.getDisplayName());
                if (groupModel.getmContentArray().size() <= 0) {
                    g.firstTxt.setVisibility(View.GONE);
                    g.secondTxt.setVisibility(View.GONE);
                } else if (groupModel.getmContentArray().size() == 1) {
                    g.firstTxt.setVisibility(View.VISIBLE);
                    int key = garray.keyAt(0);
                    bindGroupContent(g.firstTxt, groupModel, key);
                    g.secondTxt.setVisibility(View.GONE);
                } else if (groupModel.getmContentArray().size() >= 2) {
                    g.firstTxt.setVisibility(View.VISIBLE);
                    g.secondTxt.setVisibility(View.VISIBLE);
                    int key = garray.keyAt(0);
                    bindGroupContent(g.firstTxt, groupModel, key);
                    key = garray.keyAt(1);
                    bindGroupContent(g.secondTxt, groupModel, key);
                }
                if (itemListener != null) {
                    g.itemView.setOnClickListener(itemListener);
                    g.itemView.setTag(m);
                }
                break;
            case 4:
                String check_all1 = ResourceUtils.getString(activity, R.string.check_all);
                int size1 = m.getCount();
                String x_result1 = ResourceUtils.getString(activity, R.string.x_result);
                gm.titleTxt.setText(check_all1 + " " + size1 + " " + x_result1);
                if (itemListener != null) {
                    gm.itemView.setOnClickListener(itemListener);
                    gm.itemView.setTag(m);
                }
                break;
            case 5:
                // Message rows show the conversation's display name as plain text, with no keyword
                // highlight.
                MSearchResultModel mar = (MSearchResultModel) m;
                mm.displayNameTxt.setText(m.getDisplayName());

                // When the conversation name equals the logged-in username, a fixed private_cloud
                // drawable replaces the avatar lookup.
                if (AccountManager2.getInstance().getUsername().equals(mar.getName())) {
                    GlideImageManager.getInstance().loadImageFromResource(mm.avatarImg, R.drawable.private_cloud);
                } else {
                    loadAvatar(mm.avatarImg, m);
                }
                SparseArray<String> mMarray = mar.getmContentArray();
                // Only the lowest-keyed content entry is bound; the message row has a single
                // content line.
                if (mar.getmContentArray().size() >= 1) {
                    int key = mMarray.keyAt(0);
                    bindMessageContent(mm.contentTxt, mar, key);
                }
                if (itemListener != null) {
                    mm.itemView.setOnClickListener(itemListener);
                    mm.itemView.setTag(m);
                }

                break;
            case 6:
                String check_all2 = ResourceUtils.getString(activity, R.string.check_all);
                int size2 = m.getCount();
                String x_result2 = ResourceUtils.getString(activity, R.string.x_result);
                mmm.titleTxt.setText(check_all2 + " " + size2 + " " + x_result2);
                if (itemListener != null) {
                    mmm.itemView.setOnClickListener(itemListener);
                    mmm.itemView.setTag(m);
                }
                break;
            // Call-log row. With one entry, the first line shows the raw value plus the x_call_log
            // suffix. With two or more, the lowest-keyed entry moves to the second line with that
            // suffix, and the next entry is bound with highlighting into the first line.
            case 10:
                loadAvatar(c.avatarImg, m);
                CSearchResultModel callModel = (CSearchResultModel) m;
                SparseArray carray = callModel.getmContentArray();
                highlightText(c.displayNameTxt, m.getDisplayName());
                if (callModel.getmContentArray().size() == 1) {
                    c.firstTxt.setVisibility(View.VISIBLE);
                    c.secondTxt.setVisibility(View.GONE);
                    int key = carray.keyAt(0);
                    String show = (String) carray.get(key);
                    c.firstTxt.setText(show + ResourceUtils.getString(activity, R.string.x_call_log));
                } else if (callModel.getmContentArray().size() >= 2) {
                    c.firstTxt.setVisibility(View.VISIBLE);
                    c.secondTxt.setVisibility(View.VISIBLE);
                    int show_key = carray.keyAt(0);
                    String show = (String) carray.get(show_key);
                    c.secondTxt.setText(show + ResourceUtils.getString(activity, R.string.x_call_log));
                    int key = carray.keyAt(1);
                    bindCallLogContent(c.firstTxt, callModel, key);
                }
                if (itemListener != null) {
                    c.itemView.setOnClickListener(itemListener);
                    c.itemView.setTag(m);
                }
                break;
            case 11:
                String check_all3 = ResourceUtils.getString(activity, R.string.check_all);
                int size3 = m.getCount();
                String x_result3 = ResourceUtils.getString(activity, R.string.x_result);
                cm.titleTxt.setText(check_all3 + " " + size3 + " " + x_result3);
                if (itemListener != null) {
                    cm.itemView.setOnClickListener(itemListener);
                    cm.itemView.setTag(m);
                }
                break;
            case 12:
                // Header row text is the model's display name; it has no click handling.
                tm.categoryTitleTxt.setText(m.getDisplayName());
                break;
            case 17:
                // An empty model name makes the title a prompt formatted with the display keyword;
                // otherwise the title is the box_content_24 string followed by the name.
                String title = m.getName();
                nationalMoreHolder.titleTxt.setText(TextUtils.isEmpty(title) ? String.format(ResourceUtils.getString(activity, R.string.search_more_after_click), showSearchKeyWords) : ResourceUtils.getString(activity, R.string.box_content_24) + m.getName());
                if (itemListener != null) {
                    nationalMoreHolder.itemView.setOnClickListener(itemListener);
                    nationalMoreHolder.itemView.setTag(m);
                }
                nationalMoreHolder.itemView.setVisibility(View.VISIBLE);
                nationalMoreHolder.titleTxt.setText(TextUtils.isEmpty(title) ? String.format(ResourceUtils.getString(activity, R.string.search_more_after_click), showSearchKeyWords) : ResourceUtils.getString(activity, R.string.box_content_24) + m.getName());
                // The two sub-rows appear only when StringUtils.bonchatJudgePhone accepts the
                // displayed keyword and the activity's search type is user_search or
                // global_search. Any other case hides both sub-rows.
                if (StringUtils.bonchatJudgePhone(showSearchKeyWords)
                        && ("user_search".equals(activity.getmSearchType())
                        || "global_search".equals(activity.getmSearchType()))) {
                    nationalMoreHolder.localView.setVisibility(View.VISIBLE);
                    nationalMoreHolder.localTitleTxt.setText(String.format(ResourceUtils.getString(activity, R.string.search_more_after_click_l), showSearchKeyWords));
                    nationalMoreHolder.nationalView.setVisibility(View.VISIBLE);
                    nationalMoreHolder.nationalTitleTxt.setText(String.format(ResourceUtils.getString(activity, R.string.search_more_after_click_n), showSearchKeyWords));

                    if (itemListenerN != null) {
                        nationalMoreHolder.localView.setTag(m);
                        nationalMoreHolder.localView.setOnClickListener(itemListenerL);
                    }
                    if (itemListenerL != null) {
                        nationalMoreHolder.nationalView.setTag(m);
                        nationalMoreHolder.nationalView.setOnClickListener(itemListenerN);
                    }
                } else {
                    nationalMoreHolder.titleTxt.setText(TextUtils.isEmpty(title) ? String.format(ResourceUtils.getString(activity, R.string.search_more_after_click), showSearchKeyWords) : ResourceUtils.getString(activity, R.string.box_content_24) + m.getName());
                    nationalMoreHolder.nationalView.setVisibility(View.GONE);
                    nationalMoreHolder.localView.setVisibility(View.GONE);
                }
                break;
            case 13:
                loadAvatar(stgu.avatarImg, m);
                StgUSearchResultModel uu = (StgUSearchResultModel) m;
                // The akey id comes from the locally stored user with the same name and falls back
                // to an empty string when that user or its id is missing.
                User stguser = UserManager.getInstance().getUserByNameFromLoacl(uu.getName());
                String akey = "";
                if (stguser != null && !TextUtils.isEmpty(stguser.getAkeyId())) {
                    akey = stguser.getAkeyId();
                }
                String userMe = uu.getName();
                SparseArray<String> urray = uu.getmContentArray();
                highlightText(stgu.displayNameTxt, m.getDisplayName());
                // The remote user row follows the same zero/one/two-entry pattern as the local
                // user row, but uses bindStgUserContent.
                if (uu.getmContentArray().size() <= 0) {
                    stgu.firstTxt.setVisibility(View.GONE);
                    stgu.secondTxt.setVisibility(View.GONE);
                } else if (uu.getmContentArray().size() == 1) {
                    stgu.firstTxt.setVisibility(View.VISIBLE);
                    stgu.secondTxt.setVisibility(View.GONE);
                    int key = urray.keyAt(0);
                    bindStgUserContent(stgu.firstTxt, uu, key);
                } else if (uu.getmContentArray().size() >= 2) {
                    stgu.firstTxt.setVisibility(View.VISIBLE);
                    int key = urray.keyAt(0);
                    bindStgUserContent(stgu.firstTxt, uu, key);
                    stgu.secondTxt.setVisibility(View.VISIBLE);
                    key = urray.keyAt(1);
                    bindStgUserContent(stgu.secondTxt, uu, key);
                }

                boolean opt = (AccountManager2.getInstance().isAllowAutoAddFriend() | UserManager.getInstance().isMyFriend(
                        userMe));
                if (opt) {
                    stgu.opBtn.setText(ResourceUtils.getString(activity, R.string.chat_btn));
                } else if (UserManager.getInstance().isAddedUser(userMe)) {
                    stgu.opBtn.setText(ResourceUtils.getString(activity, R.string.add_again));
                } else {
                    stgu.opBtn.setText(ResourceUtils.getString(activity, R.string.add));
                }
                stgu.opBtn.setText(ResourceUtils.getString(activity, R.string.chat_btn));
                // The action button is always shown for remote users, and the t3 line is always
                // hidden for this type.
                stgu.opBtn.setVisibility(View.VISIBLE);
                stgu.thirdTxt.setVisibility(View.GONE);
                // Both the action button and the whole row carry the model as their tag, so each
                // listener can recover the result it was attached to.
                if (addUserListener != null) {
                    stgu.opBtn.setOnClickListener(addUserListener);
                    stgu.opBtn.setTag(m);
                }

                if (itemListener != null) {
                    stgu.itemView.setOnClickListener(itemListener);
                    stgu.itemView.setTag(m);
                }
                // The server line appears only when the name has a non-empty part after a '#'. For
                // example, "alice#s1" with akey id "123" shows "@123:s1", while "alice#" splits to
                // a single element and hides the line.
                if (!TextUtils.isEmpty(userMe) && userMe.contains("#") && userMe.split("#").length > 1) {
                    stgu.serverIdTxt.setVisibility(View.VISIBLE);
                    stgu.serverIdTxt.setText("@" + akey + ":" + userMe.split("#")[1]);
                } else {
                    stgu.serverIdTxt.setText("");
                    stgu.serverIdTxt.setVisibility(View.GONE);
                }
                break;
            case 14:
                loadAvatar(stgg.avatarImg, m);
                // Remote group rows show at most one content line; any entries beyond the
                // lowest-keyed one are ignored.
                StgGSearchResultModel stgGm = (StgGSearchResultModel) m;
                SparseArray<String> stgGarray = stgGm.getmContentArray();
                highlightText(stgg.displayNameTxt, m.getDisplayName());
                if (stgGm.getmContentArray().size() <= 0) {
                    stgg.firstTxt.setVisibility(View.GONE);
                    stgg.secondTxt.setVisibility(View.GONE);
                } else if (stgGm.getmContentArray().size() >= 1) {
                    stgg.firstTxt.setVisibility(View.VISIBLE);
                    stgg.secondTxt.setVisibility(View.GONE);
                    int key = stgGarray.keyAt(0);
                    bindStgGroupContent(stgg.firstTxt, stgGm, key);
                }
                if (joinGroupListener != null) {
                    stgg.opBtn.setOnClickListener(joinGroupListener);
                    stgg.opBtn.setTag(m);
                }
                // The button label is fixed to request_join; joinGroupListener, when set, receives
                // the model through the button's tag.
                stgg.opBtn.setText(ResourceUtils.getString(activity, R.string.request_join));
                if (itemListener != null) {
                    stgg.itemView.setOnClickListener(itemListener);
                    stgg.itemView.setTag(m);
                }
                break;
            case 15:
                String check_all4 = ResourceUtils.getString(activity, R.string.check_all);
                int size4 = m.getCount();
                String x_result4 = ResourceUtils.getString(activity, R.string.x_result);
                stggg.titleTxt.setText(check_all4 + " " + size4 + " " + x_result4);
                if (itemListener != null) {
                    stggg.itemView.setOnClickListener(itemListener);
                    stggg.itemView.setTag(m);
                }
                break;
            case 16:
                // check_all, size and x_result were declared under case 2. A switch body is a
                // single scope in Java, so they are reassigned here rather than redeclared.
                check_all = ResourceUtils.getString(activity, R.string.check_all);
                size = m.getCount();
                x_result = ResourceUtils.getString(activity, R.string.x_result);
                contactMoreHolder.titleTxt.setText(check_all + " " + size + " " + x_result);
                if (itemListener != null) {
                    contactMoreHolder.itemView.setOnClickListener(itemListener);
                    contactMoreHolder.itemView.setTag(m);
                }
                break;
            case 19:
                // Channel rows use the same zero/one/two-entry pattern as groups, formatted by
                // bindChannelContent.
                loadAvatar(channelHolder.avatarImg, m);
                ChannelSearchResultModel csearch = (ChannelSearchResultModel) m;
                SparseArray<String> carray2 = csearch.getmContentArray();
                highlightText(channelHolder.displayNameTxt, m.getDisplayName());
                if (csearch.getmContentArray().size() <= 0) {
                    channelHolder.firstTxt.setVisibility(View.GONE);
                    channelHolder.secondTxt.setVisibility(View.GONE);
                } else if (csearch.getmContentArray().size() == 1) {
                    channelHolder.firstTxt.setVisibility(View.VISIBLE);
                    int key = carray2.keyAt(0);
                    bindChannelContent(channelHolder.firstTxt, csearch, key);
                    channelHolder.secondTxt.setVisibility(View.GONE);
                } else if (csearch.getmContentArray().size() >= 2) {
                    channelHolder.firstTxt.setVisibility(View.VISIBLE);
                    channelHolder.secondTxt.setVisibility(View.VISIBLE);
                    int key = carray2.keyAt(0);
                    bindChannelContent(channelHolder.firstTxt, csearch, key);
                    key = carray2.keyAt(1);
                    bindChannelContent(channelHolder.secondTxt, csearch, key);
                }
                if (itemListener != null) {
                    channelHolder.itemView.setOnClickListener(itemListener);
                    channelHolder.itemView.setTag(m);
                }
                break;
            case 18:
                // These variables belong to case 4 and are reused for the same reason: the whole
                // switch shares one scope.
                check_all1 = ResourceUtils.getString(activity, R.string.check_all);
                size1 = m.getCount();
                x_result1 = ResourceUtils.getString(activity, R.string.x_result);
                channelMoreHolder.titleTxt.setText(check_all1 + " " + size1 + " " + x_result1);
                if (itemListener != null) {
                    channelMoreHolder.itemView.setOnClickListener(itemListener);
                    channelMoreHolder.itemView.setTag(m);
                }
                break;
            case 20:
                loadAvatar(stgchannel.avatarImg, m);
                // Remote channel row: the content lines are built like local channels, but through
                // bindStgChannelContent, and the button is labeled follow_channel.
                StgChannelSearchResultModel ccsearch = (StgChannelSearchResultModel) m;
                SparseArray<String> stgCarray = ccsearch.getmContentArray();
                highlightText(stgchannel.displayNameTxt, m.getDisplayName());
                if (ccsearch.getmContentArray().size() <= 0) {
                    stgchannel.firstTxt.setVisibility(View.GONE);
                    stgchannel.secondTxt.setVisibility(View.GONE);
                } else if (ccsearch.getmContentArray().size() == 1) {
                    stgchannel.firstTxt.setVisibility(View.VISIBLE);
                    stgchannel.secondTxt.setVisibility(View.GONE);
                    int key = stgCarray.keyAt(0);
                    bindStgChannelContent(stgchannel.firstTxt, ccsearch, key);
                } else if (ccsearch.getmContentArray().size() >= 2) {
                    stgchannel.firstTxt.setVisibility(View.VISIBLE);
                    int key = stgCarray.keyAt(0);
                    bindStgChannelContent(stgchannel.firstTxt, ccsearch, key);
                    stgchannel.secondTxt.setVisibility(View.VISIBLE);
                    key = stgCarray.keyAt(1);
                    bindStgChannelContent(stgchannel.secondTxt, ccsearch, key);
                }

                if (followChannelListener != null) {
                    stgchannel.opBtn.setOnClickListener(followChannelListener);
                    stgchannel.opBtn.setTag(m);
                }
                stgchannel.opBtn.setText(ResourceUtils.getString(activity, R.string.follow_channel));
                if (itemListener != null) {
                    stgchannel.itemView.setOnClickListener(itemListener);
                    stgchannel.itemView.setTag(m);
                }

                break;
            case 21:
                check_all = ResourceUtils.getString(activity, R.string.check_all);
                size = m.getCount();
                x_result = ResourceUtils.getString(activity, R.string.x_result);
                friendMoreHolder.titleTxt.setText(check_all + " " + size + " " + x_result);
                if (itemListener != null) {
                    friendMoreHolder.itemView.setOnClickListener(itemListener);
                    friendMoreHolder.itemView.setTag(m);
                }
                break;
            case 23:
                // Bot rows follow the channel pattern, with bindBotContent and the bot key codes.
                loadAvatar(botHolder.avatarImg, m);
                BotSearchResultModel bsearch = (BotSearchResultModel) m;
                SparseArray<String> barray2 = bsearch.getmContentArray();
                highlightText(botHolder.displayNameTxt, m.getDisplayName());
                if (bsearch.getmContentArray().size() <= 0) {
                    botHolder.firstTxt.setVisibility(View.GONE);
                    botHolder.secondTxt.setVisibility(View.GONE);
                } else if (bsearch.getmContentArray().size() == 1) {
                    botHolder.firstTxt.setVisibility(View.VISIBLE);
                    int key = barray2.keyAt(0);
                    bindBotContent(botHolder.firstTxt, bsearch, key);
                    botHolder.secondTxt.setVisibility(View.GONE);
                } else if (bsearch.getmContentArray().size() >= 2) {
                    botHolder.firstTxt.setVisibility(View.VISIBLE);
                    botHolder.secondTxt.setVisibility(View.VISIBLE);
                    int key = barray2.keyAt(0);
                    bindBotContent(botHolder.firstTxt, bsearch, key);
                    key = barray2.keyAt(1);
                    bindBotContent(botHolder.secondTxt, bsearch, key);
                }
                if (itemListener != null) {
                    botHolder.itemView.setOnClickListener(itemListener);
                    botHolder.itemView.setTag(m);
                }
                break;
            case 22:
                // The variables from case 4 are reused once more within the same switch scope.
                check_all1 = ResourceUtils.getString(activity, R.string.check_all);
                size1 = m.getCount();
                x_result1 = ResourceUtils.getString(activity, R.string.x_result);
                botMoreHolder.titleTxt.setText(check_all1 + " " + size1 + " " + x_result1);
                if (itemListener != null) {
                    botMoreHolder.itemView.setOnClickListener(itemListener);
                    botMoreHolder.itemView.setTag(m);
                }
                break;
            case 24:
                loadAvatar(stgbot.avatarImg, m);
                // Remote bot row: the follow_bot button hands the model to followBotListener
                // through its tag.
                StgBotSearchResultModel cbsearch = (StgBotSearchResultModel) m;
                SparseArray<String> cbarray = cbsearch.getmContentArray();
                highlightText(stgbot.displayNameTxt, m.getDisplayName());
                if (cbsearch.getmContentArray().size() <= 0) {
                    stgbot.firstTxt.setVisibility(View.GONE);
                    stgbot.secondTxt.setVisibility(View.GONE);
                } else if (cbsearch.getmContentArray().size() == 1) {
                    stgbot.firstTxt.setVisibility(View.VISIBLE);
                    stgbot.secondTxt.setVisibility(View.GONE);
                    int key = cbarray.keyAt(0);
                    bindStgBotContent(stgbot.firstTxt, cbsearch, key);
                } else if (cbsearch.getmContentArray().size() >= 2) {
                    stgbot.firstTxt.setVisibility(View.VISIBLE);
                    int key = cbarray.keyAt(0);
                    bindStgBotContent(stgbot.firstTxt, cbsearch, key);
                    stgbot.secondTxt.setVisibility(View.VISIBLE);
                    key = cbarray.keyAt(1);
                    bindStgBotContent(stgbot.secondTxt, cbsearch, key);
                }
                if (followBotListener != null) {
                    stgbot.opBtn.setOnClickListener(followBotListener);
                    stgbot.opBtn.setTag(m);
                }
                stgbot.opBtn.setText(ResourceUtils.getString(activity, R.string.follow_bot));
                if (itemListener != null) {
                    stgbot.itemView.setOnClickListener(itemListener);
                    stgbot.itemView.setTag(m);
                }
                break;
            case 25:
                // The case 6 variables are reused for the extra summary row.
                check_all2 = ResourceUtils.getString(activity, R.string.check_all);
                size2 = m.getCount();
                x_result2 = ResourceUtils.getString(activity, R.string.x_result);
                extraMoreHolder.titleTxt.setText(check_all2 + " " + size2 + " " + x_result2);
                if (itemListener != null) {
                    extraMoreHolder.itemView.setOnClickListener(itemListener);
                    extraMoreHolder.itemView.setTag(m);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Trims str around a keyword spanning indexOfKeyWord to lastOfKeyWord, keeping contextLength
     * characters on each side and adding "..." where text is dropped. For example, with
     * contextLength 3, "abcdefghij" and keyword "bc" (1 to 3) give "abcdef...". "abcdefg" with
     * "ef" (4 to 6) gives "...bcdefg", because after the prefix cut no more than 3 characters
     * remain past index 6.
     */
    private String abbreviate(int indexOfKeyWord, int lastOfKeyWord, String str) {
        String res = str;
        // A start of -1, meaning the keyword was not found, never exceeds contextLength, so no
        // prefix is cut in that case.
        if (indexOfKeyWord > contextLength) {
            res = "..." + str.substring(indexOfKeyWord - contextLength);
        }

        if ((contextLength + lastOfKeyWord) < res.length()) {
            res = res.substring(0, lastOfKeyWord + contextLength) + "...";
        }

        return res;
    }

    /**
     * Colors the first match of searchKeyWords in the lower-cased name. The keyword is compared as
     * given, so it only matches when it is already lower case. For example, "Alice" with keyword
     * "li" finds index 1 and colors characters 1 to 3; with no match the name is shown uncolored.
     */
    private void highlightText(TextView nick, String nickName) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(nickName);
        int indexOfKeyWord = nickName.toLowerCase().indexOf(searchKeyWords);

        if (-1 != indexOfKeyWord) {
            int color = activity.getResources().getColor(R.color.main_green);
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at the span's end take the color; text
            // inserted at its start does not.
            spannableStringBuilder.setSpan(span, indexOfKeyWord, indexOfKeyWord +
                    searchKeyWords.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        nick.setText(spannableStringBuilder);
    }

    /**
     * The logged-in account is resolved through getUserMe, and anyone else by name through
     * getUserInfoByName. If neither finds a user, the default male image is shown and Glide is not
     * called.
     */
    private void loadUserAvatar(ImageView avatar, SearchResultModel m) {
        User user = null;
        if (AccountManager2.getInstance().getUsername().equals(m.getName())) {
            user = UserManager.getInstance().getUserMe();
        } else {
            user = UserManager.getInstance().getUserInfoByName(m.getName(), false, false);
        }
        if (user == null) {
            Log.w("SearchResultAdapter", "user is null some error happened");
            avatar.setImageResource(R.drawable.ic_default_male);
            return;
        }
        GlideImageManager.getInstance().displayUserAvatar(user, avatar);
    }

    /**
     * Groups are looked up by their simple name; an unknown name falls back to the default group
     * image.
     */
    private void loadGroupAvatar(ImageView avatar, SearchResultModel m) {
        Group group = GroupManager.getInstance().getGroupBySimpleName(m.getName());
        if (group == null) {
            Log.w("SearchResultAdapter", "group is null some error happened");
            avatar.setImageResource(R.drawable.ic_default_group);
            return;
        }
        GlideImageManager.getInstance().displayGroupAvatar(group, avatar);
    }

    /**
     * Remote-search users come from the manager's temporary user store rather than from contacts,
     * so they resolve without being saved locally.
     */
    private void loadTempUserAvatar(ImageView avatar, SearchResultModel m) {
        User user = UserManager.getInstance().getOneTempUser(m.getName());
        if (user == null) {
            Log.w("SearchResultAdapter", " stg user is null some error happened");
            avatar.setImageResource(R.drawable.ic_default_male);
            return;
        }
        GlideImageManager.getInstance().displayUserAvatar(user, avatar);
    }

    /**
     * Remote-search groups are resolved from the temporary group store, with the default group
     * image when absent.
     */
    private void loadTempGroupAvatar(ImageView avatar, SearchResultModel m) {
        Group group = GroupManager.getInstance().getOneGroupFromTempGroup(m.getName());
        if (group == null) {
            Log.w("SearchResultAdapter", "stg group is null some error happened");
            avatar.setImageResource(R.drawable.ic_default_group);
            return;
        }
        GlideImageManager.getInstance().displayGroupAvatar(group, avatar);
    }

    /**
     * Local channels load by their avatarKey; a missing channel shows the default channel image.
     */
    private void loadChannelAvatar(ImageView avatar, SearchResultModel m) {
        AKChannel channel = ChannelManager.getSingleton().getChannelByName(m.getName());
        if (channel == null) {
            Log.w("SearchResultAdapter", "channel is null some error happened");
            avatar.setImageResource(R.drawable.ic_default_channel);
            return;
        }
        GlideImageManager.getInstance().displayChannel(channel.avatarKey, avatar);
    }

    /**
     * Custom bots pass ai_bot_head as the third argument to displayBot, and other bots pass
     * ic_default_bot. A missing bot shows ic_default_bot directly.
     */
    private void loadBotAvatar(ImageView avatar, SearchResultModel m) {
        AKBot bot = BotManager.getSingleton().getBotByName(m.getName());
        if (bot == null) {
            Log.w("SearchResultAdapter", "channel is null some error happened");
            avatar.setImageResource(R.drawable.ic_default_bot);
            return;
        }
        GlideImageManager.getInstance().displayBot(bot.avatarKey, avatar, bot.isCustom ? R.drawable.ai_bot_head : R.drawable.ic_default_bot);
    }

    /**
     * Remote channels come from the temporary channel store, with the same default image as local
     * ones.
     */
    private void loadTempChannelAvatar(ImageView avatar, SearchResultModel m) {
        AKChannel channel = ChannelManager.getSingleton().getTempChannelByName(m.getName());
        if (channel == null) {
            Log.w("SearchResultAdapter", "stg channel is null some error happened");
            avatar.setImageResource(R.drawable.ic_default_channel);
            return;
        }
        GlideImageManager.getInstance().displayChannel(channel.avatarKey, avatar);
    }

    /**
     * Remote bots come from the temporary bot store and pick their third displayBot argument the
     * same way as local bots.
     */
    private void loadTempBotAvatar(ImageView avatar, SearchResultModel m) {
        AKBot bot = BotManager.getSingleton().getTempBotByName(m.getName());
        if (bot == null) {
            Log.w("SearchResultAdapter", "stg bot is null some error happened");
            avatar.setImageResource(R.drawable.ic_default_bot);
            return;
        }
        GlideImageManager.getInstance().displayBot(bot.avatarKey, avatar, bot.isCustom ? R.drawable.ai_bot_head : R.drawable.ic_default_bot);
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the reference is swapped and the
     * ListView is told to rebind, which also picks up any listener or keyword changes.
     */
    public void refreshList(List<SearchResultModel> list) {
        if (list != null) {
            this.results = list;
            notifyDataSetChanged();
        }
    }

    /**
     * List.remove(Object) drops the first element equal to part. The view is refreshed only when
     * something was actually removed, and the boolean tells the caller which happened.
     */
    public boolean removeAResult(SearchResultModel part) {
        if (part == null) {
            Log.w("SearchResultAdapter", "result is null remove failed");
            return false;
        }
        boolean success = results.remove(part);
        if (success) {
            notifyDataSetChanged();
        }
        return success;
    }

    /**
     * Used by the action button on remote user rows (type 13).
     */
    public void setmAddUserListener(View.OnClickListener listener) {
        this.addUserListener = listener;
    }

    /**
     * Shared click handler for every row type except headers. The clicked view's tag holds its
     * SearchResultModel.
     */
    public void setmItemListener(View.OnClickListener listener) {
        this.itemListener = listener;
    }

    /**
     * Handler for the national sub-row of the type 17 row.
     */
    public void setmItemListenerN(View.OnClickListener listener) {
        this.itemListenerN = listener;
    }

    /**
     * Handler for the local sub-row of the type 17 row.
     */
    public void setmItemListenerL(View.OnClickListener listener) {
        this.itemListenerL = listener;
    }

    /**
     * Used by the follow button on remote channel rows (type 20).
     */
    public void setmFollowChannelListener(View.OnClickListener listener) {
        this.followChannelListener = listener;
    }

    /**
     * Used by the follow button on remote bot rows (type 24).
     */
    public void setFollowBotListener(View.OnClickListener listener) {
        this.followBotListener = listener;
    }

    /**
     * Used by the request-join button on remote group rows (type 14).
     */
    public void setmJoinGroupListener(View.OnClickListener listener) {
        this.joinGroupListener = listener;
    }

    /**
     * The matching keyword. Every helper searches for it in lower-cased text and uses its length
     * for span ends, so it should be set before rows are bound and followed by a refresh.
     */
    public void setmSearchKeyWords(String key) {
        this.searchKeyWords = key;
    }

    /**
     * The keyword as displayed. It appears only in the type 17 row's prompts and in the phone
     * check that decides whether that row's sub-rows show.
     */
    public void setmShowSearchKeyWords(String key) {
        this.showSearchKeyWords = key;
    }

    /**
     * Routes each result type to its avatar source. Call-log rows (10) use the user lookup,
     * message rows (5) choose by chat type, and types with no case here leave the ImageView
     * untouched.
     */
    protected void loadAvatar(ImageView avatar, SearchResultModel m) {
        if (m == null) {
            Log.w("SearchResultAdapter", " m is null some error happened");
            return;
        }
        switch (m.getType()) {
            case 1:
            case 10:
                loadUserAvatar(avatar, m);
                break;
            case 3:
                loadGroupAvatar(avatar, m);
                break;
            case 13:
                loadTempUserAvatar(avatar, m);
                break;
            case 14:
                loadTempGroupAvatar(avatar, m);
                break;
            // A message result's avatar follows its chat type: group, single user, channel or bot.
            // Any other chat type loads nothing.
            case 5:
                MSearchResultModel mr = (MSearchResultModel) m;
                String type = mr.getmChatType();
                if ("group".equals(type)) {
                    loadGroupAvatar(avatar, m);
                } else if ("single".equals(type)) {
                    loadUserAvatar(avatar, m);
                } else if ("channel".equals(type)) {
                    loadChannelAvatar(avatar, m);
                } else if ("bot".equals(type)) {
                    loadBotAvatar(avatar, m);
                }
                break;
            case 19:
                loadChannelAvatar(avatar, m);
                break;
            case 20:
                loadTempChannelAvatar(avatar, m);
                break;
            case 23:
                loadBotAvatar(avatar, m);
                break;
            case 24:
                loadTempBotAvatar(avatar, m);
                break;
        }
    }

    /**
     * Builds "label:value" for one user field code, with the keyword colored. The highlight start
     * is the keyword's index in the abbreviated value plus the label length plus 1 for ':'. For
     * example, label "Nickname" (8 chars), value "bob" and keyword "bo" give start 9 and end 11 in
     * "Nickname:bob". Also fills or hides the org line.
     */
    private void bindUserContent(TextView nick, TextView orgT, USearchResultModel um, int key, User user) {
        if (um == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String key_str_show;
        switch (key) {
            case 4097:
                key_str_show = ResourceUtils.getString(activity, R.string.mobile_no);
                break;
            case 4098:
                key_str_show = ResourceUtils.getString(activity, R.string.asimid);
                break;
            case 4099:
                key_str_show = ResourceUtils.getString(activity, R.string.nickname);
                break;
            case 4100:
                key_str_show = ResourceUtils.getString(activity, R.string.signature);
                break;
            case 4101:
                key_str_show = ResourceUtils.getString(activity, R.string.region);
                break;
            default:
                key_str_show = "";
                break;
        }
        StringBuilder show = new StringBuilder(key_str_show + ":");
        String value = um.getmContentArray().get(key);
        if (key == 4097) {
            // The phone number is reformatted for display before matching, so the highlight is
            // found in the formatted text rather than in the stored digits.
            value = AkeyChatUtils.newShowPhone(value, AccountManager2.getInstance().getCountryBeanByPhone(value));
        }
        int indexOfKeyWord = value.toLowerCase().indexOf(searchKeyWords);

        //在合适的地方开始截取
        String abbr_value = abbreviate(indexOfKeyWord, indexOfKeyWord + searchKeyWords.length(), value);

        //找到要高亮显示关键字的开始位置
        int indexOfAbbrKeyWord = abbr_value.toLowerCase().indexOf(searchKeyWords) + key_str_show.length() + 1;
        // The span end is the start plus the keyword length, in the same coordinates as the shown
        // string.
        int lastOfAbbrKeyWord = indexOfAbbrKeyWord + searchKeyWords.length();

        show.append(abbr_value);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(show.toString());
        int color = activity.getResources().getColor(R.color.main_green);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannableStringBuilder.setSpan(span, indexOfAbbrKeyWord, lastOfAbbrKeyWord, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        nick.setText(spannableStringBuilder);
        // The org line depends only on the user, not on the field code, so binding two lines
        // writes the same org value both times.
        String userOrgName = OrgDepartmentManger.getUserSimpleOrgName(user);
        if(TextUtils.isEmpty(userOrgName)){
            orgT.setVisibility(View.GONE);
        }else {
            orgT.setText(userOrgName);
            orgT.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same "label:value" formatting for group field codes. Code 4354 instead lists member names
     * from a JSON array and colors the keyword in each name.
     */
    private void bindGroupContent(TextView nick, GSearchResultModel gm, int key) {
        if (gm == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String key_str_show;
        switch (key) {
            case 4353:
                key_str_show = ResourceUtils.getString(activity, R.string.group_akey_id);
                break;
            case 4354:
                String memberTitle = ResourceUtils.getString(activity, R.string.include_mem);
                // The member list starts with the include_mem title and ':', followed by the names
                // joined by the splitflag string.
                StringBuilder contentValue = new StringBuilder(memberTitle + ":");
                String value = gm.getmContentArray().get(key);
                int color = activity.getResources().getColor(R.color.main_green);
                JSONArray nameArray = JSON.parseArray(value);
                int[] positions = new int[nameArray.size()];
                for(int v = 0; v <nameArray.size(); v ++){
                    if (v > 0 && (v < nameArray.size())) {
                        contentValue.append(ResourceUtils.getString(activity,R.string.splitflag));
                    }
                    String name = nameArray.getString(v);
                    // Records each name's keyword start as an offset into the string built so far.
                    // For example, title "Members" with names ["bob","abo"], keyword "bo" and a
                    // one-character separator gives starts 8 and 13 in "Members:bob,abo".
                    int indexOfKeyWord = contentValue.length() + name.toLowerCase().indexOf(searchKeyWords);
                    positions[v] = indexOfKeyWord;
                    contentValue.append(name);
                }
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(contentValue.toString());

                // Every recorded start gets its own span of keyword length, so all names show
                // their match.
                for(int v = 0; v < positions.length; v++){
                    int startPosition = positions[v];
                    ForegroundColorSpan span = new ForegroundColorSpan(color);
                    spannableStringBuilder.setSpan(span, startPosition, startPosition + searchKeyWords.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                nick.setText(spannableStringBuilder);
                // The member-list case sets its text itself and returns, skipping the shared label
                // path below.
                return;
            case 4355:
                key_str_show = ResourceUtils.getString(activity, R.string.group_description);
                break;
            default:
                key_str_show = "";
                break;
        }
        StringBuilder show = new StringBuilder(key_str_show + ":");
        String value = gm.getmContentArray().get(key);
        // Same offset method as bindUserContent: index in the abbreviated value, plus label
        // length, plus one for ':'.
        int indexOfKeyWord = value.toLowerCase().indexOf(searchKeyWords);

        //在合适的地方开始截取
        String abbr_value = abbreviate(indexOfKeyWord, indexOfKeyWord + searchKeyWords.length(), value);

        //找到要高亮显示关键字的开始位置
        int indexOfAbbrKeyWord = abbr_value.toLowerCase().indexOf(searchKeyWords) + key_str_show.length() + 1;
        int lastOfAbbrKeyWord = indexOfAbbrKeyWord + searchKeyWords.length();

        show.append(abbr_value);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(show.toString());
        int color = activity.getResources().getColor(R.color.main_green);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannableStringBuilder.setSpan(span, indexOfAbbrKeyWord, lastOfAbbrKeyWord, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        nick.setText(spannableStringBuilder);
    }

    /**
     * Builds a message preview for one content key. Key 4609 adds the sender as a prefix: the
     * "you" string for the logged-in account, else the looked-up display name, or an empty name
     * when the sender is unknown.
     */
    private void bindMessageContent(TextView content, MSearchResultModel mm, int key) {
        if (mm == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String display_name;
        switch (key) {
            case 4609:
                String name = mm.getmSrc();
                if (AccountManager2.getInstance().getUsername().equals(name)) {
                    display_name = ResourceUtils.getString(activity, R.string.you);
                } else {
                    User _u = UserManager.getInstance().getUserInfoByName(name, false, false);
                    if (_u != null) {
                        display_name = _u.getDisplayName();
                    } else {
                        display_name = "";
                    }

                }
                break;
            default:
                // Other keys keep StringUtils.getEmptyStr(), which the check below treats as
                // "no sender", so no prefix or ":" is written.
                display_name = StringUtils.getEmptyStr();
                break;
        }
        StringBuilder show = new StringBuilder();
        // length of the ":" after the sender name, if one is shown
        int separatorLength = 0;
        if (!StringUtils.getEmptyStr().equals(display_name)) {
            show.append(display_name).append(":");
            separatorLength = 1;
        }
        // Three outcomes. More than one matching message shows a count string and drops the
        // prefix. A never_burn message shows the highlighted text. A burn_after_read message shows
        // the prefix and a fixed notice instead of the content; other destroy values leave the
        // view as it was.
        if (mm.getmMsgCount() > 1) {
            content.setText(ResourceUtils.getString(activity, R.string.x_relate_chat_record, mm.getmMsgCount()));
        } else if ("never_burn".equals(mm.getmDestroy())) {
            String value = mm.getmContentArray().get(key);
            // The highlight start includes the prefix. With prefix "Bob:" and value "hello world",
            // keyword "lo" starts at 3+3+1=7 and ends at 9 in "Bob:hello world".
            int indexOfAbbrKeyWord = value.toLowerCase().indexOf(searchKeyWords) + display_name.length() + separatorLength;
            int lastOfAbbrKeyWord = indexOfAbbrKeyWord + searchKeyWords.length();
            // Text more than contextLength characters past the keyword is cut off, without "...".
            // For example, "hello wonderful" with prefix "Bob:" and keyword "lo" is cut to "hello
            // wo".
            if ((contextLength + lastOfAbbrKeyWord) < value.length()) {
                value = value.substring(0, lastOfAbbrKeyWord + contextLength - display_name.length() - separatorLength);
            }
            show.append(value);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(show.toString());
            int color = activity.getResources().getColor(R.color.main_green);
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            spannableStringBuilder.setSpan(span, indexOfAbbrKeyWord, lastOfAbbrKeyWord, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            content.setText(spannableStringBuilder);
        } else if ("burn_after_read".equals(mm.getmDestroy())) {
            show.append(ResourceUtils.getString(activity, R.string.this_is_should_burn_msg));
            content.setText(show.toString());
        }
    }

    /**
     * Call-log field codes 5122 to 5124 map to id, mobile and nickname labels; the value is then
     * abbreviated and highlighted like the other content lines.
     */
    private void bindCallLogContent(TextView nick, CSearchResultModel cm, int key) {
        if (cm == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String key_str_show;
        switch (key) {
            case 5122:
                key_str_show = ResourceUtils.getString(activity, R.string.asimid);
                break;
            case 5123:
                key_str_show = ResourceUtils.getString(activity, R.string.mobile_no);
                break;
            case 5124:
                key_str_show = ResourceUtils.getString(activity, R.string.nickname);
                break;
            default:
                key_str_show = StringUtils.getEmptyStr();
                break;
        }
        StringBuilder show = new StringBuilder(key_str_show + ":");
        String value = cm.getmContentArray().get(key);
        int indexOfKeyWord = value.toLowerCase().indexOf(searchKeyWords);

        //在合适的地方开始截取
        String abbr_value = abbreviate(indexOfKeyWord, indexOfKeyWord + searchKeyWords.length(), value);

        //找到要高亮显示关键字的开始位置
        int indexOfAbbrKeyWord = abbr_value.toLowerCase().indexOf(searchKeyWords) + key_str_show.length() + 1;
        int lastOfAbbrKeyWord = indexOfAbbrKeyWord + searchKeyWords.length();

        show.append(abbr_value);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(show.toString());
        int color = activity.getResources().getColor(R.color.main_green);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannableStringBuilder.setSpan(span, indexOfAbbrKeyWord, lastOfAbbrKeyWord, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        nick.setText(spannableStringBuilder);
    }

    /**
     * Remote user content line. It uses the same user field codes as bindUserContent but does not
     * reformat the phone number and sets no org line.
     */
    private void bindStgUserContent(TextView nick, StgUSearchResultModel um, int key) {
        if (um == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        um.getName();
        String key_str_show;
        switch (key) {
            case 4097:
                key_str_show = ResourceUtils.getString(activity, R.string.mobile_no);
                break;
            case 4098:
                key_str_show = ResourceUtils.getString(activity, R.string.asimid);
                break;
            case 4101:
                key_str_show = ResourceUtils.getString(activity, R.string.region);
                break;
            case 4099:
                key_str_show = ResourceUtils.getString(activity, R.string.nickname);
                break;
            case 4100:
                key_str_show = ResourceUtils.getString(activity, R.string.signature);
                break;
            default:
                key_str_show = StringUtils.getEmptyStr();
                break;
        }
        StringBuilder show = new StringBuilder(key_str_show + ":");
        String value = um.getmContentArray().get(key);
        // A remote phone number longer than the keyword is replaced by the hide_phone text. For
        // example, a keyword of 4 digits against an 11-digit number shows the placeholder, so only
        // a keyword as long as the stored number shows the number itself.
        if (key == 4097 && um.getmContentArray().get(4097).length() > searchKeyWords.length()) {
            show.append(StringUtils.getStrByResId(R.string.hide_phone));
            nick.setText(show.toString());
            return;
        }
        String keyword = searchKeyWords;
        // When StringUtils.isContainsSplicerName accepts the keyword, only the part before the
        // first ':' is matched and highlighted.
        if (StringUtils.isContainsSplicerName(keyword)) {
            keyword = searchKeyWords.split(":")[0];
        }
        int indexOfKeyWord = value.toLowerCase().indexOf(keyword);

        //在合适的地方开始截取
        String abbr_value = abbreviate(indexOfKeyWord, indexOfKeyWord + keyword.length(), value);

        //找到要高亮显示关键字的开始位置
        int indexOfAbbrKeyWord = abbr_value.toLowerCase().indexOf(keyword) + key_str_show.length() + 1;
        // The span length follows the possibly shortened keyword, not the full searchKeyWords.
        int lastOfAbbrKeyWord = indexOfAbbrKeyWord + keyword.length();

        show.append(abbr_value);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(show.toString());
        int color = activity.getResources().getColor(R.color.main_green);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannableStringBuilder.setSpan(span, indexOfAbbrKeyWord, lastOfAbbrKeyWord, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        nick.setText(spannableStringBuilder);
    }

    /**
     * Remote group content, with the same codes and layout as bindGroupContent. In the member
     * list, though, names are searched as given rather than lower-cased.
     */
    private void bindStgGroupContent(TextView nick, StgGSearchResultModel gm, int key) {
        if (gm == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String key_str_show;
        switch (key) {
            case 4353:
                key_str_show = ResourceUtils.getString(activity, R.string.group_akey_id);
                break;
            case 4354:
                String memberTitle = ResourceUtils.getString(activity, R.string.include_mem);
                StringBuilder contentValue = new StringBuilder(memberTitle + ":");
                String value = gm.getmContentArray().get(key);
                int color = activity.getResources().getColor(R.color.main_green);
                JSONArray nameArray = JSON.parseArray(value);
                int[] positions = new int[nameArray.size()];
                for(int v = 0; v <nameArray.size(); v ++){
                    if (v > 0 && (v < nameArray.size())) {
                        contentValue.append(ResourceUtils.getString(activity,R.string.splitflag));
                    }
                    String name = nameArray.getString(v);
                    // Offset of this name's keyword match within the text built so far, using a
                    // case-sensitive search.
                    int indexOfKeyWord = contentValue.length() + name.indexOf(searchKeyWords);
                    positions[v] = indexOfKeyWord;
                    contentValue.append(name);
                }
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(contentValue.toString());

                for(int v = 0; v < positions.length; v++){
                    int startPosition = positions[v];
                    ForegroundColorSpan span = new ForegroundColorSpan(color);
                    spannableStringBuilder.setSpan(span, startPosition, startPosition + searchKeyWords.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                nick.setText(spannableStringBuilder);
                return;
            case 4355:
                key_str_show = ResourceUtils.getString(activity, R.string.group_description);
                break;
            default:
                key_str_show = StringUtils.getEmptyStr();
                break;
        }
        StringBuilder show = new StringBuilder(key_str_show + ":");
        String value = gm.getmContentArray().get(key);
        int indexOfKeyWord = value.toLowerCase().indexOf(searchKeyWords);

        //在合适的地方开始截取
        String abbr_value = abbreviate(indexOfKeyWord, indexOfKeyWord + searchKeyWords.length(), value);

        //找到要高亮显示关键字的开始位置
        int indexOfAbbrKeyWord = abbr_value.toLowerCase().indexOf(searchKeyWords) + key_str_show.length() + 1;
        int lastOfAbbrKeyWord = indexOfAbbrKeyWord + searchKeyWords.length();

        show.append(abbr_value);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(show.toString());
        int color = activity.getResources().getColor(R.color.main_green);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannableStringBuilder.setSpan(span, indexOfAbbrKeyWord, lastOfAbbrKeyWord, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        nick.setText(spannableStringBuilder);
    }

    /**
     * Remote channel field codes 5377 to 5380 map to channel id, organization, intro and name
     * labels, formatted like the local channel line.
     */
    private void bindStgChannelContent(TextView nick, StgChannelSearchResultModel gm, int key) {
        if (gm == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String key_str_show;
        switch (key) {
            case 5377:
                key_str_show = ResourceUtils.getString(activity, R.string.channel_id);
                break;
            case 5378:
                key_str_show = ResourceUtils.getString(activity, R.string.channel_org);
                break;
            case 5379:
                key_str_show = ResourceUtils.getString(activity, R.string.channel_intro);
                break;
            case 5380:
                key_str_show = ResourceUtils.getString(activity, R.string.channel_name);
                break;
            default:
                key_str_show = StringUtils.getEmptyStr();
                break;
        }
        StringBuilder show = new StringBuilder(key_str_show + ":");
        String value = gm.getmContentArray().get(key);
        int indexOfKeyWord = value.toLowerCase().indexOf(searchKeyWords);

        //在合适的地方开始截取
        String abbr_value = abbreviate(indexOfKeyWord, indexOfKeyWord + searchKeyWords.length(), value);

        //找到要高亮显示关键字的开始位置
        int indexOfAbbrKeyWord = abbr_value.toLowerCase().indexOf(searchKeyWords) + key_str_show.length() + 1;
        int lastOfAbbrKeyWord = indexOfAbbrKeyWord + searchKeyWords.length();

        show.append(abbr_value);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(show.toString());
        int color = activity.getResources().getColor(R.color.main_green);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannableStringBuilder.setSpan(span, indexOfAbbrKeyWord, lastOfAbbrKeyWord, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        nick.setText(spannableStringBuilder);
    }

    /**
     * Local channel content line, using the same field codes and labels as bindStgChannelContent.
     */
    private void bindChannelContent(TextView nick, ChannelSearchResultModel gm, int key) {
        if (gm == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String key_str_show;
        switch (key) {
            case 5377:
                key_str_show = ResourceUtils.getString(activity, R.string.channel_id);
                break;
            case 5378:
                key_str_show = ResourceUtils.getString(activity, R.string.channel_org);
                break;
            case 5379:
                key_str_show = ResourceUtils.getString(activity, R.string.channel_intro);
                break;
            case 5380:
                key_str_show = ResourceUtils.getString(activity, R.string.channel_name);
                break;
            default:
                key_str_show = StringUtils.getEmptyStr();
                break;
        }
        StringBuilder show = new StringBuilder(key_str_show + ":");
        String value = gm.getmContentArray().get(key);
        int indexOfKeyWord = value.toLowerCase().indexOf(searchKeyWords);

        //在合适的地方开始截取
        String abbr_value = abbreviate(indexOfKeyWord, indexOfKeyWord + searchKeyWords.length(), value);

        //找到要高亮显示关键字的开始位置
        int indexOfAbbrKeyWord = abbr_value.toLowerCase().indexOf(searchKeyWords) + key_str_show.length() + 1;
        int lastOfAbbrKeyWord = indexOfAbbrKeyWord + searchKeyWords.length();

        show.append(abbr_value);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(show.toString());
        int color = activity.getResources().getColor(R.color.main_green);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannableStringBuilder.setSpan(span, indexOfAbbrKeyWord, lastOfAbbrKeyWord, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        nick.setText(spannableStringBuilder);
    }

    /**
     * Bot field codes 5381 to 5383 map to id, description and name labels; other codes get an
     * empty label.
     */
    private void bindBotContent(TextView nick, BotSearchResultModel gm, int key) {
        if (gm == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String key_str_show;
        switch (key) {
            case 5381:
                key_str_show = ResourceUtils.getString(activity, R.string.bot_id);
                break;
            case 5382:
                key_str_show = ResourceUtils.getString(activity, R.string.bot_des);
                break;
            case 5383:
                key_str_show = ResourceUtils.getString(activity, R.string.bot_name);
                break;
            default:
                key_str_show = StringUtils.getEmptyStr();
                break;
        }
        StringBuilder show = new StringBuilder(key_str_show + ":");
        String value = gm.getmContentArray().get(key);
        int indexOfKeyWord = value.toLowerCase().indexOf(searchKeyWords);

        //在合适的地方开始截取
        String abbr_value = abbreviate(indexOfKeyWord, indexOfKeyWord + searchKeyWords.length(), value);

        //找到要高亮显示关键字的开始位置
        int indexOfAbbrKeyWord = abbr_value.toLowerCase().indexOf(searchKeyWords) + key_str_show.length() + 1;
        int lastOfAbbrKeyWord = indexOfAbbrKeyWord + searchKeyWords.length();

        show.append(abbr_value);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(show.toString());
        int color = activity.getResources().getColor(R.color.main_green);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannableStringBuilder.setSpan(span, indexOfAbbrKeyWord, lastOfAbbrKeyWord, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        nick.setText(spannableStringBuilder);
    }

    /**
     * Remote bot content line, with the same codes and formatting as bindBotContent.
     */
    private void bindStgBotContent(TextView nick, StgBotSearchResultModel gm, int key) {
        if (gm == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String key_str_show;
        switch (key) {
            case 5381:
                key_str_show = ResourceUtils.getString(activity, R.string.bot_id);
                break;
            case 5382:
                key_str_show = ResourceUtils.getString(activity, R.string.bot_des);
                break;
            case 5383:
                key_str_show = ResourceUtils.getString(activity, R.string.bot_name);
                break;
            default:
                key_str_show = StringUtils.getEmptyStr();
                break;
        }
        StringBuilder show = new StringBuilder(key_str_show + ":");
        String value = gm.getmContentArray().get(key);
        int indexOfKeyWord = value.toLowerCase().indexOf(searchKeyWords);

        //在合适的地方开始截取
        String abbr_value = abbreviate(indexOfKeyWord, indexOfKeyWord + searchKeyWords.length(), value);

        //找到要高亮显示关键字的开始位置
        int indexOfAbbrKeyWord = abbr_value.toLowerCase().indexOf(searchKeyWords) + key_str_show.length() + 1;
        int lastOfAbbrKeyWord = indexOfAbbrKeyWord + searchKeyWords.length();

        show.append(abbr_value);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(show.toString());
        int color = activity.getResources().getColor(R.color.main_green);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannableStringBuilder.setSpan(span, indexOfAbbrKeyWord, lastOfAbbrKeyWord, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        nick.setText(spannableStringBuilder);
    }

    /**
     * Holder for remote user rows (type 13). itemView is the clickable R.id.view child, not the
     * root that getView returns.
     */
    class StgUserHolder {

        private View itemView;

        private ImageView avatarImg;

        private TextView displayNameTxt, firstTxt, secondTxt, serverIdTxt, thirdTxt;
        private Button opBtn;
    }

    /**
     * Holder for remote group rows (type 14); its button carries joinGroupListener.
     */
    class StgGroupHolder {

        private View itemView;

        private ImageView avatarImg;

        private TextView displayNameTxt, firstTxt, secondTxt;
        private Button opBtn;
    }

    /**
     * Holder for the remote-group summary row (type 15).
     */
    class StgGroupMoreHolder {
        private View itemView;

        private TextView titleTxt;
    }

    /**
     * Holder for local user rows (type 1). orgTxt exists only in this holder among users of the
     * shared layout.
     */
    class UserHolder {
        private View itemView;

        private ImageView avatarImg;

        private TextView displayNameTxt, firstTxt, orgTxt, secondTxt;
    }

    /**
     * Holder for the user summary row (type 2).
     */
    class UserMoreHolder {
        private View itemView;

        private TextView titleTxt;
    }

    /**
     * Holder for local group rows (type 3).
     */
    class GroupHolder {

        private View itemView;

        private ImageView avatarImg;

        private TextView displayNameTxt, firstTxt, secondTxt;
    }

    /**
     * Holder for the group summary row (type 4).
     */
    class GroupMoreHolder {
        private View itemView;

        private TextView titleTxt;
    }

    /**
     * Holder for message rows (type 5), which have a single content line.
     */
    class MessageHolder {

        private View itemView;

        private ImageView avatarImg;

        private TextView displayNameTxt, contentTxt;
    }

    /**
     * Holder for the message summary row (type 6).
     */
    class MessageMoreHolder {
        private View itemView;

        private TextView titleTxt;
    }

    /**
     * Holder for call-log rows (type 10).
     */
    class CallLogHolder {

        private View itemView;

        private ImageView avatarImg;

        private TextView displayNameTxt, firstTxt, secondTxt;
    }

    /**
     * Holder for the call-log summary row (type 11).
     */
    class CallLogMoreHolder {
        private View itemView;

        private TextView titleTxt;
    }

    /**
     * Holder for category header rows (type 12); it has no itemView because headers are not
     * clickable.
     */
    class TitleHolder {
        private TextView categoryTitleTxt;
    }

    /**
     * Holder for the contact summary row (type 16).
     */
    class ContactMoreHolder {
        private View itemView;

        private TextView titleTxt;
    }

    /**
     * Holder for the type 17 row: a title plus two sub-rows, each a view and its text, with their
     * own listeners.
     */
    class NationalMoreHolder {
        private View itemView;
        private TextView titleTxt;
        private View nationalView;
        private TextView nationalTitleTxt;
        private View localView;
        private TextView localTitleTxt;
    }

    /**
     * Holder for local channel rows (type 19).
     */
    class ChannelHolder {
        private View itemView;

        private ImageView avatarImg;

        private TextView displayNameTxt, firstTxt, secondTxt;
    }

    /**
     * Holder for the channel summary row (type 18).
     */
    class ChannelMoreHolder {
        private View itemView;

        private TextView titleTxt;
    }

    /**
     * Holder for remote channel rows (type 20); its button carries followChannelListener.
     */
    class StgChannelHolder {
        private View itemView;

        private ImageView avatarImg;

        private TextView displayNameTxt, firstTxt, secondTxt;

        private Button opBtn;
    }

    /**
     * Holder for the friend summary row (type 21).
     */
    class FriendMoreHolder {
        private View itemView;

        private TextView titleTxt;
    }

    /**
     * Holder for local bot rows (type 23).
     */
    class BotHolder {

        private View itemView;

        private ImageView avatarImg;

        private TextView displayNameTxt, firstTxt, secondTxt;
    }

    /**
     * Holder for the bot summary row (type 22).
     */
    class BotMoreHolder {
        private View itemView;

        private TextView titleTxt;
    }

    /**
     * Holder for remote bot rows (type 24); its button carries followBotListener.
     */
    class StgBotHolder {
        private View itemView;

        private ImageView avatarImg;

        private TextView displayNameTxt, firstTxt, secondTxt;

        private Button opBtn;
    }

    /**
     * Holder for the extra summary row (type 25).
     */
    class ExtraMoreHolder {
        private View itemView;

        private TextView titleTxt;
    }
}
