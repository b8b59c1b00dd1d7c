/*
 * Resolves the group and the stored vote result from the intent extras and closes at once if
 * either is missing. Otherwise it titles the screen with the vote subject, shows the voter's
 * avatar and group nickname, then scans the vote results for entries by that voter. The chosen
 * option texts go one per line, followed by the voter's feedback.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import ak.im.R;
import ak.im.module.Group;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;

/**
 * One member's ballot in a group vote ("vote_id", "aim_group", "aim_user"): the options the member
 * chose and the feedback written with them, read from GroupManager's stored vote result as
 * VoteDetailActivity does.
 */
public class VoterActivity extends SlideBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voter_layout);
        TextView back = findViewById(R.id.tv_title_back);
        back.setOnClickListener(v -> finish());
        String userName = getIntent().getStringExtra("aim_user");
        Group group = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
        // A missing "vote_id" extra becomes -1, and the lookup's result decides the outcome; a
        // null result closes the screen.
        Akeychat.MucVoteInfo voteInfo = GroupManager.getInstance().getMucVoteResultByVoteId(getIntent().getLongExtra("vote_id", -1));
        if (group == null || voteInfo == null) {
            finish();
            return;
        }
        back.setText(voteInfo.getSubject());
        GlideImageManager.getInstance().displayUserAvatar(userName, (ImageView) findViewById(R.id.iv_avatar));
        ((TextView) findViewById(R.id.tv_name)).setText(GroupManager.getInstance().getDisplayNickForGroupMember(group, userName, this));
        StringBuilder options = new StringBuilder();
        String feedback = "";
        // The loop never breaks, so if the voter appears more than once, options from every entry
        // are appended and the feedback of the last entry wins.
        for (Akeychat.UserMucVoteResult r : voteInfo.getResult().getUserVoteResultListList()) {
            if (!TextUtils.equals(r.getVoter(), userName)) continue;
            for (int index : r.getOptionIndexList()) {
                // Out-of-range indexes are skipped: with 3 options, an index of 3 or -1 adds
                // nothing.
                if (index >= 0 && index < voteInfo.getOptionListCount()) {
                    options.append(voteInfo.getOptionList(index)).append('\n');
                }
            }
            // A voter with no matching entry gets empty options and empty feedback.
            feedback = r.getFeedback();
        }
        ((TextView) findViewById(R.id.tv_vote_options)).setText(options.toString().trim());
        ((TextView) findViewById(R.id.tv_feedback)).setText(feedback);
    }
}
