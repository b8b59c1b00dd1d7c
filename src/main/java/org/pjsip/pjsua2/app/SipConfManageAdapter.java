/*
 * Shows the members of the current call or conference as rows with an avatar, a name and controls
 * for mute, camera, kick and join status. One static listener handles taps on those controls for
 * every row. It finds the member from the view tag and the action from the view id. The
 * constructor stores the adapter and its Activity in static fields of the holder, so the listener
 * can edit the list, refresh rows and close the screen. Other members' rows toggle flags and ask
 * VoIpManager to switch that member's output. The caller's row acts on the local microphone or
 * camera of the current ThreeTeeCall room, or posts a mute event for a SipCall.
 */
package org.pjsip.pjsua2.app;

import ak.im.module.ThreeTeeCall;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.tee3.avd.MAudio;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;

import com.asim.protobuf.Akeychat;

import ak.im.event.ToggleLocalMuteEvent;
import ak.im.event.ToastEvent;

import ak.im.R;

import java.util.ArrayList;
import java.util.List;

import ak.im.utils.UserNameUtils;

/**
 * 会议成员管理列表数据适配器
 */
public class SipConfManageAdapter extends RecyclerView.Adapter<SipConfManageAdapter.VHolder> {
    /**
     * Chosen at construction; decides whether the camera control is visible in every bound row.
     */
    private boolean isVideoConference;
    private String TAG = "SipConfManageAdapter";

    public static class VHolder extends RecyclerView.ViewHolder {
        private static String TAG = "SipConfManageAdapter.VHolder";
        /**
         * Set by the adapter constructor and shared by all holders, so clicks always act on the
         * most recently constructed adapter and its Activity.
         */
        private static SipConfManageAdapter sAdapter;
        /**
         * Time of the last click that ran to the end of the listener; the 1000 ms debounce
         * compares against it.
         */
        private static long mClickTime;
        private static Activity sActivity;

        private ImageView avatarImg;                //成员头像
        private TextView nicknameTxtView;           //别名
        private View audioView;                     //声音开关
        private ImageView audioImg;                 //音频按钮
        private TextView audioTxtView;              //音频控制状态
        private View videoView;                     //视频开关按钮
        private ImageView videoImg;                 //视频按钮
        private View hungupView;                    //挂断按钮
        private ImageView hungupImg;                //挂断按钮图标
        private View statusView;                    //参会状态
        private TextView joinStatusTxtView;         //参会状态运行

