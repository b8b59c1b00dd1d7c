/*
 * Backs a bot details screen for one bot name, obtaining the bot from BotManager's followed or
 * temporary bots, or through a server search. Follow, unfollow and stick requests run on the io
 * scheduler and report back on the main thread through the view. The bot field is filled by
 * inflateBotInfo and read by checkBotAvatar, followBot and recommendToFriend, so inflateBotInfo
 * has to run first. Bot events posted through EventBusUtils return through handleAKBotEvent, which
 * can close the screen or reload the bot.
 */
package app.presenter;

import ak.im.event.AKBotEvent;
import ak.im.module.AKBot;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.IQException;
import ak.im.R;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.GlobalValueProvider;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;

import com.asim.protobuf.Akeychat;

import app.presenter.contract.BotPresenter;
import app.presenter.view.BotInfoView;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

public class BotPresenterImpl extends BasePresenter implements BotPresenter{
    private String logTag = "IBotPresenterImpl";
    private BotInfoView view;
    private String botName;
    /**
     * Set by inflateBotInfo and replaced when a server search finds the bot. It is null until
     * then, or when no lookup succeeds.
     */
    private AKBot bot;
    /**
     * Holds the card built by the most recent recommendToFriend call. getCardMessage returns it.
     */
    private ChatMessage cardMessage;
    private IBaseActivity baseActivity;

    public BotPresenterImpl(BotInfoView botInfoView, String botName, IBaseActivity activity) {
        this.view = botInfoView;
        this.botName = botName;
        baseActivity = activity;
    }

    @Override
    public void checkBotAvatar() {
        // Reads the bot stored by inflateBotInfo and opens the avatar view only when an avatar key
        // exists.
        if(TextUtils.isEmpty(bot.avatarKey)){
            baseActivity.showToast(R.string.not_set_avatar);
        }else
            view.checkBotAvatar(bot.avatarKey);
    }

    @Override
    public void clearHistory() {
        // The session is removed by the bot's JID under the "bot" session type.
        String botJid = AkeyChatUtils.getBotJid(botName);
        SessionManager.getInstance().deleteSession(botJid, "bot", baseActivity,true);
    }

    @Override
    public void toggleReceivePushSwitch() {

    }

