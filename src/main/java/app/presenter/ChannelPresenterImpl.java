/*
 * Backs a channel details screen for one channel name, taking the channel from ChannelManager's
 * followed or temporary channels and refreshing it from the server when needed. Follow, unfollow
 * and stick requests run on the io scheduler and report back on the main thread through the view.
 * The channel field is set by inflateChannelInfo and read by checkChannelAvatar, followChannel and
 * recommendToFriend, so inflateChannelInfo has to run first. Channel events posted through
 * EventBusUtils return through handleAKChannelEvent, which can close the screen or reload the
 * channel.
 */
package app.presenter;

import ak.im.event.AKChannelEvent;
import ak.im.module.AKChannel;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.IQException;
import ak.im.R;
import ak.im.sdk.manager.ChannelManager;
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

import com.asim.protobuf.Akeychat;

import app.presenter.contract.ChannelInfoContract;
import app.presenter.view.ChannelInfoView;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import java.util.ArrayList;

public class ChannelPresenterImpl extends BasePresenter implements ChannelInfoContract{
    private ChannelInfoView view;
    private ChatMessage cardMessage;
    private String channelName;
    /**
     * Set by inflateChannelInfo and replaced by a matching server result. It stays null when no
     * lookup succeeds.
     */
    private AKChannel channel;
    private String logTag = "IChannelPresenterImpl";
    private IBaseActivity baseActivity;

    public ChannelPresenterImpl(ChannelInfoView view, String channelName, IBaseActivity activity) {
        this.view = view;
        this.channelName = channelName;
        this.baseActivity = activity;
    }

    @Override
    public void checkChannelAvatar() {
        // Reads the channel stored by inflateChannelInfo.
        if(TextUtils.isEmpty(channel.avatarKey)){
            baseActivity.showToast(R.string.not_set_avatar);
        }else
            view.checkChannelAvatar(channel.avatarKey);
    }

    @Override
    public void clearHistory() {
        String channelJID = AkeyChatUtils.getChannelJid(channelName);
        // The session is removed by the channel's JID under the "channel" session type.
        SessionManager.getInstance().deleteSession(channelJID, "channel", baseActivity, true);
    }

    @Override
    public void toggleReceivePushSwitch() {

    }