        /**
         * Shared by the four control views of every row; the member comes from the tag set in
         * onBindViewHolder, and the action comes from the view id.
         */
        private static View.OnClickListener mClick = v -> {
            // Debounce: with a handled click at t=5000 ms, a tap at 5600 is dropped (600 < 1000)
            // and a tap at 6100 goes through.
            if (System.currentTimeMillis() - mClickTime < 1000) {
                Log.w(TAG, "easy easy easy");
                return;
            }
            Object tag = v.getTag();
            if (!(tag instanceof CallParty)) {
                Log.w(TAG, "illegal object");
                return;
            }

            // Both are read fresh on each tap and either may be null; the listener needs at least
            // one, otherwise it closes the screen.
            ThreeTeeCall conf = VoIpManager.getInstance().getCurrentThreeTeeCall();
            SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
            if (sipCall == null && conf == null) {
                Log.w(TAG, "illegal state");
                if (sActivity != null)
                    sActivity.finish();
                return;
            }

            CallParty party = (CallParty) tag;
            MAudio audio;
            MVideo video;
            Room room;
            String callID;
            boolean isOwner;
            int id = v.getId();
            if (id == R.id.voip_camera_view) {
                if (!party.isInRoom()) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.not_join_conf_op_invalid)));
                    return;
                }

                // For other members the flag is flipped first, and the new value is what
                // VoIpManager is asked to apply, so the next bind shows the requested state.
                if (!party.isCaller()) {
                    party.setOutVideo(!party.isOutVideo());
                    VoIpManager.getInstance().ctrlConferenceMemberVideoOutputSwitch(party.getName(), party.isOutVideo());
                } else {
                    //attention:
                    //ctrl caller video output
                    if (conf != null) {
                        // The caller's video comes from the cached MVideo, else from the cached
                        // room, else from a room obtained by id. That room is stored on the
                        // conference so later taps and binds reuse it. With no room the tap ends
                        // without refreshing the list.
                        if (conf.getVideo() != null) {
                            video = conf.getVideo();
                        } else {
                            if (conf.getRoom() != null) {
                                room = conf.getRoom();
                            } else {
                                room = Room.obtain(conf.getRoomId());
                                if (room == null) {
                                    Log.w(TAG, "can't get room finish");
                                    return;
                                }
                                conf.setRoom(room);
                            }
                            video = MVideo.getVideo(room);
                        }

                        // Toggles publishing of the local camera; publishing uses the camera type
                        // currently chosen in N2MSetting.
                        if (video.ispublishedLocalCamera()) {
                            video.unpublishLocalCamera();
                        } else {
                            video.publishLocalCamera(N2MSetting.getInstance().getCurrCameraType());
                        }
                    }
                }
                // Rebinds every row so the icons pick up the new state.
                sAdapter.notifyDataSetChanged();
            } else if (id == R.id.voip_mute_view) {
                if (!party.isInRoom()) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.not_join_conf_op_invalid)));
                    return;
                }

                if (!party.isCaller()) {
                    party.setOutAudio(!party.isOutAudio());
                    VoIpManager.getInstance().ctrlConferenceMemberAudioOutputSwitch(party.getName(), party.isOutAudio());
                } else {
                    //attention:
                    //ctrl caller audio output
                    if (sipCall != null) {
                        EventBusUtils.sendEvent(new ToggleLocalMuteEvent());
                    }
                    if (conf != null) {
                        if (conf.getAudio() != null) {
                            audio = conf.getAudio();
                        } else {
                            if (conf.getRoom() != null) {
                                room = conf.getRoom();
                            } else {
                                room = Room.obtain(conf.getRoomId());
                                if (room == null) {
                                    Log.w(TAG, "can't get room finish");
                                    return;
                                }
                                conf.setRoom(room);
                            }
                            audio = MAudio.getAudio(room);
                        }

                        // Flips the local microphone's mute state, using the same lookup of audio
                        // and room as the camera branch.
                        if (!audio.ismuteMicrophone()) {
                            audio.muteMicrophone();
                        } else {
                            audio.unmuteMicrophone();
                        }
                    }
                }
                sAdapter.notifyDataSetChanged();
            } else if (id == R.id.voip_hungup_view) {
                isOwner = false;
                callID = null;
                // The conference takes precedence over the SIP call for both the call id and the
                // owner check. The owner is the member whose name equals the conference caller or
                // the SIP call's username.
                ThreeTeeCall currentConf = VoIpManager.getInstance().getCurrentThreeTeeCall();
                if (currentConf != null) {
                    callID = currentConf.getRoomId();
                    isOwner = currentConf.getCaller().equals(party.name);
                } else if (sipCall != null) {
                    callID = sipCall.akeyCallId;
                    isOwner = sipCall.getCallUsername().equals(party.name);
                }

                // Kicking the owner does not remove a row: the screen closes and an AKSipCallEvent
                // with code 3 and reason "kick-owner" is posted.
                if (isOwner) {
                    //removing the owner ends the call
                    sActivity.finish();
                    EventBusUtils.sendEvent(new AKSipCallEvent(3, callID, "kick-owner"));
                    return;
                }

                // The row is removed from the shared list before the refresh. After that, the
                // conference list records a Leave for this member and the member is kicked.
                sAdapter.mList.remove(party);
                sAdapter.notifyDataSetChanged();
                VoIpManager.getInstance().updateConferenceList(callID, party.name, Akeychat.McuActionType.Leave);
                VoIpManager.getInstance().kickMemberFormSipConference(party.name);
            } else if (id == R.id.voip_join_status_view) {
                // Invites are sent only for members who are not the caller and are not yet in the
                // room.
                if (party.isCaller()) {
                    Log.w(TAG, "is caller");
                    return;
                }

                if (party.isInRoom()) {
                    Log.w(TAG, "is in room");
                    return;
                }

                ThreeTeeCall currentConf = VoIpManager.getInstance().getCurrentThreeTeeCall();
                // The group name comes from the conference's simple name if there is one, else
                // from the SIP call's simpleGroupName; the list always holds just this member.
                if (currentConf != null) {
                    ArrayList<String> toJoinList = new ArrayList<>(1);
                    toJoinList.add(party.getName());
                    VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(toJoinList, currentConf.getSimpleName());
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(StringUtils.getStrByResId(R.string.had_send_invite), party.getNick())));
                } else if (sipCall != null) {
                    ArrayList<String> toJoinList = new ArrayList<>(1);
                    toJoinList.add(party.getName());
                    VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(toJoinList, sipCall.simpleGroupName);
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(StringUtils.getStrByResId(R.string.had_send_invite), party.getNick())));
                } else {
                    Log.w(TAG, "empty call");
                }
            }
            // Reached only by clicks that fall through every branch; early returns leave the
            // debounce time unchanged.
            mClickTime = System.currentTimeMillis();
        };

        /**
         * Finds the row's views and attaches the shared listener to the four controls; their tags
         * are filled in later, at bind time.
         */
        public VHolder(View view) {
            super(view);
            audioView = view.findViewById(R.id.voip_mute_view);
            videoView = view.findViewById(R.id.voip_camera_view);
            hungupView = view.findViewById(R.id.voip_hungup_view);
            statusView = view.findViewById(R.id.voip_join_status_view);
            avatarImg = view.findViewById(R.id.iv_avatar);
            nicknameTxtView = view.findViewById(R.id.tv_nickname);
            audioImg = view.findViewById(R.id.btn_mute);
            audioTxtView = view.findViewById(R.id.mute_title_tv);
            videoImg = view.findViewById(R.id.btn_video);
            hungupImg = view.findViewById(R.id.btn_hungup);
            // All four controls use the same listener, which dispatches on the clicked view's id.
            audioView.setOnClickListener(mClick);
            videoView.setOnClickListener(mClick);
            hungupView.setOnClickListener(mClick);
            statusView.setOnClickListener(mClick);
            joinStatusTxtView = view.findViewById(R.id.tv_voip_join_status);
        }
    }

    /**
     * Held by reference, not copied, so removing a member from the row also removes it from the
     * list passed to the constructor.
     */
    private List<CallParty> mList;
    private Context mContext;

    public SipConfManageAdapter(Context context, List<CallParty> list, boolean isVideoConf) {
        super();
        mContext = context;
        mList = list;
        isVideoConference = isVideoConf;

        VHolder.sAdapter = this;
        // The context must be an Activity, or this cast throws ClassCastException.
        VHolder.sActivity = (Activity) context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onBindViewHolder(VHolder holder, int position) {
        // Each control view carries the party it belongs to, and the click listener reads it back
        // from the tag.
        CallParty callParty = mList.get(position);
        User user = UserManager.getInstance().getUserInfoByName(callParty.getName());
        holder.audioView.setTag(callParty);
        holder.videoView.setTag(callParty);
        holder.hungupView.setTag(callParty);
        holder.statusView.setTag(callParty);

        holder.nicknameTxtView.setText(UserNameUtils.getUserDisplayNameWithOrg(user));
        GlideImageManager.getInstance().displayUserAvatar(user.getName(), holder.avatarImg);
        // For other members the mute icon is selected when their audio output is off, and the
        // camera icon is selected when their video output is on. The label shows voip_mute while
        // audio is on and voip_cancel_mute while it is off.
        if (!callParty.isCaller()) {
            holder.audioImg.setSelected(!callParty.isOutAudio());
            holder.audioTxtView.setText(mContext.getString(callParty.isOutAudio() ? R.string.voip_mute : R.string.voip_cancel_mute));
            holder.videoImg.setSelected(callParty.isOutVideo());
        } else {
            // The caller's icons show live state instead of CallParty flags. A SipCall gives only
            // the local mute icon. A conference gives the microphone and camera state of its room,
            // which is looked up and cached as in the click handler.
            ThreeTeeCall conf = VoIpManager.getInstance().getCurrentThreeTeeCall();
            SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
            if (sipCall != null) {
                holder.audioImg.setSelected(sipCall.isLocalMute());
            } else if (conf != null) {
                MAudio audio;
                MVideo video;
                Room room;

                if (conf.getAudio() != null) {
                    audio = conf.getAudio();
                } else {
                    if (conf.getRoom() != null) {
                        room = conf.getRoom();
                    } else {
                        room = Room.obtain(conf.getRoomId());
                        if (room == null) {
                            Log.w(TAG, "can't get room finish");
                            // If no room can be obtained, binding stops here, before the join
                            // status and camera visibility are set.
                            return;
                        }
                        conf.setRoom(room);
                    }
                    audio = MAudio.getAudio(room);
                }
                // The icon is selected while the local microphone is muted.
                holder.audioImg.setSelected(audio.ismuteMicrophone());

                if (conf.getVideo() != null) {
                    video = conf.getVideo();
                } else {
                    if (conf.getRoom() != null) {
                        room = conf.getRoom();
                    } else {
                        room = Room.obtain(conf.getRoomId());
                        if (room == null) {
                            Log.w(TAG, "can't get room finish");
                            return;
                        }
                        conf.setRoom(room);
                    }
                    video = MVideo.getVideo(room);
                }
                // The icon is selected while the local camera is published.
                holder.videoImg.setSelected(video.ispublishedLocalCamera());
            }
        }

        if (callParty.isInRoom()) {
            holder.joinStatusTxtView.setText(ResourceUtils.getString(mContext, R.string.had_join_conf));
            AkeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.lightgray);
        } else {
            holder.joinStatusTxtView.setText(ResourceUtils.getString(mContext, R.string.not_join_conf_click_invite));
            AkeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
        }

        // Audio-only conferences hide the camera control entirely, so its click branch cannot be
        // reached from these rows.
        if (isVideoConference) {
            holder.videoView.setVisibility(View.VISIBLE);
        } else {
            holder.videoView.setVisibility(View.GONE);
        }

        // The caller's name is drawn in main_green and the status shows the launcher label. Other
        // members get gray names and an in-room or click-to-invite label.
        if (callParty.isCaller()) {
            AkeyChatUtils.setTextColor(holder.nicknameTxtView, R.color.main_green);
            holder.joinStatusTxtView.setText(ResourceUtils.getString(mContext, R.string.video_conf_launcher));
            AkeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
        } else {
            AkeyChatUtils.setTextColor(holder.nicknameTxtView, R.color.gray);
            if (callParty.isInRoom()) {
                holder.joinStatusTxtView.setText(ResourceUtils.getString(mContext, R.string.had_join_conf));
                AkeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.lightgray);
            } else {
                holder.joinStatusTxtView.setText(ResourceUtils.getString(mContext, R.string.not_join_conf_click_invite));
                AkeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
            }
        }
    }

    @Override
    public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent; RecyclerView adds the row itself.
        return new VHolder(LayoutInflater.from(mContext).inflate(R.layout.video_conf_manage_item, parent, false));
    }
}