    @Override
    public void followBot() {
        // The dialog is dismissed in onError or onComplete, so it closes whether or not the
        // request succeeds.
        view.showPGDialog(null, StringUtils.getStrByResId(R.string.following));
        BotManager.getSingleton()
                .followBot(botName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.OpBaseResult>() {
                    @Override
                    public void onError(Throwable e) {
                        view.dismissPGDialog();
                        if(e instanceof IQException)
                            AkeyChatUtils.handleIQException((IQException) e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Akeychat.OpBaseResult basicResult) {
                        int code = basicResult.getReturnCode();
                        if(code == 0){
                            // Return code 0 means success. The bot currently held by the presenter
                            // is added to BotManager's map.
                            BotManager.getSingleton().putBotIntoMap(bot);
                            view.showToast(StringUtils.getStrByResId(R.string.follow_bot_success));
                        }else {
                            // A non-zero code is logged with the bot name, and the server's
                            // description is shown to the user as is.
                            Log.w(logTag,"check follow code:"+code+",des:"+basicResult.getDescription()+",bot name:"+botName);
                            view.showToast(basicResult.getDescription());
                        }
                    }

                    @Override
                    public void onComplete() {
                        view.dismissPGDialog();
                    }
                });
    }

    @Override
    public AKBot getBot() {
        return bot;
    }

    @Override
    public String getBotName() {
        return botName;
    }

    @Override
    public ChatMessage getCardMessage() {
        return cardMessage;
    }

    @Override
    public void handleAKBotEvent(AKBotEvent event) {
        // A null event or name only logs a warning. "vadfasf" closes the screen only when the name
        // matches. An event of that type for another name falls through to the next test and is
        // ignored.
        if(event != null && event.name != null){
            if(event.name.equals(botName) && "vadfasf".equals(event.type)){
                view.finishActivity();
            }else if("asdfasf".equals(event.type) || "VVBEQVRF".equals(event.type)){
                if(event.name.equals(botName))
                    inflateBotInfo();
            }
        }else
            Log.w(logTag,"handel un-follow event cancel for null name");
    }

    /**
     * Tries the bot from the manager first, then the temp bot. The view is inflated even when both
     * lookups return null; a bot in neither is then fetched from the server.
     */
    @Override
    public void inflateBotInfo() {
        boolean needGetServer = true;
        boolean isFollowingBot = true;
        // A bot found here counts as followed. No server request is made for it, and only the
        // custom UI check further down applies.
        AKBot bot = BotManager.getSingleton().getBotAnyway(botName);
        this.bot = bot;
        if(bot == null){
            isFollowingBot = false;
            // The temporary bot is tried only when the manager lookup fails. Finding one skips the
            // server entirely.
            bot = BotManager.getSingleton().getTempBotByName(botName);
            if(bot != null)
                needGetServer = false;
            this.bot = bot;
        }
        //inflate custom info
        view.inflateBotView(bot);
        if(!needGetServer)
            Log.w(logTag,"do not need get bot info again");
        else{
            // This is reached only when neither lookup found the bot, so a followed bot never
            // triggers a search.
            if(!isFollowingBot) {
                view.showPGDialog(null,StringUtils.getStrByResId(R.string.please_wait));
                // The server's bots by inner id; the search keeps them as temp bots, and the one
                // named botName is shown.
                BotManager.getSingleton()
                        .searchBotFromServer(botName, Akeychat.BotQueryRequestType.BotInnerIdType)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ApiObserver<ArrayList<AKBot>>() {
                            @Override
                            public void onNext(ArrayList<AKBot> bots) {
                                // The result is read back from the manager's temporary bots by
                                // name rather than from the emitted list. A search that misses the
                                // name changes nothing on screen.
                                AKBot found = BotManager.getSingleton().getTempBotByName(botName);
                                if(found != null){
                                    BotPresenterImpl.this.bot = found;
                                    view.inflateBotView(found);
                                    if(found.isCustom)
                                        view.aiBotUi();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                view.dismissPGDialog();
                                e.printStackTrace();
                            }

                            @Override
                            public void onComplete() {
                                view.dismissPGDialog();
                            }
                        });
            }
            // On the search path the local bot is still null, so this only applies to a followed
            // bot. For a searched bot, onNext makes the same check.
            if(bot != null && bot.isCustom)
                view.aiBotUi();
        }
    }

    @Override
    public void recommendToFriend() {
        // The card's avatar, ID and nickname come from the stored bot, so inflateBotInfo must have
        // set it.
        ChatMessageBuilder cmb = MessageManager.generateDefaultCardMessageBuilder(botName,null);
        cmb.setCardAvatarUrl(bot.avatarKey);
        cmb.setCardAKeyID(bot.botID);
        cmb.setCardNickname(bot.nick);
        cmb.setCardType("bot");
        ChatMessage cm = MessageManager.generateOneCardMessage(cmb);
        cardMessage = cm;
        if(cm != null)
            GlobalValueProvider.setForwardTip(cm.getUniqueId(),R.string.dialog_recommend_card);
        // The view is cast to Activity, so this presenter works only with a view that is an
        // Activity.
        AkeyChatUtils.prepareTransmitMsg(cardMessage, (Activity) view);
    }

    @Override
    public void stickBotSwitch(boolean stick) {
        // A stick time of 0 unsticks the bot. Sticking sends the current System.currentTimeMillis() value.
        long stickTime = 0;
        if(!stick)
            stickTime = 0;
        else
            stickTime = System.currentTimeMillis();
        // Each success posts a "vaASDFA" event for this bot name so listeners can react. Errors
        // are only printed.
        BotManager.getSingleton().stickBotWithRx(botName,stickTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Integer>(){

                    @Override
                    public void onNext(Integer integer) {
                        EventBusUtils.sendEvent(new AKBotEvent(botName,"vaASDFA"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void checkHistoryMessage() {

    }

    @Override
    public void unfollowBot() {
        // The dialog closes in onError or onComplete, as in followBot.
        view.showPGDialog(null,StringUtils.getStrByResId(R.string.unfollowing));
        BotManager.getSingleton()
                .unfollowBot(botName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.OpBaseResult>() {

                    @Override
                    public void onError(Throwable e) {
                        view.dismissPGDialog();
                        if(e instanceof IQException)
                            AkeyChatUtils.handleIQException((IQException) e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Akeychat.OpBaseResult basicResult) {
                        int code = basicResult.getReturnCode();
                        // Code 0 drops the bot from BotManager's map. The database copy is left
                        // untouched on this path.
                        if(code == 0){
                            BotManager.getSingleton().removeBotFromMap(botName);
                            view.showToast(StringUtils.getStrByResId(R.string.unfollow_bot_success));
                        }else {
                            Log.w(logTag,"check un-follow-r:"+basicResult.getDescription()+",code:"+code);
                            // Code 200107 also removes the bot from the map and from the database,
                            // then posts "vadfasf". handleAKBotEvent answers that event by
                            // finishing the screen for this bot. The description toast still
                            // follows.
                            if(200107 == code){
                                BotManager.getSingleton().removeBotFromMap(botName);
                                BotManager.getSingleton().deleteABotFormDB(botName);
                                EventBusUtils.sendEvent(new AKBotEvent(botName,"vadfasf"));
                            }
                            view.showToast(basicResult.getDescription());
                        }
                    }

                    @Override
                    public void onComplete() {
                        view.dismissPGDialog();
                    }
                });
    }
}