    @Override
    public void followChannel() {
        // The dialog is dismissed in onError or onComplete.
        view.showPGDialog(null, StringUtils.getStrByResId(R.string.following));
        ChannelManager.getSingleton()
                .followChannel(channelName)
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
                            // On code 0, the channel currently held by the presenter is added to
                            // ChannelManager's map.
                            ChannelManager.getSingleton().putChannelIntoMap(channel);
                            view.showToast(StringUtils.getStrByResId(R.string.follow_channel_success));
                        }else {
                            Log.w(logTag,"check follow code:"+code+",des:"+basicResult.getDescription()+",channel name:"+channelName);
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
    public ChatMessage getCardMessage() {
        return cardMessage;
    }

    @Override
    public AKChannel getChannelInfo() {
        return channel;
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public void handleAKChannelEvent(AKChannelEvent event) {
        // Only "vadfasf" with a matching name closes the screen. Only "asdfasf" with a matching
        // name reloads it. A null event or name only logs.
        if(event != null && event.name != null){
            if(event.name.equals(channelName)&&"vadfasf".equals(event.type)){
                view.finishActivity();
            }else if("asdfasf".equals(event.type)){
                if(event.name.equals(channelName))
                    inflateChannelInfo();
            }
        }else
            Log.w(logTag,"handel un-follow event cancel for null name");
    }

    @Override
    public void inflateChannelInfo() {
        boolean needGetServer = true;
        boolean isFollowingChannel = true;
        // A channel found here counts as followed. Unlike the bot screen, a followed channel is
        // still refreshed from the server below, but without a dialog.
        AKChannel channel = ChannelManager.getSingleton().getChannelAnyway(channelName);
        this.channel = channel;
        if(channel == null){
            isFollowingChannel = false;
            // A temporary channel is tried only when the manager has none. Finding one skips the
            // server query.
            channel = ChannelManager.getSingleton().getTempChannelByName(channelName);
            if(channel != null)
                needGetServer = false;
            this.channel = channel;
        }
        //inflate custom info
        view.inflateChannelView(channel);
        if(!needGetServer)
            Log.w(logTag,"do not need get channel info again");
        else{
            // The dialog is shown only when the channel is not followed. The same test later
            // decides whether to dismiss it.
            if(!isFollowingChannel)
                view.showPGDialog(null,StringUtils.getStrByResId(R.string.please_wait));
            // Copied into a separate variable that is never reassigned, because the anonymous
            // observer can only capture effectively final locals.
            boolean wasFollowing = isFollowingChannel;
            // map sits between subscribeOn and observeOn, so matchChannel and its manager update
            // run on the io thread. When nothing matches, matchChannel returns null, which RxJava
            // 2's map does not emit, so the stream ends in onError.
            ChannelManager.getSingleton()
                    .queryChannelFromServer(channelName, Akeychat.ChannelQueryRequestType.ChannelInnerIdType)
                    .subscribeOn(Schedulers.io())
                    .map(channels -> matchChannel(channels))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<AKChannel>() {
                        @Override
                        public void onNext(AKChannel channel) {
                            if(channel != null){
                                // A match replaces the stored channel and redraws the view. It
                                // also becomes the channel used by later follow or card actions.
                                ChannelPresenterImpl.this.channel = channel;
                                view.inflateChannelView(channel);
                            }

                        }

                        @Override
                        public void onComplete() {
                            Log.i(logTag,"query channel is complete");
                            if(!wasFollowing) {
                                view.dismissPGDialog();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            if(!wasFollowing) {
                                view.dismissPGDialog();
                                // For a channel that is not followed, the screen closes only if no
                                // channel is known. Example: the temporary lookup missed and the
                                // query failed or found no match, so the channel is still null and
                                // the activity finishes.
                                if (ChannelPresenterImpl.this.channel == null) {
                                    view.finishActivity();
                                }
                            }
                        }
                    });
        }
    }


    /**
     * Returns the first channel whose name equals channelName exactly, after passing it to
     * ChannelManager.update. It returns null for a null list, an empty list or no match.
     */
    private AKChannel matchChannel(ArrayList<AKChannel> channels) throws Exception{
        if(channels != null){
            for(AKChannel channel :channels){
                if(channel.name.equals(channelName)){
                    ChannelManager.getSingleton().update(channel);
                    return channel;
                }
            }
        }
        return null;
    }

    @Override
    public void recommendToFriend() {
        ChatMessageBuilder cmb = MessageManager.generateDefaultCardMessageBuilder(channelName,null);
        // The card's avatar, ID and nickname come from the stored channel, so inflateChannelInfo
        // must have set it.
        cmb.setCardAvatarUrl(channel.avatarKey);
        cmb.setCardAKeyID(channel.channelID);
        cmb.setCardNickname(channel.nick);
        cmb.setCardType("channel");
        ChatMessage cm = MessageManager.generateOneCardMessage(cmb);
        cardMessage = cm;
        if(cm != null)
            GlobalValueProvider.setForwardTip(cm.getUniqueId(),R.string.dialog_recommend_card);
        // The view is cast to Activity, so only an Activity-based view can use this.
        AkeyChatUtils.prepareTransmitMsg(cardMessage, (Activity) view);
    }

    @Override
    public void stickChannelSwitch(boolean stick) {

        // A stick time of 0 unsticks. Sticking sends the current System.currentTimeMillis() value.
        long stickTime = 0;
        if(!stick)
            stickTime = 0;
        else
            stickTime = System.currentTimeMillis();
        // Each success posts a "vaASDFA" event for this channel name. Errors are only printed.
        ChannelManager.getSingleton().stickChannelWithRx(channelName,stickTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Integer>(){

                    @Override
                    public void onNext(Integer integer) {
                        EventBusUtils.sendEvent(new AKChannelEvent(channelName,"vaASDFA"));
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
    public void unfollowChannel() {
        // The dialog closes in onError or onComplete.
        view.showPGDialog(null,StringUtils.getStrByResId(R.string.unfollowing));
        ChannelManager.getSingleton()
                .unfollowChannel(channelName)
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
                        // Code 0 drops the channel from the map only. The database copy stays.
                        if(code == 0){
                            ChannelManager.getSingleton().removeChannelFromMap(channelName);
                            view.showToast(StringUtils.getStrByResId(R.string.unfollow_channel_success));
                        }else {
                            Log.w(logTag,"check un-follow-r:"+basicResult.getDescription()+",code:"+code);
                            // Code 200107 removes the channel from the map and from the database
                            // and posts "vadfasf", which handleAKChannelEvent turns into closing
                            // this screen. The server description is shown either way.
                            if(200107 == code){
                                ChannelManager.getSingleton().removeChannelFromMap(channelName);
                                ChannelManager.getSingleton().deleteAChannelFormDB(channelName);
                                EventBusUtils.sendEvent(new AKChannelEvent(channelName,"vadfasf"));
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
