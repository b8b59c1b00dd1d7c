/*
 * Runs the chat settings screen. onCreate sets the layout and calls init, which wires each row: a
 * confirmed delete-all-messages task, a pin-to-top switch saved through AccountManager2, a
 * throttled account-sync row, a cloud drive link and a chat time row. Every onResume starts a
 * cloud capacity query on an io thread and shows the result on the main thread. onPause disposes
 * that query so a pending result is not delivered. onResume also recolours the title bar from
 * AKeyManager.isSecurity().
 */
package ak.im.ui.activity.settings;

import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.SlideBaseActivity;
import ak.im.ui.view.CapacityFormatter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import io.reactivex.schedulers.Schedulers;

import com.jakewharton.rxbinding2.view.RxView;

import ak.im.R;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import ak.im.net.ApiObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class ChatSettingActivity extends SlideBaseActivity {
    /**
     * Built once, on the first showChatSetTip call, and reused on later clicks.
     */
    private AKeyDialog chatSetDialog = null;
    private TextView backButton;
    private AKSwitchBtn stickSwitch;
    private View deleteAllMessageView;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the delete task, both on the main
     * thread.
     */
    private ProgressDialog progressDialog;
    private View syncAccountView;
    private ApiObserver syncObserver;
    private ApiObserver<Map.Entry<Long, Long>> capacityObserver;
    /**
     * Assigned in doOnSubscribe when a capacity query starts, and disposed and cleared in onPause.
     */
    private Disposable capacityDisposable;
    //capacity text of the single cloud view
    private TextView capacityText;
    //capacity text of the miyun cloud view
    private TextView miyunCapText;

    /**
     * The same text is shown in the chat time row and tested in init to decide whether that row is
     * hidden.
     */
    private String getChatTimeText() {
        return AccountManager2.getInstance().getChatLongTime(
                false,
                false, null
        );
    }
    /**
     * Must run after setContentView, because every findViewById here reads the layout set in
     * onCreate.
     */
    private void init() {
        backButton = findViewById(R.id.tv_title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        deleteAllMessageView = findViewById(R.id.delete_all_message);
        deleteAllMessageView.setOnClickListener(view -> {
            final AKeyDialog dialog = new AKeyDialog(ChatSettingActivity.this);
            dialog.setTip(ResourceUtils.getString(context,R.string.delete_all_message));
            dialog.setPositiveButton(ResourceUtils.getString(context,R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // onPreExecute shows the progress dialog on the main thread, doInBackground
                    // clears messages on a worker thread, and onPostExecute closes the dialog and
                    // reports the outcome.
                    new AsyncTask<Void,Void,Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            Thread.currentThread().setName("clear-msg");
                            int result = MessageManager.getInstance().clearAllMsg();
                            Log.i("ChatSettingActivity", "delete all message,result:" + result);
                            // Maps the clear result to three states: -1 gives FALSE, 0 or more
                            // gives TRUE, and any other negative value, such as -2, gives null.
                            // FALSE and null show the same failure toast.
                            if (result == -1) {
                                return Boolean.FALSE;
                            } else if (result >= 0) {
                                return Boolean.TRUE;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            progressDialog.dismiss();
                            // Null is tested first because unboxing null in the next branch's
                            // condition would throw NullPointerException.
                            if (aBoolean == null) {
                                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.delete_all_message_failed));
                            } else if (aBoolean) {
                                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.delete_all_message_success));
                            } else {
                                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.delete_all_message_failed));
                            }
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progressDialog = new ProgressDialog(ChatSettingActivity.this);
                            progressDialog.show();
                        }
                    }.execute();
                }
            });
            dialog.setNegativeButton(ResourceUtils.getString(context,R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        });

        stickSwitch = findViewById(R.id.switch_session_stick);
        // The listener is attached on the next line, so setting the stored state here cannot call
        // onFixedTopChanged.
        stickSwitch.setCheckedImmediatelyNoEvent(AccountManager2.getInstance().isFixedTopChat());
        stickSwitch.setOnCheckedChangeListener((compoundButton, b) -> onFixedTopChanged(compoundButton, b));
        syncAccountView = findViewById(R.id.sync_account_data);
        syncObserver = new ApiObserver() {
            @Override
            public void onNext(Object o) {
                showExitProgress();
            }
        };
        // throttleFirst lets the first click through and drops others within 500 ms: clicks at 0,
        // 200 and 600 ms trigger the sync reminder at 0 and 600 only.
        RxView.clicks(syncAccountView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(syncObserver);
        capacityText = findViewById(R.id.single_cap_tv);
        capacityText.setSelected(true);
        miyunCapText = findViewById(R.id.miyun_cap_tv);
        findViewById(R.id.single_cap_layout).setOnClickListener(v -> onCloudDriverClick(v));
        TextView chatTimeText =  findViewById(R.id.visible_day) ;
        chatTimeText.setText(getChatTimeText());
        View layout = findViewById(R.id.single_visible_layout);
        // The row is hidden when the chat time text contains the group_speak_no string, but its
        // click listener is attached either way.
        if (getChatTimeText().contains(ResourceUtils.getString(context,R.string.group_speak_no))) {
            layout.setVisibility(View.GONE);
        }
        layout.setOnClickListener(vv -> showChatSetTip(vv));
    }

    /**
     * Updates the flag in memory and also persists it under "simple_fixed_top_chat" as the string
     * "true" or "false".
     */
    private static void onFixedTopChanged(CompoundButton voiceSwitch, boolean check) {
        AccountManager2.getInstance().setFixedTopChat(check);
        AccountManager2.getInstance().updateSimpleData("simple_fixed_top_chat", Boolean.toString(check));
    }

    private void onCloudDriverClick(View v) {
        User me = UserManager.getInstance().getUserMe();
        // Without a current user or JID there is nothing to open, so it only logs a warning.
        if (me == null || me.getJID() == null) {
            Log.w("ChatSettingActivity", "me or jid is null:" + me);
            return;
        }
        AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(), "single_ak_cloud_manage", me.getJID(), 0L, false);
    }

    private void showChatSetTip(View vv) {
        if (chatSetDialog == null) {
            chatSetDialog = new AKeyDialog(this);
            chatSetDialog.setPositiveButton(ResourceUtils.getString(context,R.string.know), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatSetDialog.dismiss();
                }
            });
            chatSetDialog.setTip(ResourceUtils.getString(context,R.string.chat_set_5));
        }
        chatSetDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this
        // precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_settings);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (capacityDisposable != null) {
            capacityDisposable.dispose();
            // Clearing the field lets the next onResume store a fresh disposable.
            capacityDisposable = null;
        }
    }
    /**
     * Runs on the io scheduler and emits one entry, then completes. An exception thrown here
     * reaches the observer's onError, which does nothing.
     */
    private static void queryCapacity(ObservableEmitter e) throws Exception {
        e.onNext(SyncManager.getSingleton().queryAkeyCloudCapacity(UserManager.getInstance().getUserMe().getName()));
        e.onComplete();
    }

    private void showCapacity(Map.Entry<Long, Long> result){
        Log.i("ChatSettingActivity","curr capacity:"+result+" max cap:"+ result.getValue());
        // The key is used as the current amount and the value as the maximum. Only when both are
        // negative is no_limit shown. With a key of -1 and a value of 1024, the else branch
        // formats both numbers.
        if (result.getKey() < 0 && result.getValue() < 0) {
            capacityText.setText(ResourceUtils.getString(context,R.string.no_limit));
        } else {
            String showCapacity = CapacityFormatter.getShowCapacity(result.getKey());
            String maxCapacity = CapacityFormatter.getShowCapacity(result.getValue());
            // Produces text like "used/max" from the two formatted amounts.
            capacityText.setText(String.format("%1$s/%2$s", showCapacity, maxCapacity));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queried on every resume because onPause disposes any running query.
        queryMiyunCapacity();
        updateTitleStyle();
    }

    public void queryMiyunCapacity() {
        capacityObserver = new ApiObserver<Map.Entry<Long, Long>>() {
            @Override
            public void onNext(Map.Entry<Long, Long> result) {
               showCapacity(result);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable throwable) {
            }
        };
        // subscribeOn moves the blocking query off the main thread, and observeOn brings the
        // result back so showCapacity can touch views. doOnSubscribe keeps the Disposable for
        // onPause.
        Observable.<Map.Entry<Long, Long>>create(e -> queryCapacity(e)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(d -> capacityDisposable = d).subscribe(capacityObserver);
    }
    private void updateTitleStyle() {
        View head = findViewById(R.id.main_head);
        // Chooses between the two title palettes for the header and the back button.
        if(AKeyManager.isSecurity()){
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showExitProgress() {
        // The final true flag is passed through unchanged to handleExitProgress along with the
        // sync reminder text.
        AkeyChatUtils.handleExitProgress(this,getIBaseActivity(),ResourceUtils.getString(context,R.string.sync_account_data_reminder),true);
    }
}
