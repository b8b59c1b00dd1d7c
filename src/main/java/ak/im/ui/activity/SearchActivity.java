/*
 * Implements the search screen and its sub-pages, covering contacts, groups, channels, bots,
 * messages and call logs from the local store and from the server. Typing (throttled) or the Enter
 * key calls startSearch, which stamps a new searchId and posts a TimestampedLabel on EventBus.
 * onEventAsync(TimestampedLabel) runs the local search for that id, builds titled sections in
 * handleDataAfterLocalSearchFinish, replaces the shared searchResults list, and then calls
 * updateResultVisibility to filter and show it. Rows marked "more" open another SearchActivity
 * with the same searchId and key, and restoreSearchState rebuilds that page from SearchManager's
 * cache for the id. Server lookups zip several observables into one list that is appended to
 * searchResults. Group join requests run from onActivityResult through TimedSourceHolder and
 * TimedTextHolder events, which are matched by joinRequestTime.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.CSearchResultModel;
import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.module.MSearchResultModel;
import ak.im.module.SearchResultModel;
import ak.im.module.StgBotSearchResultModel;
import ak.im.module.StgChannelSearchResultModel;
import ak.im.module.StgGSearchResultModel;
import ak.im.module.StgUSearchResultModel;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.SearchManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.ui.view.SearchResultAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.asim.protobuf.Akeychat;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.AddUserResultEvent;
import ak.im.event.ForbiddenAddFriendEvent;
import ak.im.event.StrEvent;
import ak.im.event.SwitchToMainEvent;
import ak.im.event.TimedSourceHolder;
import ak.im.event.TimedTextHolder;
import ak.im.event.TimestampedLabel;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.BackpressureStrategy;

import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.R;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.util.stringencoder.Base64;

/**
 * One activity class serves every search scope; the string in mSearchType decides which sections
 * are searched, shown and restored, so each added scope needs branches in restoreSearchState,
 * updateTabs, queryAllServers and handleDataAfterLocalSearchFinish.
 */
public class SearchActivity extends SlideBaseActivity {

    /**
     * Shows the adapter's rows; updateResultVisibility hides it whenever the adapter holds no rows
     * and shows it otherwise.
     */
    private ListView resultListView;

    /**
     * Built in init over the same list object that getResultList returns, then fed filtered copies
     * through refreshList by applySearchKeywords and filterResults.
     */
    private SearchResultAdapter resultAdapter;

    private Context appContext;

    /**
     * Holds the empty-result tip; onResultItemClick rewrites it with a two-colour span, so its
     * text depends on the last clicked row.
     */
    private TextView tipsView;

    /**
     * These two layouts are toggled by updateResultVisibility and updateTabs: the empty layout
     * shows only when input is non-empty and nothing matched, and the content layout shows when
     * input is empty outside classify pages.
     */
    private LinearLayout emptyResultLayout = null, searchContentLayout = null;

    /**
     * Shared backing list for all result rows: the local search replaces its contents, while the
     * server queries append to it. Access it through getResultList so every reader goes through
     * one accessor.
     */
    private final ArrayList<SearchResultModel> searchResults = new ArrayList<>();

    /**
     * Tab views in the title bar; updateTabs sets their selected state and the channel and bot
     * tabs are hidden in init when the account does not support them.
     */
    private TextView backView = null, allTab = null, friendTab = null, groupTab = null,channelTab = null,
            messageTab = null, botTab = null;

    /**
     * Search scope as a string such as "global_search" or "user_search". init overwrites it from
     * the intent (possibly with null, which is why comparisons are written as
     * "literal".equals(mSearchType)), and restoreSearchState and handleDataAfterLocalSearchFinish
     * can narrow it to a message scope.
     */
    private String mSearchType = "", searchKey;

    /**
     * Millisecond timestamp of the current search; -1 means no search yet. It keys SearchManager's
     * cached data and lets event handlers drop results that belong to an older search.
     */
    private long searchId = -1;

    private EditText searchInput = null;
    /**
     * Name of a single conversation that a "session_msg_search" page is limited to;
     * restoreSearchState derives the conversation kind from its shape.
     */
    private String msgWith = null;

    /**
     * Set only when restoreSearchState finds the conversation named by msgWith; a non-null value
     * is passed to the local search and switches handleDataAfterLocalSearchFinish to
     * per-conversation titles and filtering.
     */
    private String targetJid;

    /**
     * isClassify is true on pages opened from a tab and keeps the content layout hidden on empty
     * input; addUserFlag comes from the "add_user" extra and enables character filtering of user
     * searches in onTextChanged.
     */
    private boolean isClassify = false, addUserFlag = false;

