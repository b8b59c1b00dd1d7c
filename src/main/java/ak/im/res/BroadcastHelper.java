/*
 * Keeps one application-wide Context in a lazily created singleton and uses it to send broadcasts
 * whose actions come from ActionConstants, adding extras that name a group, a user, a notice or
 * stop options. init or resetContext has to run before any send method, because every send reads
 * the stored Context and calls sendBroadcast on it. With no Context stored, that call throws a
 * NullPointerException.
 */
package ak.im.res;

import ak.application.AKApplication;
import ak.im.module.Notice;
import ak.im.module.User;

import android.content.Context;
import android.content.Intent;

public class BroadcastHelper {
    private Context context;
    /**
     * Declared volatile so that the double-checked locking in getInstance does not hand out a
     * reference to a partly constructed object.
     */
    private static volatile BroadcastHelper instance=null;


    public static Context get(){
        return BroadcastHelper.getInstance().getContext();
    }
    private Context getContext(){
        return context;
    }

    public void init(Context context){
        //只有第一次用这个方法初始化的时候才起作用
        if(this.context==null) {
            this.context = context;
        }
    }

    /**
     * Unlike init, this replaces the Context even when one is already set. Passing null leaves the
     * send methods with no Context.
     */
    public void resetContext(Context context){
        this.context=context;
    }

    public static BroadcastHelper getInstance(){
        if(instance==null){
            synchronized (BroadcastHelper.class){
                if(instance==null){
                    instance= new BroadcastHelper();
                }
            }
        }
        return instance;
    }

    public static Context getResource() {
        return AKApplication.getResourceForString();
    }

    private BroadcastHelper(){

    }


    public static void sendRefreshGroupInfoBrocast(String groupID) {
        Intent i = new Intent(ActionConstants.refreshGroupInfoAction);
        // With a null groupID, the broadcast goes out with no "aim_group" extra at all.
        if (groupID != null)
            i.putExtra("aim_group", groupID);
        BroadcastHelper.getInstance().getContext().sendBroadcast(i);
    }

    public static void sendRefreshGroupListBrocast() {
        Intent i = new Intent(ActionConstants.refreshGroupListAction);
        BroadcastHelper.getInstance().getContext().sendBroadcast(i);
    }

    public static void sendRefreshMsgBroadcast() {
        Intent i = new Intent(ActionConstants.refreshMsgAction);
        BroadcastHelper.getInstance().getContext().sendBroadcast(i);
    }

    /**
     * 发送刷新通知广播
     */
    public static void sendRefreshNoticeBroadcast() {
        Intent intent = new Intent(
                ActionConstants.refreshNoticeAction);
        BroadcastHelper.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * 发送刷新广播
     */
    public static void sendRefreshNoticeBrocastForAddFreindOver(Notice note) {
        Intent intent = new Intent();
        intent.setAction(ActionConstants.subscribeAction);
        intent.putExtra("aim_notify", note);
        BroadcastHelper.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * 发送刷新用户信息广播
     *
     * @param user 用户对象
     */
    public static void sendRefreshUserInfo(User user, String who) {
        // 发送用户信息改变广播
        Intent intent = new Intent(ActionConstants.presenceChangedAction);
        // Only the user's JID travels in the extra, under "aim_user", so user must not be null.
        intent.putExtra("aim_user", user.getJID());
        BroadcastHelper.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * 发送停止服务广播
     *
     * @param clearUsername 是否需要清除用户名的标志
     * @param clearPwd      是否需要清除密码
     * @param killProcess   是否需要将整个进程都退出
     */
    public static void sendStopService(boolean clearUsername, boolean clearPwd, boolean killProcess) {
        // Delegates to the five-argument form with clearData and needRestart both false.
        sendStopService(clearUsername, clearPwd, killProcess, false, false);
    }

    public static void sendStopService(boolean clearUsername, boolean
            clearPwd, boolean killProcess, boolean clearData, boolean needRestart) {
        Intent localIntent = new Intent(ActionConstants.stopServiceAction).
                putExtra("stop_service_need_clear_username",
                        clearUsername).
                putExtra("stop_service_need_clear_pwd", clearPwd).
                putExtra("stop_service_need_clear_data", clearData).
                putExtra("need_kill_process", killProcess);
        // need_restart is put only when true, so on a normal stop the extra is absent and the
        // receiver's own default applies. The other four flags are always present.
        if (needRestart)
            localIntent.putExtra("need_restart", needRestart);
        BroadcastHelper.getInstance().getContext().sendBroadcast(localIntent);
    }

}