    /**
     * Listens for the key-status broadcast registered in onCreate, so a change of security mode
     * recolours the title and, in plain mode, refilters the list.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, as broadcast receivers registered by an activity do, so
            // updateTheme may touch views directly.
            updateTheme();
        }
    };


    /**
     * Label inside the phone-search dialog, kept as a field so onActivityResult can update it
     * after a country is chosen; it stays null until the dialog has been opened once.
     */
    TextView countryCodeView = null;
    /**
     * Attached through setmItemListenerN; opens a dialog that searches one user by phone number
     * and country code, using the current input as the starting number.
     */
    View.OnClickListener countryCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AKeyDialog dialog = new AKeyDialog(SearchActivity.this);
            LayoutInflater inflater = LayoutInflater.from(SearchActivity.this);
            View dialog_view = inflater.inflate(R.layout.search_national_phone, null);
            countryCodeView = (TextView) dialog_view.findViewById(R.id.country_code_name);
            final EditText etPhoneNum = (EditText) dialog_view.findViewById(R.id.accountInput);
            etPhoneNum.setText(searchInput.getText().toString().trim());
            // The dialog starts from the account's own country each time it opens, replacing any
            // country chosen in an earlier dialog.
            countryCode = AccountManager2.getInstance().getCountryCode();
            List<String> list1 = AKApplication.getCountryDateByRegion(AccountManager2.getInstance().getCountryRegion());
            // Name lookup order: first entry of the region's country data when that list exists,
            // otherwise the stored country name, otherwise the first entry of the data looked up
            // by code; for example a null region list and an empty stored name fall back to the
            // lookup by countryCode.
            countryName = list1 != null ? list1.get(0) : TextUtils.isEmpty(AccountManager2.getInstance().getCountryName()) ? AKApplication.getCountryDate(countryCode).get(0) : AccountManager2.getInstance().getCountryName();
            countryCodeView.setText(String.format("%s +%s", countryName, countryCode));
            dialog_view.findViewById(R.id.country_code_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onActivityResult case 25 is where countryName, countryCode and this label
                    // are updated from the "countryName" and "countryNumber" extras.
                    AkeyChatUtils.startSelectCountry(SearchActivity.this);
                }
            });
            dialog.setContentView(dialog_view);
            // The button reads the countryCode field when clicked, not when the dialog was built,
            // so a country picked while the dialog is open is the one searched.
            dialog.setPositiveButton(ResourceUtils.getString(context, R.string.search), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The number is taken untrimmed from the dialog field, unlike startSearch,
                    // which trims the main input.
                    querySingleUser(countryCode, etPhoneNum.getText().toString());
                }
            });
            dialog.setNegativeButton(ResourceUtils.getString(context, R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    };
    /**
     * Shared between the phone dialog and onActivityResult; countryName only feeds the label,
     * while countryCode is sent with the query.
     */
    String countryName;
    String countryCode;

    /**
     * Number of server-search rows (type 17) at the tail of the result list: one base row plus one
     * per listed friend server, recomputed by handleDataAfterLocalSearchFinish and used by case 17
     * to remove exactly those rows before querying.
     */
    private int searchResultCount = 1;

    /**
     * Timestamp of the pending group join request, -1 before any; both join events compare against
     * it so results from other requests are ignored.
     */
    private long joinRequestTime = -1;

    /**
     * Entry point for a local search; isActivityRefresh is true from the Enter key and false from
     * the throttled text stream, and only decides whether a progress dialog is shown.
     */
    private void startSearch(boolean isActivityRefresh) {
        String searchStr;
        if (searchInput.getText() == null) {
            searchStr = "";
        } else {
            searchStr = searchInput.getText().toString().trim();
        }
        // Blank input does not search; it empties the visible list instead, so clearing the field
        // returns the page to its idle state.
        if (!StringUtils.isEmptyString(searchStr)) {
            searchKey = searchStr;
            // A new id makes any in-flight search for the previous id stale: onEventAsync and
            // updateResultVisibility both compare against this field.
            searchId = System.currentTimeMillis();
            // The dialog opened here is dismissed by onComplete or onError of the local search in
            // onEventAsync(TimestampedLabel).
            if (isActivityRefresh) getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.searching_pls_wait));
            Log.i("SearchActivity", "start search" + Base64.encode("," + "id:" + searchId));
            // Listeners are re-bound before each search so the rows produced by the coming result
            // use this activity's handlers.
            setResultItemListeners();
            // Delivered by EventBus to onEventAsync(TimestampedLabel) on a background thread; the
            // label carries the key and the time carries the id.
            EventBusUtils.sendEvent(new TimestampedLabel(searchId, searchKey));
        } else {
            // Only the adapter is emptied; searchResults keeps its rows until the next local
            // search replaces them.
            resultAdapter.refreshList(new ArrayList<SearchResultModel>());
            // With -1 the id check in updateResultVisibility fails unless no search has run yet,
            // so the keyword filter is skipped and only the visibility of layouts changes; for
            // example, after a search with id 1700 the adapter stays empty and the idle layout
            // appears.
            updateResultVisibility(-1L);
        }
    }

    /**
     * Opens a sub-page for one section; passing searchId and searchKey lets the new page read this
     * search's cached data in restoreSearchState instead of searching again.
     */
    private void openSearchPage(String searchType) {
        Intent intent = new Intent();
        intent.putExtra("search_type", searchType);
        intent.putExtra("search_id", searchId);
        intent.putExtra("search_key", searchKey);
        intent.setClass(context, SearchActivity.class);
        startActivity(intent);
        // Zero animations make the sub-page replace this one without a transition; onBackClick and
        // onKeyDown use the same call when closing.
        overridePendingTransition(0, 0);
    }

    /**
     * Opens a tab page without an id or key, so it starts with empty input and a searchId of -1;
     * EXTRA_IS_CLASSIFY keeps the content layout hidden there.
     */
    private void openClassifyPage(String searchType){
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("search_type", searchType);
        intent.putExtra("EXTRA_IS_CLASSIFY", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * -1 appends the results at the end; any other value inserts them before that index. Each call
     * in this activity passes -1.
     */
    private void addResultsAt(ArrayList<SearchResultModel> results, int startPosition) {
        if(startPosition==-1){
            getResultList().addAll(results);
        }else{
            getResultList().addAll(startPosition, results);
        }
    }

    /**
     * Single-item form of addResultsAt with the same -1 convention.
     */
    private void addResultAt(SearchResultModel result, int startPosition) {
        if(startPosition==-1){
            getResultList().add(result);
        }else{
            getResultList().add(startPosition, result);
        }
    }

    /**
     * Dispatches a click on a result row by the row model's type; isLongClick comes from the
     * ResultClickListener that fired and matters only for type 17.
     */
    private void onResultItemClick(final View view, boolean isLongClick) {
        // Every row view carries its model as the tag; the adapter is expected to set it, since
        // the casts below depend on it.
        SearchResultModel searchResultModel = (SearchResultModel) view.getTag();
        int type = searchResultModel.getType();
        String name = searchResultModel.getName();
        String searchName = null;
        // Names containing "_" are converted with getGroupNameBySimpleName and others with
        // getJidByName; the converted name is used by types 1, 3 and 13.
        if (name != null) {
            if (name.contains("_")) {
                searchName = StringUtils.getGroupNameBySimpleName(name);
            } else {
                searchName = StringUtils.getJidByName(name);
            }
        }
        Intent intent = new Intent();
        // The tip is rebuilt with the clicked name before dispatch, so the empty-result message
        // refers to the last row clicked.
        String tipsText = ResourceUtils.getString(context, R.string.box_content_51, name);
        String firstLine = tipsText.split("\n")[0];
        SpannableStringBuilder builder = new SpannableStringBuilder(tipsText);
        // First line dark, rest gray; for a tip "A\nBC" the first span covers 0..1 and the second
        // covers 1..4, including the newline.
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_33)), 0, firstLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_99)), firstLine.length(), tipsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipsView.setGravity(Gravity.START);
        tipsView.setText(builder);
        // The "more" rows built by appendGlobalPreview carry types 2, 4, 6, 11, 15, 16, 18, 21, 22
        // and 25, and each of these cases opens the matching sub-page; a new preview type needs a
        // case here too.
        switch (type) {
            case 1:
                // A user row opens the profile only when the name is among the loaded contacts;
                // otherwise the click does nothing.
                if (UserManager.getInstance().contactersContainsKey(name)) {
                    AkeyChatUtils.startUserInfoActivity(this, searchName);
                }
                break;
            case 2:
                openSearchPage("user_search");
                break;
            case 3:
                // Likewise, a group row opens the chat only when the group is found locally.
                if (GroupManager.getInstance().getGroupBySimpleName(name) != null) {
                    AkeyChatUtils.startChatActivity(this, searchName, null, "group", null);
                }
                break;
            case 4:
                openSearchPage("group_search");
                break;
            // A grouped message row: with exactly one hit the chat opens at that message,
            // identified by the model's unique id; with more hits a session page lists that
            // conversation's matches.
            case 5:
                MSearchResultModel msearchResultModel = (MSearchResultModel) searchResultModel;
                String uniqueId = msearchResultModel.getName();
                int msgCount = msearchResultModel.getmMsgCount();
                String chatType = msearchResultModel.getmChatType();
                if (msgCount == 1) { //打开聊天界面

                    // Chat type strings map to the numeric kinds 1 to 4 expected by
                    // startAChatActivity; an unknown chat type opens nothing.
                    if ("single".equals(chatType)) {
                        AkeyChatUtils.startAChatActivity(uniqueId, 1, new String[]{msearchResultModel.getUniqueId()}, this);
                    } else if ("group".equals(chatType)) {
                        AkeyChatUtils.startAChatActivity(uniqueId, 2, new String[]{msearchResultModel.getUniqueId()}, this);
                    } else if ("channel".equals(chatType)) {
                        AkeyChatUtils.startAChatActivity(uniqueId, 3, new String[]{msearchResultModel.getUniqueId()}, this);
                    } else if ("bot".equals(chatType)) {
                        AkeyChatUtils.startAChatActivity(uniqueId, 4, new String[]{msearchResultModel.getUniqueId()}, this);
                    }

                } else { //打开搜索界面

                    // The session page receives the conversation name as search_msg_with, and
                    // restoreSearchState then narrows it to that conversation's messages.
                    intent.putExtra("search_type", "session_msg_search");  //根据作为某个用户会话里面的搜索来进行搜索
                    intent.putExtra("search_id", searchId);
                    intent.putExtra("search_key", searchKey);
                    intent.putExtra("search_msg_with", uniqueId);
                    intent.setClass(context, SearchActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                break;
            // The "more" row for messages has no name; its chat type was set by
            // appendGlobalPreview, so only "single", "channel" and "group" lead to a page.
            case 6:
                MSearchResultModel msearchResultModel2 = (MSearchResultModel) searchResultModel;
                String chatType2 =msearchResultModel2.getmChatType();
                if ("single".equals(chatType2)) {
                    openSearchPage("single_msg_search");
                }else if("channel".equals(chatType2)){
                    openSearchPage("ch-m-s");
                }else if ("group".equals(chatType2)) {

                    openSearchPage("group_msg_search");
                }
                break;
            case 11:
                openSearchPage("calllog_search");
                break;
            case 13:
                // Unlike case 1, this opens the profile without checking the contact list.
                AkeyChatUtils.startUserInfoActivity(this, searchName);
                break;
            case 14:
                // Opens the group preview by the row's name, used for groups found on the server.
                intent.setClass(context, GroupPreviewActivity.class);
                intent.putExtra("aim_group", name);
                startActivity(intent);
                break;
            case 15:
                openSearchPage("stg_user_search");
                break;
            case 16:
                openSearchPage("stg_group_search");
                break;
            // Server-search row: the trailing server rows are removed first so a second click does
            // not leave duplicates next to the server results appended afterwards.
            case 17:
                int listSize = this.searchResults.size()-1;
                // Removes from the tail using the size taken before any removal; for example, with
                // 10 rows and searchResultCount 3 it removes indices 9, 8 and 7, and the index
                // check stops underflow on shorter lists.
                for (int i = 0; i < searchResultCount; i++) {
                    int index = listSize - i;
                    if(index>=0){
                        getResultList().remove(index);
                    }
                }
                // The list is changed in place, so the adapter is notified directly rather than
                // through refreshList.
                resultAdapter.notifyDataSetChanged();
                // Per-server rows are named "key:server" and query that single server; the base
                // row has no name and falls through to queryAllServers.
                if (name != null && name.contains(":") && name.split(":").length > 1) {
                    Log.i("SearchActivity", "devsearch is " + name);
                    String[] split = name.split(":");
                    querySingleUserOtherServer(split[0], split[1]);
                } else {
                    // isLongClick becomes isSpecial, which restricts queryAllServers to users and
                    // changes how a phone-like key is sent.
                    queryAllServers(isLongClick);
                }
                break;
            case 18:
                openSearchPage("l_c_search");
                break;
            case 19:
            case 20:
                AkeyChatUtils.startChannelInfoActivity(this, name);
                break;
            case 21:
                openSearchPage("stg_channel_search");
                break;
            case 22:
                openSearchPage("l_b_search");
                break;
            case 23:
            case 24:
                AkeyChatUtils.startBotInfoActivity(this, name);
                break;
            case 25:
                openSearchPage("stg_bot_search");
                break;
            default:
                break;
        }
    }

    /**
     * Adds a preview of one section to listModel, and only in global_search; other scopes get
     * nothing here and the callers add the full data instead.
     */
    private void appendGlobalPreview(ArrayList<SearchResultModel> listModel, ArrayList<SearchResultModel> searchData, int type, String mSearchType, int msgCount) {
        if ("global_search".equals(mSearchType)) {
            if (listModel != null && searchData != null) {
                // At most three items are shown in the preview; for example, 5 results give items
                // 0 to 2.
                int size = Math.min(3, searchData.size());
                for (int j = 0; j < size; j++) {
                    listModel.add(searchData.get(j));
                }
                // A "more" row follows only when there are more than three results and records the
                // full count; with 5 results it carries count 5.
                if (searchData.size() > 3) {
                    // msgCount selects the row model: -1 gives a plain row, and 1, 2 or 3 give a
                    // message row marked single, group or channel, which case 6 of
                    // onResultItemClick uses to choose the page; other values add no "more" row.
                    if (-1 == msgCount) {
                        listModel.add(new SearchResultModel(type, null, searchData.size(), null));
                    } else if (1 == msgCount) {
                        MSearchResultModel m = new MSearchResultModel(type, null, null, searchData.size(), null);
                        m.setmChatType("single");
                        listModel.add(m);
                    } else if (2 == msgCount) {
                        MSearchResultModel m = new MSearchResultModel(type, null, null, searchData.size(), null);
                        m.setmChatType("group");
                        listModel.add(m);
                    } else if (3 == msgCount) {
                        MSearchResultModel m = new MSearchResultModel(type, null, null, searchData.size(), null);
                        m.setmChatType("channel");
                        listModel.add(m);
                    }
                }
            }
        }
    }

    /**
     * Single accessor for the shared list, synchronized on the activity; it returns the live list
     * rather than a copy, so callers mutate what the adapter was built over.
     */
    private synchronized ArrayList<SearchResultModel> getResultList() {
        return searchResults;
    }

    /**
     * Binds every row callback of the adapter to this activity; it is called before each search
     * and when a page is restored with an id.
     */
    private void setResultItemListeners() {
        resultAdapter.setmItemListener(new ResultClickListener(false));
        // The "N" listener is the phone-number dialog, so rows wired to it open that dialog rather
        // than a result.
        resultAdapter.setmItemListenerN(countryCodeClickListener);
        // Two ResultClickListener instances differ only by their flag, which reaches
        // onResultItemClick as isLongClick.
        resultAdapter.setmItemListenerL(new ResultClickListener(true));
        resultAdapter.setmAddUserListener(view -> onAddFriendClick(view));
        resultAdapter.setmJoinGroupListener(view -> onJoinGroupClick(view));
        resultAdapter.setmFollowChannelListener(view -> onFollowChannelClick(view));
        resultAdapter.setFollowBotListener(view -> onFollowBotClick(view));

    }

    /**
     * Called once from init; it puts the key back into the input and fills the list from the cache
     * of the parent page's search, each section preceded by a type-12 title row.
     */
    private void restoreSearchState() {
        // searchKey is never null here because init replaces a missing extra with an empty string.
        if (searchKey.length() > 0) {
            searchInput.setText(searchKey);
            CharSequence text = searchInput.getText();
            if (text != null) {
                searchInput.setSelection(text.length());
            }
        }
        // updateTabs runs before the per-scope branches, so branches that set a hint below
        // override the hint it chose.
        updateTabs();

        // Global search restores nothing; its results come from the search that the text stream
        // starts.
        if ("global_search".equals(mSearchType)) {
            searchContentLayout.setVisibility(View.VISIBLE);
        } else if ("user_search".equals(mSearchType)) {
            // Cached data exists only for pages opened with a parent's id; tab pages arrive with
            // -1 and show an empty list until the user types.
            if (-1 != searchId) {
                ArrayList<SearchResultModel> list = SearchManager.getInstance().getSearchedData(searchId, "user_search");
                String result_title = ResourceUtils.getString(context,R.string.search_result_title_user);
                SearchResultModel rm = new SearchResultModel(12,null,1,result_title);
                addResultAt(rm,-1);
                addResultsAt(list,-1);
            }
        } else if ("u_g_search".equals(mSearchType)) {
            // Scopes with only a hint branch, such as this one and msg_search, restore no rows.
            searchInput.setHint(ResourceUtils.getString(context, R.string.search_user_and_group));
        } else if ("group_search".equals(mSearchType)) {
            if (-1 != searchId) {
                ArrayList<SearchResultModel> list = SearchManager.getInstance().getSearchedData(searchId, "group_search");
                String result_title = ResourceUtils.getString(context,R.string.search_result_title_joined_group);
                SearchResultModel rm = new SearchResultModel(12,null,1,result_title);
                addResultAt(rm,-1);
                addResultsAt(list,-1);
            }
        }else if ("msg_search".equals(mSearchType)) {
            searchInput.setHint(ResourceUtils.getString(context, R.string.search_msg));
        }   else if ("single_msg_search".equals(mSearchType)) {
            searchInput.setHint(ResourceUtils.getString(context, R.string.search_single_msg));
            if (-1 != searchId) {
                ArrayList<SearchResultModel> list = SearchManager.getInstance().getSearchedData(searchId, "single_msg_search");
                // Message hits are grouped per conversation before display, matching how
                // handleDataAfterLocalSearchFinish shows them on the parent page.
                ArrayList<SearchResultModel> messageModelGroup = SearchManager.getInstance().getMessageModelGroup(list);
                String title = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.search_result_title_single_msg);
                SearchResultModel rm = new SearchResultModel(12,null,1,title);
                addResultAt(rm,-1);
                addResultsAt(messageModelGroup,-1);
            }
        } else if ("group_msg_search".equals(mSearchType)) {
            searchInput.setHint(ResourceUtils.getString(context, R.string.search_group_msg));
            if (-1 != searchId) {
                ArrayList<SearchResultModel> list = SearchManager.getInstance().getSearchedData(searchId, "group_msg_search");
                ArrayList<SearchResultModel> messageModelGroup = SearchManager.getInstance().getMessageModelGroup(list);
                String title = ResourceUtils.getString(context, R.string.search_result_title_group_msg);
                SearchResultModel rm = new SearchResultModel(12,null,1,title);
                addResultAt(rm,-1);
                addResultsAt(messageModelGroup,-1);
            }
        } else if ("session_msg_search".equals(mSearchType)) {
            // Restores one conversation's matches; an empty msgWith shows nothing.
            if (-1 != searchId && null != msgWith) {
                String tagertName ="";
                if (!"".equals(msgWith)) {
                    ArrayList<SearchResultModel> list;
                    // The kind of conversation is read from the name: a "bot_" prefix means a bot,
                    // an underscore a group, 20 or more characters a channel, and anything else a
                    // single chat. The bot test comes first because "bot_" also contains an
                    // underscore.
                    if (msgWith.startsWith("bot_")) {
                        mSearchType = "b-m-s";
                        list = SearchManager.getInstance().getSearchedData(searchId, "b-m-s");
                        AKBot bot = BotManager.getSingleton().getBotByName(msgWith);
                        if (bot != null) {
                            targetJid = AkeyChatUtils.getBotJid(bot.name);
                            tagertName = bot.nick;
                            searchInput.setHint(ResourceUtils.getString(context, R.string.search_x) + tagertName + ResourceUtils.getString(context, R.string.x_msg));
                        }
                    } else if (msgWith.contains("_")) {
                        // mSearchType is narrowed so that later searches typed on this page only
                        // search this message kind.
                        list = SearchManager.getInstance().getSearchedData(searchId, "group_msg_search");
                        mSearchType = "group_msg_search";
                        Group group = GroupManager.getInstance().getGroupBySimpleName(msgWith);
                        if (group != null) {
                            tagertName = group.getNickName();
                            targetJid = group.getName();
                            searchInput.setHint(ResourceUtils.getString(context, R.string.search_x) + tagertName + ResourceUtils.getString(context, R.string.x_msg));
                        }

                    } else if (msgWith.length() >= 20) {
                        // For example, a 24-character name without an underscore is treated as a
                        // channel and looked up with getChannelByName.
                        mSearchType = "ch-m-s";
                        list = SearchManager.getInstance().getSearchedData(searchId, "ch-m-s");
                        AKChannel c = ChannelManager.getSingleton().getChannelByName(msgWith);
                        if (c != null) {
                            targetJid = AkeyChatUtils.getChannelJid(c.name);
                            tagertName = c.nick;
                            searchInput.setHint(ResourceUtils.getString(context, R.string.search_x) + tagertName + ResourceUtils.getString(context, R.string.x_msg));
                        }

                    } else {  //普通聊天
                        // Ordinary chat: mSearchType becomes single_msg_search, and the user is
                        // resolved below to fill targetJid and the hint.
                        mSearchType = "single_msg_search";
                        list = SearchManager.getInstance().getSearchedData(searchId, "single_msg_search");
                        User user;
                        // A search inside one's own conversation resolves to the private cloud
                        // user instead of a normal contact lookup.
                        if (AccountManager2.getInstance().getUsername().equals(msgWith)) {

                            user = UserManager.getInstance().getPrivateCloud();
                        } else {
                            user = UserManager.getInstance().getUserInfoByName(msgWith, false, false);
                        }
                        if (user != null) {
                            targetJid = user.getJID();
                            tagertName = user.getDisplayName();
                            String hint =  ResourceUtils.getString(context, R.string.search_x) + tagertName + ResourceUtils.getString(context, R.string.x_msg);

                            searchInput.setHint(hint);
                        }

                    }

                    // targetJid and the title name stay unset when the conversation cannot be
                    // resolved, which leaves an empty name in the title built below.
                    if (list != null) {
                        // Keeps only the hits that belong to msgWith, since the cached data covers
                        // every conversation of the parent search.
                        ArrayList<SearchResultModel> newList = SearchManager.getInstance().filterMessageModel(msgWith, list);
                        String title = tagertName + ResourceUtils.getString(context, R.string.x_msg);
                        SearchResultModel rm = new SearchResultModel(12,null,1,title);
                        addResultAt(rm,-1);
                        addResultsAt(newList,-1);

                    } else {
                        Log.w("SearchActivity", "woops ,list is null pls check your code");
                    }
                }
            }
        } else if ("calllog_search".equals(mSearchType)) {
            searchInput.setHint(ResourceUtils.getString(context, R.string.search_calllog));
            if (-1 != searchId) {
                ArrayList<SearchResultModel> list = SearchManager.getInstance().getSearchedData(searchId, "calllog_search");
                String title = ResourceUtils.getString(context, R.string.search_result_title_calllog);
                SearchResultModel rm = new SearchResultModel(12,null,1,title);
                addResultAt(rm,-1);
                addResultsAt(list,-1);
            }
        } else if ("stg_user_search".equals(mSearchType)) {
            searchInput.setHint(ResourceUtils.getString(context, R.string.search_user));
            if (-1 != searchId) {
                ArrayList<SearchResultModel> list = SearchManager.getInstance().getSearchedData(searchId, "stg_user_search");
                String title = ResourceUtils.getString(context, R.string.search_result_title_stranger);
                SearchResultModel rm = new SearchResultModel(12,null,1,title);
                addResultAt(rm,-1);
                addResultsAt(list,-1);
            }
        } else if ("stg_group_search".equals(mSearchType)) {
            searchInput.setHint(ResourceUtils.getString(context, R.string.search_group));
            if (-1 != searchId) {
                ArrayList<SearchResultModel> list = SearchManager.getInstance().getSearchedData(searchId, "stg_group_search");
                String title = ResourceUtils.getString(context, R.string.search_result_title_unjoin_group);
                SearchResultModel rm = new SearchResultModel(12,null,1,title);
                addResultAt(rm,-1);
                addResultsAt(list,-1);
            }
        } else if ("l_c_search".equals(mSearchType)) {
            if (-1 != searchId) {
                ArrayList<SearchResultModel> list = SearchManager.getInstance().getSearchedData(searchId, "l_c_search");
                String title = ResourceUtils.getString(context, R.string.search_result_title_followed_channel);
                SearchResultModel rm = new SearchResultModel(12,null,1,title);
                addResultAt(rm,-1);
                addResultsAt(list,-1);
            }
        } else if ("l_b_search".equals(mSearchType)) {
            if (-1 != searchId) {
                ArrayList<SearchResultModel> list = SearchManager.getInstance().getSearchedData(searchId, "l_b_search");
                String title = ResourceUtils.getString(context, R.string.search_result_title_followed_bot);
                SearchResultModel rm = new SearchResultModel(12, null, 1, title);
                addResultAt(rm, -1);
                addResultsAt(list, -1);
            }
        } else if ("stg_channel_search".equals(mSearchType)) {
            searchInput.setHint(ResourceUtils.getString(context, R.string.search_channel_hint));
            if (-1 != searchId) {
                ArrayList<SearchResultModel> list = SearchManager.getInstance().getSearchedData(searchId, "stg_channel_search");
                String title = ResourceUtils.getString(context, R.string.search_result_title_unfollowed_channel);
                SearchResultModel rm = new SearchResultModel(12, null, 1, title);
                addResultAt(rm, -1);
                addResultsAt(list, -1);
            }
        } else if ("stg_bot_search".equals(mSearchType)) {
            searchInput.setHint(ResourceUtils.getString(context, R.string.search_bot_hint));
            if (-1 != searchId) {
                ArrayList<SearchResultModel> list = SearchManager.getInstance().getSearchedData(searchId, "stg_bot_search");
                String title = ResourceUtils.getString(context, R.string.search_result_title_unfollowed_bot);
                SearchResultModel rm = new SearchResultModel(12, null, 1, title);
                addResultAt(rm, -1);
                addResultsAt(list, -1);
            }
        }

        Log.i("SearchActivity", "search type:" + mSearchType + ",search id :" + searchId + ",size:" + searchResults.size());
    }

    /**
     * The All tab switches this page back to global search in place, while the other tabs each
     * open a separate classify page.
     */
    private  void onAllTabClick(View v){
        mSearchType = "global_search";
        updateTabs();
    }
    private  void onUserTabClick(View v){
        openClassifyPage("user_search");

    }
    private  void onGroupTabClick(View v){
        openClassifyPage("group_search");

    }

    private  void onChannelTabClick(View v){
        openClassifyPage("l_c_search");

    }
    private  void onMessageTabClick(View v){

        openClassifyPage("msg_search");

    }

    private  void onBotTabClick(View v){

        openClassifyPage("l_b_search");

    }

    private  void onBackClick(View v){
        // The keyboard is closed before finishing so it does not stay on screen over the previous
        // page.
        getIBaseActivity().closeInput();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Enter starts an immediate search with a progress dialog, unlike the throttled stream from
     * typing.
     */
    private boolean onSearchKey(View view, int keyCode, KeyEvent event){

        // Only the key-down event triggers, so one press does not search twice for down and up.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            searchContentLayout.setVisibility(View.GONE);
            startSearch(true);
            // Returning false lets the EditText still handle the key.
            return false;
        }
        return false;
    }

    /**
     * Handles the add button on a stranger row: an existing friend opens the chat, otherwise the
     * target's role decides among a normal request, an automatic add, or refusal.
     */
    private void onAddFriendClick(final View v){
        // In off-server mode no request is attempted; a dialog is shown instead.
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }
        // The tag must be a StgUSearchResultModel, which is the model used for server user rows.
        StgUSearchResultModel sm = (StgUSearchResultModel) v.getTag();
        String name = sm.getName();
        String jid =null;
        if (name != null) {
            if (name.contains("_")) {
                jid = StringUtils.getGroupNameBySimpleName(name);
            } else {
                jid = StringUtils.getJidByName(name);

            }
        }
        // The user is expected to be cached by jid already, as the calls below dereference it
        // without a check.
        User userInfoByJid = UserManager.getInstance().getUserInfoByJid(jid);
        if (UserManager.getInstance().isMyFriend(name)) {
            Log.w("SearchActivity", "is my friend chat directly");
            AkeyChatUtils.startChatActivity(SearchActivity.this,userInfoByJid.getJID(), null, "single", null);
            return;
        }
        int role;
        // Names that contain the splicer are given role 0 without a role lookup, so they go
        // through the normal add path.
        if (StringUtils.isContainsSplicer(userInfoByJid.getName())) {
            role = 0;
        } else {
            role = RoleManager.getInstance().getRoleResult(RoleManager.getInstance().getRoleById(userInfoByJid.getUser_role_id()));
        }


        // The friend-count limit applies to every role except 3; when it is reached, the alert
        // offers to go to the main screen or cancel, and no request is sent.
        if (role != 3 && !AccountManager2.getInstance().isWithinScopeOfMaxNum(UserManager.getInstance().getContactCount())) {
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.friend_num_hint, AccountManager2.getInstance().getLimitNumForFriend())
                    , ResourceUtils.getString(context, R.string.do_delete)
                    , ResourceUtils.getString(context, R.string.cancel)
                    , (View view) -> onSwitchToMainClick(view)
                    , (View view) -> onAlertCancelClick(view));
        } else {
            // Roles 0 and 2 send a normal request; other role values fall through with no action.
            switch (role) {
                case 2:
                case 0:
                    AkeyChatUtils.addFriend(userInfoByJid, this);
                    break;
                case 1:  // 自动添加好友
                    UserManager.getInstance().requestAutoAddFriend(userInfoByJid.getPhone(), userInfoByJid.getName(), "username");
                    AkeyChatUtils.generateAutoAddFriendSub(name, false, true, getIBaseActivity());
                    UserManager.getInstance().checkRequestAddFriend();
                    break;
                case 3:  // 禁止被添加
                    getIBaseActivity().showToast(R.string.forbidden_chat);
                    break;

            }
        }
    }

    /**
     * Group rows found on the server are held in a temporary table; the join flow starts by
     * collecting a verification text in TipsInputActivity.
     */
    private void onJoinGroupClick(View v){
        StgGSearchResultModel model = (StgGSearchResultModel) v.getTag();
        String name = model.getName();
        Group group = GroupManager.getInstance().getOneGroupFromTempGroup(name);  //临时表
        if (group == null) {
            Log.w("SearchActivity", "g is null");
            return;
        }
        Intent it = new Intent(this, TipsInputActivity.class);
        it.putExtra("ver_type", "join_group_ver");
        it.putExtra("aim_user", group.getSimpleName());
        // Request code 53 brings the text back to onActivityResult, which posts the actual join
        // request.
        startActivityForResult(it, 53);
    }

    /**
     * Follows a channel from a server row and then opens its chat; the row is removed from the
     * adapter once the channel counts as followed.
     */
    private void onFollowChannelClick(final View v){
        final StgChannelSearchResultModel model = (StgChannelSearchResultModel) v.getTag();
        String name = model.getName();
        // The channel object comes from the temporary table filled by the server search, so rows
        // from an older search may not resolve.
        AKChannel c = ChannelManager.getSingleton().getTempChannelByName(name);  //临时表
        if (c == null) {
            Log.w("SearchActivity", "channel is null,can't do follow");
            return;
        }
        final String channelName = name;
        final AKChannel channel = c;
        // Already followed: the chat opens immediately and the row is removed without a network
        // call.
        if (ChannelManager.getSingleton().isFollowChannel(channelName)) {
            Log.w("SearchActivity", "had followed so enter profile interface:" + channelName + "," + channel.nick);
            AkeyChatUtils.startChannelChatActivity(this, channelName, null, null);
            if (null != resultAdapter) {
                resultAdapter.removeAResult(model);
            }
            return;
        }
        // The dialog is dismissed in onComplete or onError below, not in onNext.
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.following));
        // The follow call runs on the IO scheduler and its callbacks on the main thread, so onNext
        // may update views.
        ChannelManager.getSingleton().followChannel(channelName).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiObserver<Akeychat.OpBaseResult>() {
                    @Override
                    public void onComplete() {
                        getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof IQException) {
                            AkeyChatUtils.handleIQException((IQException) e);
                        }
                        e.printStackTrace();
                        getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onNext(Akeychat.OpBaseResult opBaseResult) {
                        // Codes 0 and 20202 both continue to the success steps; any other code
                        // shows the server's description and leaves the row in place.
                        int code = opBaseResult.getReturnCode();
                        if (code == 0) {
                        } else if (code == 20202) {
                        } else {
                            Log.w("SearchActivity", "check unfollow code:" + code + ",des:" + opBaseResult.getDescription() + ",name:" + channelName);
                            getIBaseActivity().showToast(opBaseResult.getDescription());
                            return;
                        }
                        // The temporary channel is stored in the manager's map so the chat opened
                        // next can find it.
                        ChannelManager.getSingleton().putChannelIntoMap(channel);

                        resultAdapter.removeAResult(model);
                        AkeyChatUtils.startChannelChatActivity(SearchActivity.this, channelName, null, null);
                    }
                });
    }

    /**
     * Same flow as onFollowChannelClick, applied to bots: temporary lookup, direct chat when
     * already followed, otherwise follow and then store the bot and remove its row.
     */
    private void onFollowBotClick(final View v){
        final StgBotSearchResultModel model = (StgBotSearchResultModel) v.getTag();
        String name = model.getName();
        AKBot c = BotManager.getSingleton().getTempBotByName(name);  //临时表
        if (c == null) {
            Log.w("SearchActivity", "channel is null,can't do follow");
            return;
        }
        final String botName = name;
        final AKBot bot = c;
        // Already followed: no network call, the bot chat opens and the row is dropped.
        if (BotManager.getSingleton().isFollowBot(botName)) {
            Log.w("SearchActivity", "had followed so enter profile interface:" + botName + "," + bot.nick);
            AkeyChatUtils.startBotChatActivity(this, botName, null, null);
            if (null != resultAdapter) {
                resultAdapter.removeAResult(model);
            }
            return;
        }
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.following));
        // IO for the request and main thread for the callbacks, like the channel follow.
        BotManager.getSingleton().followBot(botName).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiObserver<Akeychat.OpBaseResult>() {
                    @Override
                    public void onComplete() {
                        getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof IQException) {
                            AkeyChatUtils.handleIQException((IQException) e);
                        }
                        e.printStackTrace();
                        getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onNext(Akeychat.OpBaseResult opBaseResult) {
                        // As for channels, codes 0 and 20202 continue to the success steps and
                        // others only show a toast.
                        int code = opBaseResult.getReturnCode();
                        if (code == 0) {
                        } else if (code == 20202) {
                        } else {
                            Log.w("SearchActivity", "check follow code:" + code + ",des:" + opBaseResult.getDescription() + ",name:" + botName);
                            getIBaseActivity().showToast(opBaseResult.getDescription());
                            return;
                        }
                        // The bot is stored in the manager's map before the chat opens.
                        BotManager.getSingleton().putBotIntoMap(bot);

                        resultAdapter.removeAResult(model);
                        AkeyChatUtils.startBotChatActivity(SearchActivity.this, botName, null, null);
                    }
                });
    }

    /**
     * Chosen from the friend-limit alert: after switching screens, the SwitchToMainEvent is posted
     * so other listeners react to the switch.
     */
    private void onSwitchToMainClick(View v){
        getIBaseActivity().dismissAlertDialog();
        AkeyChatUtils.switchToMainActivity(SearchActivity.this);
        EventBusUtils.sendEvent( new SwitchToMainEvent());
    }

    private void onAlertCancelClick(View v){
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * The list emitted by the local search is not read; rows are rebuilt from SearchManager's
     * cache for searchId, using the event's label as the key shown for server rows.
     */
    private ArrayList<SearchResultModel> mapLocalSearchResult(TimestampedLabel event,List model) throws Exception{  //转化本地结果
        return handleDataAfterLocalSearchFinish(event.label);
    }

    private void onServerAlertDismiss(View v){
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Reads the intent, binds the views and listeners, restores any cached state and then starts
     * the throttled text stream; it runs after setContentView because it looks up views.
     */
    private void init(){
        Intent intent = getIntent();
        if (intent != null) {
            // A page opened without extras keeps a null type, which matches no branch; the
            // equality checks are written so that null is safe.
            mSearchType = intent.getStringExtra("search_type");
            searchId = intent.getLongExtra("search_id", -1);
            searchKey = intent.getStringExtra("search_key");
            isClassify = intent.getBooleanExtra("EXTRA_IS_CLASSIFY", false);
            msgWith = intent.getStringExtra("search_msg_with");
            // Normalising the key to "" lets restoreSearchState and the keyword setters call
            // methods on it.
            if (searchKey == null) {
                searchKey = "";
            }
            addUserFlag = intent.getBooleanExtra("add_user", false);
        }

        tipsView = (TextView)findViewById(R.id.tipsContent);
        // Default empty-result tip, replaced by onResultItemClick once a row has been clicked.
        tipsView.setText(ResourceUtils.getString(context,R.string.no_search_result_tips_new,ResourceUtils.getString(context,R.string.asimid)));

        emptyResultLayout = (LinearLayout) findViewById(R.id.empty_search_result_layout);
        searchContentLayout = (LinearLayout) findViewById(R.id.ll_search_content);
        emptyResultLayout.setBackgroundColor(getResources().getColor(R.color.white6));

        //titlebar
        backView = (TextView) findViewById(R.id.tv_title_back);
        allTab = (TextView) findViewById(R.id.tv_search_all);
        friendTab = (TextView) findViewById(R.id.tv_search_friend);
        groupTab = (TextView) findViewById(R.id.tv_search_group);
        channelTab = (TextView) findViewById(R.id.tv_search_channel);
        messageTab = (TextView) findViewById(R.id.tv_search_msg);
        botTab = (TextView) findViewById(R.id.tv_search_bot);

        // Tabs for features the account does not support are hidden; queryAllServers also skips
        // those server searches.
        if (!AccountManager2.isSupportChannel()){
            channelTab.setVisibility(View.GONE);
        }

        if (!AccountManager2.isSupportBot()){
            botTab.setVisibility(View.GONE);
        }

        allTab.setOnClickListener(v -> onAllTabClick(v));
        friendTab.setOnClickListener(v -> onUserTabClick(v));
        groupTab.setOnClickListener(v -> onGroupTabClick(v));
        channelTab.setOnClickListener(v -> onChannelTabClick(v));
        messageTab.setOnClickListener(v -> onMessageTabClick(v));
        botTab.setOnClickListener(v -> onBotTabClick(v));
        backView.setOnClickListener(v -> onBackClick(v));



        resultListView = (ListView) findViewById(R.id.search_result_list);
        // The adapter receives the live list object, so in-place changes to it show after
        // notifyDataSetChanged.
        resultAdapter = new SearchResultAdapter(this, getResultList());
        resultListView.setAdapter(resultAdapter);

        searchInput = (EditText) this.findViewById(R.id.global_search_input);
        // The key listener runs alongside the text watcher and the Rx stream; all three observe
        // the same field.
        searchInput.setOnKeyListener((View view, int keyCode, KeyEvent event)-> onSearchKey(view, keyCode, event));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Applies length limits and character filtering as the user types: user_search allows
            // 128 characters (and only the allowed characters when addUserFlag is set),
            // global_search 200, group_search 128, and other scopes pass unchanged.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("dev", "mSearchType is1 " + mSearchType);
                // The nested conditions return early for empty text or for any scope other than
                // these three.
                if (!"user_search".equals(mSearchType) || TextUtils.isEmpty(s.toString())) {
                    if (!"global_search".equals(mSearchType) || TextUtils.isEmpty(s.toString())) {
                        if (!"group_search".equals(mSearchType) || TextUtils.isEmpty(s.toString())) {
                            return;
                        } else {
                            String mKeyWordsTmp = s.toString();
                            // Overlong group keys are cut to 128 characters and the cursor is
                            // moved to the end; the setText re-enters this watcher, but the
                            // shortened text passes the checks, so it stops there.
                            if (mKeyWordsTmp.length() > 128) {
                                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_10, 128));
                                mKeyWordsTmp = mKeyWordsTmp.substring(0, 128);
                                searchInput.setText(mKeyWordsTmp);
                                Editable ea = searchInput.getText();
                                int len = ea.length();
                                searchInput.setSelection(len);
                            }
                        }

                    } else {
                        String mKeyWordsTmp = s.toString();
                        // Global keys get a larger limit of 200 characters with the same
                        // truncate-and-reposition steps.
                        if (mKeyWordsTmp.length() > 200) {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_10, 200));
                            mKeyWordsTmp = mKeyWordsTmp.substring(0, 200);
                            searchInput.setText(mKeyWordsTmp);
                            Editable ea = searchInput.getText();
                            int len = ea.length();
                            searchInput.setSelection(len);
                        }
                    }
                } else {
                    // Without addUserFlag, a user search has no limit and no filtering here.
                    if (addUserFlag) {
                        String mKeyWordsTmp = s.toString();
                        // {0,} lets the whole-string match accept an empty string as well.
                        Pattern p = Pattern.compile("[a-zA-Z0-9.:：@]{0,}");
                        Matcher m = p.matcher(mKeyWordsTmp);
                        // When any character falls outside the allowed set, the text is rebuilt
                        // from the allowed characters only; for example "ab#c" becomes "abc".
                        if (!m.matches()) {
                            p = Pattern.compile("[a-zA-Z0-9.:：@]");
                            m = p.matcher(mKeyWordsTmp);
                            StringBuffer b = new StringBuffer();
                            while (m.find()) {
                                b.append(mKeyWordsTmp.substring(m.start(), m.end()));
                            }
                            // If no allowed character is left, the text before the edit point is
                            // kept instead; for example typing "#" into an empty field has start 0
                            // and leaves "".
                            if (b.length() > 0) {
                                mKeyWordsTmp = b.toString();
                            } else {
                                mKeyWordsTmp = mKeyWordsTmp.substring(0, start);
                            }
                            // The length limit is applied after filtering, so the stored text is
                            // both filtered and at most 128 characters long.
                            if (mKeyWordsTmp.length() > 128) {
                                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_10, 128));
                                mKeyWordsTmp = mKeyWordsTmp.substring(0, 128);
                            }
                            // Writing the cleaned text back re-enters this watcher, which then
                            // takes the matching branch and stops.
                            searchInput.setText(mKeyWordsTmp);
                            Editable ea = searchInput.getText();
                            int len = ea.length();
                            searchInput.setSelection(len);
                        } else {
                            // Allowed text still gets the 128-character limit.
                            mKeyWordsTmp = s.toString();
                            if (mKeyWordsTmp.length() > 128) {
                                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_10, 128));
                                mKeyWordsTmp = mKeyWordsTmp.substring(0, 128);
                                searchInput.setText(mKeyWordsTmp);
                                Editable ea = searchInput.getText();
                                int len = ea.length();
                                searchInput.setSelection(len);
                            }
                        }
                    }


                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        // The list starts hidden; updateResultVisibility shows it once rows exist.
        if (getResultList() == null || getResultList().size() == 0) {
            resultListView.setVisibility(View.GONE);
        }

        // Restoring runs after the views and the watcher are set up because it writes the key into
        // the input and fills the list.
        restoreSearchState();

        // A page opened with an id shows its restored rows right away, with highlighting and
        // filtering applied.
        if (searchId != -1) {
            setResultItemListeners();
            updateResultVisibility(searchId);
        }

        // textChanges emits the current text on subscription and then every edit; throttleLast
        // keeps the last value in each 70 ms window, so fast typing starts one search per window.
        clickDispoable = RxTextView.textChanges(searchInput).toFlowable(BackpressureStrategy.LATEST).
                throttleLast(70, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CharSequence>() {
                    // Per-subscription flag used to skip the initial emission on restored
                    // sub-pages.
                    private boolean first = true;
                    @Override
                    public void accept(CharSequence charSequence) {

                        // On a sub-page opened with an id, the first emission (the restored key)
                        // is skipped so the cached rows are not replaced by a new, differently
                        // scoped search; global search still searches with it.
                        if (!"global_search".equals(mSearchType) && (searchId != -1 && first)) {
                            first = false;
                            return;
                        }
                        startSearch(false);
                    }
                });
    }

    private void onXmppAlertDismiss(View v){
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Seeds the server zip chain with one empty list and then completes, so zipping against it
     * yields at most one combined list.
     */
    private static void emitEmptyList(ObservableEmitter e)throws Exception{
            ArrayList<SearchResultModel> result = new ArrayList<>(16);
            e.onNext(result);
            e.onComplete();
    }

    /**
     * Zip step for server users: adds a stranger title row (a different title in box mode) and
     * either a global preview or all rows; the accumulator is changed in place and returned, and
     * empty data adds nothing.
     */
    private ArrayList appendUserSection(ArrayList result, ArrayList searchData) throws Exception{
            if (searchData != null && searchData.size() > 0) {
                ArrayList<SearchResultModel> listModel = new ArrayList<>();
                // boxMode picks the alternative title text; the sections below use the same
                // pattern.
                String title = AccountManager2.boxMode ? ResourceUtils.getString(context, R.string.box_content_15) : ResourceUtils.getString(context, R.string.search_result_title_stranger);
                result.add(new SearchResultModel(12, null, 1, title));
                // Preview type 15 makes the "more" row open the stg_user_search page.
                if ("global_search".equals(mSearchType)) {
                    appendGlobalPreview(listModel, searchData, 15, mSearchType, -1);
                    result.addAll(listModel);
                } else {
                    result.addAll(searchData);
                }
            }
            return result;
    }

    /**
     * Zip step for groups not yet joined; its preview rows use type 16, which opens
     * stg_group_search.
     */
    private ArrayList appendGroupSection(ArrayList result, ArrayList searchData)throws Exception{
                if (searchData != null && searchData.size() > 0) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    String title = ResourceUtils.getString(context, R.string.search_result_title_unjoin_group);
                    result.add(new SearchResultModel(12, null, 1, title));
                    if ("global_search".equals(mSearchType)) {
                        appendGlobalPreview(listModel, searchData, 16, mSearchType, -1);
                        result.addAll(listModel);
                    } else {
                        result.addAll(searchData);
                    }
                }
        return result;
    }

    /**
     * Zip step for channels not followed; its preview rows use type 21, which opens
     * stg_channel_search.
     */
    private ArrayList appendChannelSection(ArrayList result, ArrayList searchData)throws Exception{
                if (searchData != null && searchData.size() > 0) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    String title = ResourceUtils.getString(context, R.string.search_result_title_unfollowed_channel);
                    result.add(new SearchResultModel(12, null, 1, title));
                    if ("global_search".equals(mSearchType)) {
                        appendGlobalPreview(listModel, searchData, 21, mSearchType, -1);
                        result.addAll(listModel);
                    } else {
                        result.addAll(searchData);
                    }
                }
        return result;
    }

    /**
     * Zip step for bots not followed; its preview rows use type 25, which opens stg_bot_search.
     */
    private ArrayList appendBotSection(ArrayList result, ArrayList searchData)throws Exception{
                if (searchData != null && searchData.size() > 0) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    String title = ResourceUtils.getString(context, R.string.search_result_title_unfollowed_bot);
                    result.add(new SearchResultModel(12, null, 1, title));
                    if ("global_search".equals(mSearchType)) {
                        appendGlobalPreview(listModel, searchData, 25, mSearchType, -1);
                        result.addAll(listModel);
                    } else {
                        result.addAll(searchData);
                    }
                }
        return result;
    }

    private void onSingleAlertDismiss(View v){
        getIBaseActivity().dismissAlertDialog();
    }


    /**
     * Seed for the single-user zip in querySingleUser; it behaves like emitEmptyList.
     */
    private static void emitEmptySingleList(ObservableEmitter e)throws Exception{
            ArrayList<SearchResultModel> result = new ArrayList<>(16);
            e.onNext(result);
            e.onComplete();
    }

    /**
     * Zip step for the phone search; it builds the same section as appendUserSection.
     */
    private ArrayList appendSingleUserSection(ArrayList result,ArrayList searchData)throws Exception {
                if (searchData != null && searchData.size() > 0) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    String title = AccountManager2.boxMode ? ResourceUtils.getString(context, R.string.box_content_15) : ResourceUtils.getString(context, R.string.search_result_title_stranger);
                    result.add(new SearchResultModel(12, null, 1, title));
                    if ("global_search".equals(mSearchType)) {
                        appendGlobalPreview(listModel, searchData, 15, mSearchType, -1);
                        result.addAll(listModel);
                    } else {
                        result.addAll(searchData);
                    }
                }
        return result;
    }

    /**
     * Sets the highlight terms, lower-cased for matching and as typed for display, then refreshes
     * the adapter.
     */
    private void applySearchKeywords() {
        resultAdapter.setmSearchKeyWords(searchKey.toLowerCase());
        resultAdapter.setmShowSearchKeyWords(searchKey);
        // In security mode every row is shown as a copy of the list; otherwise filterResults drops
        // rows the plain mode does not show.
        if (AKeyManager.isSecurity()) {
            resultAdapter.refreshList(new ArrayList<>(getResultList()));
        } else {
            filterResults();
        }
    }

    /**
     * Aligns the tabs, the content layout and the hint with mSearchType; scopes without a branch
     * keep the current state.
     */
    private void updateTabs(){
        if("global_search".equals(mSearchType)) {
            searchContentLayout.setVisibility(View.VISIBLE);
            allTab.setSelected(true);
            friendTab.setSelected(false) ;
            groupTab.setSelected(false) ;
            channelTab.setSelected(false) ;
            messageTab.setSelected(false) ;
            botTab.setSelected(false) ;

            searchInput.setHint(ResourceUtils.getString(context, R.string.search_global_hint));

        }else if("user_search".equals(mSearchType)) {

            searchContentLayout.setVisibility(View.GONE);
            // A caller can replace the default user hint with the EXTRA_SEARCH_HINT extra.
            if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("EXTRA_SEARCH_HINT"))) {
                searchInput.setHint(getIntent().getStringExtra("EXTRA_SEARCH_HINT"));
            } else {
                searchInput.setHint(ResourceUtils.getString(context, R.string.search_user));
            }

        }else if("group_search".equals(mSearchType)) {

            searchContentLayout.setVisibility(View.GONE);

            searchInput.setHint(ResourceUtils.getString(context,R.string.search_group));

        }else if("l_c_search".equals(mSearchType)) {

            searchContentLayout.setVisibility(View.GONE);

            searchInput.setHint(ResourceUtils.getString(context, R.string.search_channel_hint));

        }else if("session_msg_search".equals(mSearchType)) {

            searchContentLayout.setVisibility(View.GONE);

            searchInput.setHint(ResourceUtils.getString(context, R.string.search_msg));

        } else if ("l_b_search".equals(mSearchType)) {

            searchContentLayout.setVisibility(View.GONE);

            searchInput.setHint(ResourceUtils.getString(context, R.string.search_bot_hint));

        }
    }

    /**
     * Applies results only when searchTime is the current search id, then sets the visibility of
     * the list, the empty layout and the content layout from the adapter's row count.
     */
    private void updateResultVisibility(long searchTime){
        // For a stale id the adapter keeps its previous rows, but the layout visibility below is
        // still recomputed.
        if (this.searchId == searchTime) {
            applySearchKeywords();
            Log.i("SearchActivity", "my search,1" + "list size:" + resultAdapter.getCount());
        } else {
            Log.w("SearchActivity", "other search,"
                    + "my id:" + this.searchId + ",other id:" + searchTime
                    + ",type:" + mSearchType);
        }

        // No rows with empty input is the idle state and shows the content layout (except on
        // classify pages); no rows with input is "nothing found".
        if (resultAdapter.getCount() == 0) {
            if (TextUtils.isEmpty(searchInput.getText())) {
                if (!isClassify) {
                    searchContentLayout.setVisibility(View.VISIBLE);
                }
                emptyResultLayout.setVisibility(View.GONE);
            } else {
                emptyResultLayout.setVisibility(View.VISIBLE);
                searchContentLayout.setVisibility(View.GONE);
            }
            resultListView.setVisibility(View.GONE);
        } else {
            emptyResultLayout.setVisibility(View.GONE);
            searchContentLayout.setVisibility(View.GONE);
            resultListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Colours the title for security or plain mode; it runs from onResume and from the key-status
     * broadcast.
     */
    private void updateTheme(){

        View titleView = findViewById(R.id.main_head);
        // Security mode only recolours; the list shown is left as it is until the next search.
        if (AKeyManager.isSecurity()) {
            titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backView.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backView.setBackgroundResource(R.drawable.unsec_title_selector);
            // Switching to plain mode refilters the list so rows hidden in that mode disappear at
            // once.
            filterResults();
        }
    }

    /**
     * Builds the list shown in plain mode from searchResults in two passes: the first counts rows
     * that justify a section title, and the second keeps rows and drops titles whose section would
     * be empty.
     */
    private void filterResults(){
        ArrayList<SearchResultModel> results = new ArrayList<>();
        resultAdapter.setmSearchKeyWords(searchKey.toLowerCase());
        resultAdapter.setmShowSearchKeyWords(searchKey);

        ArrayList<SearchResultModel> list = getResultList();
        // singleMessage counts single-chat message rows from the assistant; system_msg counts
        // call-log rows that are plain or have a count above 1.
        int singleMessage = 0;
        int system_msg = 0;

        // The counting pass must come first, because title rows precede their items and the
        // keep/drop decision for a title depends on those counts.
        for (SearchResultModel one : list) {
            if (one instanceof MSearchResultModel) {
                MSearchResultModel mr = (MSearchResultModel) one;
                // Only "single" assistant rows count toward keeping the single-message title.
                if ("single".equals(mr.getmChatType())
                        && AkeyChatUtils.isAKeyAssistant(mr.getName())) {  //是助手消息
                    singleMessage++;
                }
            } else if (one instanceof CSearchResultModel
                    && ("plain".equals(((CSearchResultModel) one).getmSecurity()) || one.getCount() > 1)) {
                system_msg++;
            }
        }

        // Message rows: the type-6 "more" row is kept only for the assistant, channel messages are
        // dropped, and other plain messages are kept. Call-log rows are kept for type 6, plain
        // rows, or counts above 1. Title rows are matched by their display text: the group-message
        // and channel-message titles are always dropped, and the single-message and call-log
        // titles are dropped when their counts are zero.
        for (SearchResultModel one : list) {
            if (one instanceof MSearchResultModel) {
                MSearchResultModel mr = (MSearchResultModel) one;
                if (one.getType() == 6) {
                    if (AkeyChatUtils.isAKeyAssistant(mr.getName())) {
                        results.add(one);
                    }

                } else if ("channel".equals(mr.getmChatType())) {
                    // skip
                } else if ("plain".equals(mr.getmSecurity())) {
                    //plain message
                    results.add(one);
                }
            } else if (one instanceof CSearchResultModel) {
                CSearchResultModel cr = (CSearchResultModel) one;
                if (cr.getType() == 6) {
                    results.add(one);
                } else if ("plain".equals(cr.getmSecurity()) || one.getCount() > 1) {
                    results.add(one);
                }
            } else if (12 == one.getType() && one.getDisplayName().equals(ResourceUtils.getString(context, R.string.search_result_title_group_msg))) {
                // skip
            } else if (12 == one.getType() && one.getDisplayName().equals(ResourceUtils.getString(context, R.string.search_result_title_single_msg)) && 0 == singleMessage) {
                // skip
            } else if (12 == one.getType() && one.getDisplayName().equals(ResourceUtils.getString(context, R.string.search_result_title_calllog)) && 0 == system_msg) {
                // skip
            } else if (12 == one.getType() && one.getDisplayName().equals(ResourceUtils.getString(context, R.string.search_result_title_channel_msg))) {
                // skip
            } else {
                // Rows of other kinds, such as contacts, groups, channels, bots and server rows,
                // pass through unchanged.
                results.add(one);
            }
        }

        // The adapter gets a new list, so searchResults keeps every row for a later switch back to
        // security mode.
        resultAdapter.refreshList(results);
    }

    /**
     * Queries the server for the scopes of mSearchType and appends the combined sections to the
     * list; isSpecial limits the query to users and changes how a phone-like key is sent.
     */
    private void queryAllServers(boolean isSpecial) {
        // Without an effective XMPP connection an alert is shown and nothing is queried.
        if (!XMPPConnectionManager.Companion.getInstance().isEffective()) {
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.xmpp_disconnect_retry_hint),
                    ResourceUtils.getString(context, R.string.know), v -> onXmppAlertDismiss(v),true);
            return;
        }
        // The dialog is dismissed in onComplete or onError of the combined observable.
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.querying_pls_wait));
        // The seed list is what the zip steps below add sections into; with no source selected the
        // result is just this empty list.
        Observable result = Observable.create(e -> emitEmptyList(e));
        //user

        Observable<ArrayList<SearchResultModel>> searchData = null;
        // Users are queried for global, stranger-user, user and user-and-group scopes.
        if ("global_search".equals(mSearchType) || "stg_user_search".equals(mSearchType) || "user_search".equals(mSearchType) || "u_g_search".equals(mSearchType)) {
            String[] searchKeys;
            // A phone-like key in special mode is sent with an extra empty entry; for example
            // "13800000000" becomes {key, ""}, while a non-phone key is sent alone.
            if (isSpecial && StringUtils.bonchatJudgePhone(searchKey)) {
                searchKeys = new String[]{searchKey, ""};
            } else {
                searchKeys = new String[]{searchKey};
            }
            // In normal mode a phone-like key uses the "All" variant, which takes both the plain
            // key and the key with the empty entry.
            if (StringUtils.bonchatJudgePhone(searchKey) && !isSpecial) {
                searchData = SearchManager.getInstance().searchPublicUserFromServerWithRxAll(new String[]{searchKey}, new String[]{searchKey, ""}, searchId);
            } else {
                searchData = SearchManager.getInstance().searchPublicUserFromServerWithRx(searchKeys, searchId);
            }
        }

        //group

        Observable<ArrayList<SearchResultModel>> serverGroupData = null;
        // Groups, channels and bots are only queried in normal mode, so special mode returns users
        // only.
        if ("global_search".equals(mSearchType) || "stg_group_search".equals(mSearchType) || "group_search".equals(mSearchType) || "u_g_search".equals(mSearchType)) {
            if (!isSpecial) {
                serverGroupData = SearchManager.getInstance().searchPublicGroupFromServerWithRx(searchKey, searchId);
            }
        }

        //channel
        Observable<ArrayList<SearchResultModel>> serverChannelData = null;
        // Channel and bot queries also require account support, matching the tabs hidden in init.
        if ("global_search".equals(mSearchType) || "stg_channel_search".equals(mSearchType) || "l_c_search".equals(mSearchType)) {
            if (!isSpecial&&AccountManager2.isSupportChannel()) {
                serverChannelData = SearchManager.getInstance().searchChannelFromServerWithRx(searchKey, searchId);
            }
        }

        //bot
        Observable<ArrayList<SearchResultModel>> serverBotData = null;
        if ("global_search".equals(mSearchType) || "stg_bot_search".equals(mSearchType) || "l_b_search".equals(mSearchType)) {
            if (!isSpecial &&AccountManager2.isSupportBot()) {
                serverBotData = SearchManager.getInstance().searchBotFromServerWithRx(searchKey, searchId);
            }
        }

        // Zip order is users, groups, channels, bots, which fixes the order of the sections; zip
        // waits for one item from every source before emitting.
        if (searchData != null) {  //用户
            result = Observable.zip(result, searchData, (o, list) -> appendUserSection((ArrayList) o, (ArrayList) list));

        }

        if (serverGroupData != null) {
            result = Observable.zip(result, serverGroupData, (o, list) -> appendGroupSection((ArrayList) o, (ArrayList) list));
        }

        if (serverChannelData != null) {
            result = Observable.zip(result, serverChannelData, (o, list) -> appendChannelSection((ArrayList) o, (ArrayList) list));
        }

        if (serverBotData != null) {
            result = Observable.zip(result, serverBotData, (o, list) -> appendBotSection((ArrayList) o, (ArrayList) list));
        }

        // Subscribes on IO so the requests leave the main thread, and delivers the combined list
        // on the main thread.
        result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<ArrayList<SearchResultModel>>() {
            @Override
            public void onComplete() {
                Log.i("SearchActivity", "all search progress-U-G-C complete");
                getIBaseActivity().dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                e.printStackTrace();
            }

            @Override
            public void onNext(ArrayList<SearchResultModel> searchResultModels) {
                Log.i("SearchActivity", "all search progress next" + searchResultModels.size());

                // Server rows are appended after the local sections, which is why case 17 removes
                // the trailing server rows first.
                SearchActivity.this.getResultList().addAll(searchResultModels);
                updateResultVisibility(searchId);
            }
        });
    }

    /**
     * Searches one user by phone and country code from the phone dialog, replacing the whole list
     * with the result.
     */
    private void querySingleUser(String countryCode, String phone) {
        if (!XMPPConnectionManager.Companion.getInstance().isEffective()) {
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.xmpp_disconnect_retry_hint),
                    ResourceUtils.getString(context, R.string.know), v->onSingleAlertDismiss(v),true);
            return;
        }
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.querying_pls_wait));
        // Same seed-and-zip pattern as queryAllServers, with a single source.
        Observable result = Observable.create(e -> emitEmptySingleList(e));  //建立一个空的列表

        Observable<ArrayList<SearchResultModel>> searchData;

        // The phone number comes first in the key array and the country code second.
        searchData = SearchManager.getInstance().searchPublicUserFromServerWithRx(new String[]{phone, countryCode}, searchId);  //到服务器上搜索
        if (searchData != null) {  //用户
            result = Observable.zip(result, searchData, (o, list) -> appendSingleUserSection((ArrayList) o, (ArrayList) list));

        }
        // Only the delivery thread is set here; the subscription thread is whatever searchData
        // itself uses.
        result.observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<ArrayList<SearchResultModel>>() {
            @Override
            public void onComplete() {
                Log.i("SearchActivity", "all search progress-U-G-C complete");
                getIBaseActivity().dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                e.printStackTrace();
            }

            @Override
            public void onNext(ArrayList<SearchResultModel> searchResultModels) {
                Log.i("SearchActivity", "all search progress next" + searchResultModels.size());
                // Unlike queryAllServers, this replaces the list, so the local sections disappear
                // after a phone search.
                getResultList().clear();
                SearchActivity.this.getResultList().addAll(searchResultModels);
                updateResultVisibility(searchId);
            }
        });
    }

    /**
     * Searches one named server for a user, from a "key:server" row; matches are appended to the
     * list.
     */
    private void querySingleUserOtherServer(String name, String serverId) {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.waiting));
        // Requests run on IO and the callbacks on the main thread; the dialog is dismissed in
        // onNext or onError.
        SearchManager.getInstance().searchUserFromOtherServerWithRx(name, searchId, serverId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ArrayList<SearchResultModel>>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        e.printStackTrace();
                        Log.i("SearchActivity", "searchSingle failed,reason is " + e.getMessage());
                    }

                    @Override
                    public void onNext(@NonNull ArrayList<SearchResultModel> searchResultModels) {
                        getIBaseActivity().dismissPGDialog();
                        // An empty answer adds nothing, but visibility is still updated so the
                        // list reflects the earlier removal of the server rows.
                        if (searchResultModels.size() > 0) {
                            SearchActivity.this.getResultList().addAll(searchResultModels);
                        }
                        updateResultVisibility(searchId);
                    }
                });
    }


    /**
     * Returns the current scope, which restoreSearchState and handleDataAfterLocalSearchFinish may
     * have narrowed from the one the page was opened with.
     */
    public String getmSearchType() {
        return mSearchType;
    }


    /**
     * Builds the displayed list from SearchManager's cache for searchId, section by section in a
     * fixed order: users, joined groups, followed channels, followed bots, single, channel, bot
     * and group messages, then call logs. Name-based scopes finish with the server-search rows.
     */
    public ArrayList<SearchResultModel> handleDataAfterLocalSearchFinish(String searchKeyForShowUser) {
        ArrayList<SearchResultModel> result = new ArrayList<>();
        // Set when any name-based section (users, groups, channels, bots) is in scope, even when
        // it found nothing, so server search is offered after an empty local result.
        boolean txtName = false;
        // In the global scope, each section's preview uses a type that opens the matching
        // sub-page; full-scope pages add all rows.
        if (("global_search".equals(mSearchType) || "user_search".equals(mSearchType) || "u_g_search".equals(mSearchType))) {
            ArrayList<SearchResultModel> searchData = SearchManager.getInstance().getSearchedData(searchId, "user_search");
            if (searchData != null && searchData.size() > 0) {
                String title = ResourceUtils.getString(context, R.string.search_result_title_user);
                result.add(new SearchResultModel(12, null, 1, title));
                if ("global_search".equals(mSearchType)) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    // Type 2 makes the "more" row open user_search.
                    appendGlobalPreview(listModel, searchData, 2, mSearchType, -1);
                    result.addAll(listModel);
                } else {
                    result.addAll(searchData);
                }
            }
            txtName = true;
        }
        // Joined groups, with type 4 for the "more" row.
        if ("global_search".equals(mSearchType) || "group_search".equals(mSearchType) || "u_g_search".equals(mSearchType)) {
            ArrayList<SearchResultModel> searchData = SearchManager.getInstance().getSearchedData(searchId, "group_search");
            if (searchData != null && searchData.size() > 0) {
                String title = ResourceUtils.getString(context, R.string.search_result_title_joined_group);
                result.add(new SearchResultModel(12, null, 1, title));
                if ("global_search".equals(mSearchType)) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    appendGlobalPreview(listModel, searchData, 4, mSearchType, -1);
                    result.addAll(listModel);
                } else {
                    result.addAll(searchData);
                }
            }
            txtName = true;
        }


        // Followed channels are also shown on the stranger-channel page, ahead of the server
        // results.
        if ("global_search".equals(mSearchType) || "l_c_search".equals(mSearchType) || "stg_channel_search".equals(mSearchType)) {
            ArrayList<SearchResultModel> searchData = SearchManager.getInstance().getSearchedData(searchId, "l_c_search");
            if (searchData != null && searchData.size() > 0) {
                String title = ResourceUtils.getString(context, R.string.search_result_title_followed_channel);
                result.add(new SearchResultModel(12, null, 1, title));
                if ("global_search".equals(mSearchType)) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    appendGlobalPreview(listModel, searchData, 18, mSearchType, -1);
                    result.addAll(listModel);
                } else {

                    result.addAll(searchData);

                }
            }
            txtName = true;
        }

        // Followed bots appear on the stranger-bot page as well.
        if ("global_search".equals(mSearchType) || "l_b_search".equals(mSearchType) || "stg_bot_search".equals(mSearchType)) {
            ArrayList<SearchResultModel> searchData = SearchManager.getInstance().getSearchedData(searchId, "l_b_search");
            if (searchData != null && searchData.size() > 0) {
                String title = ResourceUtils.getString(context, R.string.search_result_title_followed_bot);
                result.add(new SearchResultModel(12, null, 1, title));
                if ("global_search".equals(mSearchType)) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    appendGlobalPreview(listModel, searchData, 22, mSearchType, -1);
                    result.addAll(listModel);
                } else {

                    result.addAll(searchData);

                }
            }
            txtName = true;
        }

        //搜索单一消息
        if ("global_search".equals(mSearchType) || "single_msg_search".equals(mSearchType) || "msg_search".equals(mSearchType)) {
            // Single-chat messages; the cache is read for the id regardless of which scope
            // requested it.
            ArrayList<SearchResultModel> searchData = SearchManager.getInstance().getSearchedData(searchId, "single_msg_search");
            if (searchData != null && searchData.size() > 0) {
                ArrayList<SearchResultModel> finaResult;
                // A resolved conversation narrows the hits to msgWith and uses its nickname for
                // the title; otherwise the hits are grouped per conversation under the generic
                // title.
                if (targetJid != null) {
                    finaResult = SearchManager.getInstance().filterMessageModel(msgWith, searchData);
                    // Narrowing mSearchType here makes the global preview below be skipped and
                    // every hit be added.
                    mSearchType = "single_msg_search";
                    User userInfoByName = UserManager.getInstance().getUserInfoByName(msgWith, false, false);
                    String nickname = null;
                    if (userInfoByName != null) {
                        nickname = userInfoByName.getNickName();
                    }
                    String title = nickname + ResourceUtils.getString(context, R.string.x_msg);
                    result.add(new SearchResultModel(12, null, 1, title));
                } else {
                    // Grouped rows hold one entry per conversation with its hit count, which case
                    // 5 of onResultItemClick uses to pick a chat or a session page.
                    finaResult = SearchManager.getInstance().getMessageModelGroup(searchData);
                    String title = ResourceUtils.getString(context, R.string.search_result_title_single_msg);
                    result.add(new SearchResultModel(12, null, 1, title));
                }
                // msgCount 1 marks the "more" row as "single" for case 6.
                if ("global_search".equals(mSearchType)) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    appendGlobalPreview(listModel, finaResult, 6, mSearchType, 1);
                    result.addAll(listModel);
                } else {
                    result.addAll(finaResult);
                }
            }
        }

        //搜索channel消息
        if ("global_search".equals(mSearchType) || "ch-m-s".equals(mSearchType) || "msg_search".equals(mSearchType)) {
            // Channel messages follow the same pattern with the channel's nick in the title.
            ArrayList<SearchResultModel> searchData = SearchManager.getInstance().getSearchedData(searchId, "ch-m-s");
            if (searchData != null && searchData.size() > 0) {
                ArrayList<SearchResultModel> finaResult;
                if (targetJid != null) {
                    finaResult = SearchManager.getInstance().filterMessageModel(msgWith, searchData);
                    mSearchType = "ch-m-s";
                    AKChannel channel = ChannelManager.getSingleton().getChannelByName(msgWith);
                    String nickname = null;
                    if (channel != null) {
                        nickname = channel.nick;
                    }
                    String title = nickname + ResourceUtils.getString(context, R.string.x_msg);
                    result.add(new SearchResultModel(12, null, 1, title));
                } else {
                    finaResult = SearchManager.getInstance().getMessageModelGroup(searchData);
                    result.add(new SearchResultModel(12, null, 1, ResourceUtils.getString(context, R.string.search_result_title_channel_msg)));
                }
                if ("global_search".equals(mSearchType)) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    // msgCount 3 marks the "more" row as "channel".
                    appendGlobalPreview(listModel, finaResult, 6, mSearchType, 3);
                    result.addAll(listModel);
                } else {
                    result.addAll(finaResult);
                }
            }
        }

        //搜索bot消息
        if ("global_search".equals(mSearchType) || "b-m-s".equals(mSearchType) || "msg_search".equals(mSearchType)) {
            // Bot messages, titled with the bot's nick or the generic bot title.
            ArrayList<SearchResultModel> searchData = SearchManager.getInstance().getSearchedData(searchId, "b-m-s");
            if (searchData != null && searchData.size() > 0) {
                ArrayList<SearchResultModel> finaResult;
                if (targetJid != null) {
                    finaResult = SearchManager.getInstance().filterMessageModel(msgWith, searchData);
                    mSearchType = "b-m-s";
                    AKBot bot = BotManager.getSingleton().getBotByName(msgWith);
                    String nickname = null;
                    if (bot != null) {
                        nickname = bot.nick;
                    }
                    String title = nickname + ResourceUtils.getString(context, R.string.x_msg);
                    result.add(new SearchResultModel(12, null, 1, title));
                } else {
                    finaResult = SearchManager.getInstance().getMessageModelGroup(searchData);
                    result.add(new SearchResultModel(12, null, 1, ResourceUtils.getString(context, R.string.bot_msg_title)));
                }
                if ("global_search".equals(mSearchType)) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    // Bot previews pass msgCount 1, so their "more" row carries chat type
                    // "single".
                    appendGlobalPreview(listModel, finaResult, 6, mSearchType, 1);
                    result.addAll(listModel);
                } else {
                    result.addAll(finaResult);
                }
            }
        }

        //group message
        if ("global_search".equals(mSearchType) || "group_msg_search".equals(mSearchType) || "msg_search".equals(mSearchType)) {
            // Group messages; the title comes from the group's nickname when msgWith names a known
            // group.
            ArrayList<SearchResultModel> searchData = SearchManager.getInstance().getSearchedData(searchId, "group_msg_search");
            if (searchData != null && searchData.size() > 0) {
                ArrayList<SearchResultModel> finaResult;
                // The group title is built before filtering here, the reverse of the other message
                // sections; the resulting rows are the same.
                if (targetJid != null) {  //get name as title
                    String groupName = "";
                    Group group;
                    if (msgWith.contains("_") && ((group = GroupManager.getInstance().getGroupBySimpleName(msgWith)) != null)) {
                        groupName = group.getNickName();
                    }
                    String title = groupName + ResourceUtils.getString(context, R.string.x_msg);
                    result.add(new SearchResultModel(12, null, 1, title));
                    finaResult = SearchManager.getInstance().filterMessageModel(msgWith, searchData);
                } else {
                    finaResult = SearchManager.getInstance().getMessageModelGroup(searchData);
                    String title = ResourceUtils.getString(context, R.string.search_result_title_group_msg);
                    result.add(new SearchResultModel(12, null, 1, title));
                }
                if ("global_search".equals(mSearchType)) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    // msgCount 2 marks the "more" row as "group".
                    appendGlobalPreview(listModel, finaResult, 6, mSearchType, 2);
                    result.addAll(listModel);

                } else {
                    result.addAll(finaResult);
                }
            }
        }


        // call log
        if ("global_search".equals(mSearchType) || "calllog_search".equals(mSearchType)) {
            // Call logs appear only in the global and call-log scopes.
            ArrayList<SearchResultModel> searchData = SearchManager.getInstance().getSearchedData(searchId, "calllog_search");
            if (searchData != null && searchData.size() > 0) {
                result.add(new SearchResultModel(12, null, 1, ResourceUtils.getString(context, R.string.search_result_title_calllog)));
                if ("global_search".equals(mSearchType)) {
                    ArrayList<SearchResultModel> listModel = new ArrayList<>();
                    appendGlobalPreview(listModel, searchData, 11, mSearchType, -1);
                    result.addAll(listModel);

                } else if ("calllog_search".equals(mSearchType)) {
                    // Full call-log rows are added only on the call-log page, so other scopes add
                    // the title alone.
                    result.addAll(searchData);
                }
            }


        }


        // Reset to the base row; one is added for each server row appended below.
        searchResultCount = 1;
        if (txtName) {
            // Box mode adds an extra title before the server rows.
            if (AccountManager2.boxMode) {
                result.add(new SearchResultModel(12, null, 1, ResourceUtils.getString(context, R.string.box_content_23)));
            }
            // The base server row has no name, so clicking it runs queryAllServers.
            SearchResultModel setResultModel = new SearchResultModel();
            setResultModel.setType(17);
            result.add(setResultModel);
            // One row is offered per known friend server, keyed by server id.
            ConcurrentHashMap<String, Akeychat.ServerSyncResponseV2> allFriendServers = AccountManager2.getInstance().getFriendServers();
            String server_id = "";
            String searchKeyTmp = searchKeyForShowUser;
            // A key such as "bob:ab" (ASCII or full-width colon) asks for servers whose id starts
            // with "ab", searching "bob"; the ASCII colon is checked first when both appear.
            if (searchKeyTmp.contains(":") || searchKeyTmp.contains("：")) {
                String[] split;
                boolean isEnglishColon = searchKeyTmp.contains(":");
                if (isEnglishColon) {
                    split = searchKeyTmp.split(":");
                } else {
                    split = searchKeyTmp.split("：");
                }
                // A key ending in a colon splits into one part and keeps both the full key and the
                // empty prefix, so it is shown for every server.
                if (split.length > 1) {
                    server_id = split[split.length - 1];
                    searchKeyTmp = split[0];
                    Log.i("SearchActivity", "serverIdStartChar is " + server_id);
                }
            }
            // An empty server map leaves only the base row and a count of 1.
            if (allFriendServers.size() > 0) {
                for (String k : ((AbstractMap<String, Akeychat.ServerSyncResponseV2>) allFriendServers).keySet()) {
                    SearchResultModel sm = new SearchResultModel();
                    // With no prefix every server gets a row; for example 3 servers give rows
                    // "bob:s1", "bob:s2", "bob:s3" and a count of 4.
                    if (TextUtils.isEmpty(server_id)) {
                        sm.setName(searchKeyTmp + ":" + k);
                        sm.setType(17);
                        searchResultCount += 1;
                        result.add(sm);
                    } else if (k.startsWith(server_id)) {
                        // With a prefix only matching servers get rows; the row name "key:server"
                        // is what case 17 splits on the first colon.
                        sm.setName(searchKeyTmp + ":" + k);
                        sm.setType(17);
                        searchResultCount += 1;
                        result.add(sm);
                    }
                }
            }
        }

        // The result replaces searchResults in onNext of the local search, so rows from the server
        // searches are dropped on each new local search.
        return result;

    }

    /**
     * Handles results from pages this activity started; -1 is Activity.RESULT_OK, so cancelled
     * results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != -1) {
            return;
        }

        switch (requestCode) {
            // Join-group verification text from onJoinGroupClick; the request is sent on a
            // background thread through EventBus.
            case 53: {
                String jid = data.getStringExtra("aim_user");
                String tips = data.getStringExtra("ver_tips_key");
                if (jid == null) {
                    Log.w("SearchActivity", "simple name is null");
                    break;
                }
                Log.i("SearchActivity", "my tips is :" + tips);
                if (!XMPPConnectionManager.Companion.getInstance().isEffective()) {
                    Log.w("SearchActivity", "net error op failed");
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.net_err_op_failed));
                    break;
                }
                //send join group request
                getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.sending_join_request));
                // The new timestamp marks this request; onEventAsync(TimedSourceHolder) and
                // onEventMainThread(TimedTextHolder) only act on matching events.
                joinRequestTime = System.currentTimeMillis();
                // Handled by onEventAsync(TimedSourceHolder), which sends the request off the main
                // thread.
                EventBus.getDefault().post(new TimedSourceHolder(joinRequestTime, jid, tips));
                break;
            }
            // Friend request with a verification key: the notice is written first and the request
            // is sent only when that write returns an id other than -1.
            case 50: {
                String newKey = data.getStringExtra("ver_tips_key");
                String aim_user_jid = data.getStringExtra("aim_user");
                Log.d("SearchActivity", "modify user key,jid:" + aim_user_jid);

                User aim_user = UserManager.getInstance().getUserInfoByJid(aim_user_jid);
                // An empty key is sent as null.
                if (newKey == null || newKey.length() == 0) {
                    newKey = null;
                }

                long ret = NoticeManager.getInstance().newAddFriendRequestNotice(aim_user);
                if (ret != -1) {
                    AkeyChatUtils.addUser(aim_user, newKey, true);
                    resultAdapter.notifyDataSetChanged();
                } else {
                    Log.d("SearchActivity", "The database did not write data");
                }
                break;
            }
            // Country picked from the list; the new values feed the next phone search from the
            // dialog.
            case 25:
                if (null != data) {
                    String name = data.getStringExtra("countryName");
                    String number = data.getStringExtra("countryNumber");
                    countryCode = number;
                    countryName = name;
                    if (countryCodeView != null) {
                        countryCodeView.setText(String.format("%s +%s", name, number));
                    }
                }
                break;
            // Add a user with the returned tips text, without the notice step of case 50.
            case 51:
                String tips = data.getStringExtra("ver_tips_key");
                String aim_user = data.getStringExtra("aim_user");
                Log.i("SearchActivity", "add user:" + aim_user + ",tips:" + tips);
                User user = UserManager.getInstance().getUserInfoByJid(aim_user);
                AkeyChatUtils.addUser(user, tips, false);
            default:
                break;
        }
    }

    /**
     * Creates the screen; init needs the content view, and the EventBus registration follows init
     * so events find the views ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_layout);

        appContext = this;

        init();


        // Registration lets onEventAsync and onEventMainThread receive the search and join events;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        // The receiver triggers updateTheme on key-status changes; onDestroy unregisters it.
        AkeyChatUtils.registerNewReceiver(this, searchReceiver, filter);
    }

    /**
     * Unregisters both listeners, closes any progress dialog, and releases cached search data for
     * top-level scopes.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(searchReceiver);
        getIBaseActivity().dismissPGDialog();
        // Only the top-level scopes clear SearchManager's data for searchId; sub-pages opened
        // through openSearchPage reuse the parent's searchId, so they leave that data in place for
        // the parent.
        if ("global_search".equals(mSearchType) || "u_g_search".equals(mSearchType) || ("msg_search".equals(mSearchType))) {
            SearchManager.getInstance().clearSearchedData(searchId, mSearchType);
        }
        super.onDestroy();
    }

    /**
     * Runs the local search for a posted TimestampedLabel on an EventBus background thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(final TimestampedLabel event) {
        // Labels for older ids are only logged, so a fast typist sees results only for the latest
        // key.
        if (this.searchId == event.time) {
            // The lock covers only building and subscribing the chain; the callbacks run later on
            // other threads.
            synchronized (searchResults) {
                // The search and the mapping into sections run on IO, and the replacement of the
                // list happens on the main thread.
                SearchManager.getInstance().searchDataBySearchType(event.label, event.time, mSearchType, targetJid)
                        .subscribeOn(Schedulers.io())
                        .map(searchResultModels -> mapLocalSearchResult(event,searchResultModels))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ApiObserver<ArrayList<SearchResultModel>>() {
                            @Override
                            public void onComplete() {
                                getIBaseActivity().dismissPGDialog();
                                Log.i("SearchActivity", "local search progress complete");
                            }

                            @Override
                            public void onError(Throwable e) {
                                getIBaseActivity().dismissPGDialog();
                                e.printStackTrace();
                                Log.i("SearchActivity", "all search progress encounter exception");
                            }

                            @Override
                            public void onNext(ArrayList<SearchResultModel> searchResultModels) {

                                // The list is replaced rather than appended, so each local search
                                // discards the earlier local and server rows.
                                SearchActivity.this.getResultList().clear();
                                SearchActivity.this.getResultList().addAll(searchResultModels);
                                updateResultVisibility(event.time);
                                Log.i("SearchActivity", "all search progress will finish");
                            }
                        });
            }
        } else {
            Log.w("SearchActivity", "other search-async,"
                    + "my id:" + this.searchId + ",other id:" + event.time
                    + ",type:" + mSearchType);
        }
    }

    /**
     * Result of a join-group request, delivered on the main thread; only the request marked by
     * joinRequestTime is handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TimedTextHolder event) {
        if (joinRequestTime == event.time) {
            getIBaseActivity().dismissPGDialog();
            GroupManager.getInstance().handleRequestJoinGroupResult(event);
            // The success toast appears only for the text "success"; other outcomes are left to
            // handleRequestJoinGroupResult.
            if ("success".equals(event.text)) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.join_group_req_suc));
            }
        } else {
            Log.w("SearchActivity", "other event-main");
        }
    }

    /**
     * Back closes the page without a transition animation before the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closing the keyboard on pause keeps it from showing over the next screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        getIBaseActivity().closeInput();
    }

    /**
     * Recolours for the current security mode and gives the input focus each time the page
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
        searchInput.requestFocus();
    }



    /**
     * An add-user outcome can change row buttons, so the visible rows are redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AddUserResultEvent event) {
        if (resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows server-sent text in an alert with a single acknowledge button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StrEvent event) {
        getIBaseActivity().showAlertDialog(event.getStr(), ResourceUtils.getString(context, R.string.know),v -> onServerAlertDismiss(v),true);
    }

    /**
     * Clears both dialogs before the toast so a pending add-friend progress dialog does not
     * remain; the event's tips are used when present.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ForbiddenAddFriendEvent event) {
        getIBaseActivity().dismissAlertDialog();
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(TextUtils.isEmpty(event.getTips()) ? ResourceUtils.getString(context,R.string.forbidden_add_friend) : event.getTips());
    }

    /**
     * Sends the join request off the main thread and posts the outcome as a TimedTextHolder with
     * the same timestamp.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(TimedSourceHolder event) {
        // Events from other requests are only logged.
        if (joinRequestTime == event.time) {
            String r = GroupManager.getInstance().sendJoinGroupRequest(event.text, event.source);
            // onEventMainThread(TimedTextHolder) receives this on the main thread, with the
            // returned string as its text.
            EventBus.getDefault().post(new TimedTextHolder(joinRequestTime, r, event.text));
        } else {
            Log.w("SearchActivity", "other event-async");
        }
    }

    /**
     * Click handler for result rows; instances differ only in the flag, which reaches
     * onResultItemClick as isLongClick.
     */
    public class ResultClickListener implements View.OnClickListener {
        private boolean isLongClick;

        public ResultClickListener(boolean isLongClick) {
            this.isLongClick = isLongClick;
        }

        @Override
        public void onClick(View view) {
            // Delegates to the activity so every row click goes through the same type dispatch.
            onResultItemClick(view, isLongClick);
        }
    }
}
