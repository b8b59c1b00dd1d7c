/*
 * Shows the options of a group vote as selectable rows and, depending on the viewer's rights, the
 * ticket count of each option. From the vote info, the group and the logged-in user, the
 * constructor works out once whether the user may see who voted, whether the shown voter has voted
 * and whether voting is still possible. initOptions then builds one unchecked VoteOption per
 * option text and loads the shown voter's earlier choices. A row click either toggles selections,
 * enforcing single choice or a maximum count and updating controls on the hosting
 * VoteInfoActivity, or opens VoteDetailActivity to list who picked that option. getSelectedOptions
 * and getSelectedOptionsIndex read the checked flags back.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.sdk.manager.AccountManager2;
import ak.im.ui.activity.VoteDetailActivity;
import ak.im.ui.activity.VoteInfoActivity;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat.MucVoteInfo;
import com.asim.protobuf.Akeychat.MucVoteResult;
import com.asim.protobuf.Akeychat.TaskStatus;
import com.asim.protobuf.Akeychat.UserMucVoteResult;
import com.asim.protobuf.Akeychat.VisiblePersonnel;

import ak.im.event.ToastEvent;

import ak.im.R;

import java.util.ArrayList;
import java.util.List;

public class VoteOperationAdapter extends RecyclerView.Adapter<VoteOperationAdapter.VoteOptionViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Option indexes chosen by voterName in an earlier vote. It stays null when no matching result
     * is found, and isOptionSelected is then false for every position.
     */
    private List<Integer> selectedIndexes;
    /**
     * Per-option ticket counts from the vote result, read by position; a position without an entry
     * is shown as 0.
     */
    private List<Integer> optionCounts;
    private MucVoteInfo voteInfo;
    private List<VoteOption> options;
    /**
     * Set through setCheckVoter. While it is true, clicks are ignored and ticket counts are
     * hidden.
     */
    private boolean checkVoterMode = false;
    /**
     * 1 means single choice; any other value is the maximum number of options that may be checked
     * at once.
     */
    private int voteType;
    /**
     * The voter whose ballot is shown, who may differ from the logged-in user.
     */
    private String voterName;
    /**
     * True when voterName has no recorded choices; unselected rows then hide their icon with GONE
     * instead of INVISIBLE.
     */
    private boolean emptySelection;
    private boolean canVote;
    private boolean canViewVoters = false;
    /**
     * True when the logged-in user may see everyone's votes: as originator, as group owner or
     * manager when visibility is limited to owner and administrators, or for anyone when
     * visibility is ALL.
     */
    private boolean isOriginator = false;
    private MucVoteResult voteResult;
    private Group group;
    /**
     * Stays false for a closed vote, because the constructor only computes it for open votes.
     */
    private boolean hasVoted;
    /**
     * One listener shared by all rows; it reads the clicked VoteOption from the row's tag.
     */
    private View.OnClickListener itemClickListener = view -> {
        onOptionClicked(view);
    };
    private String logTag = "VoteOperationAdapter";

    public VoteOperationAdapter(Context context, MucVoteInfo voteInfo, int voteType, String voterName, Group group) {
        this.context = context;
        this.voteType = voteType;
        this.voteInfo = voteInfo;
        this.voterName = voterName;
        this.voteResult = voteInfo.getResult();
        this.group = group;

        String loginName = AccountManager2.getInstance().getUsername();
        VisiblePersonnel visiblePersonnel = voteInfo.getVisiblePersonnel();
        boolean isAdministrator = false;
        if (null != group) {
            isAdministrator = group.isOwnerOrManager(loginName);
        }
        isOriginator = AccountManager2.getInstance().getUsername().equals(voteInfo.getOriginator());
        //管理员或者发起人可以查看所有人选票
        isOriginator = (isAdministrator & (VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR == visiblePersonnel)) | isOriginator;
        //所有人都可以查看选票
        isOriginator |= (VisiblePersonnel.ALL == visiblePersonnel);
        //如果自己已经投票，可以查看自己的选票
        canViewVoters = isOriginator | voteInfo.getResult().hasMyVotedResult();
        //如果已经关闭，则设置禁止投票
        if (TaskStatus.Closed == this.voteInfo.getStatus()) {
            canVote = false;
        } else {
            // canViewVoters must already be set here, since hasVoterVoted takes a different path
            // depending on it.
            hasVoted = hasVoterVoted(voterName);
            if (canViewVoters) {
                // When the user can see other votes, voting stays open until the shown voter has
                // voted; otherwise only the user's own recorded result decides.
                canVote = !hasVoted;
            } else {
                //不能查看其他人投票，如果没有自己投票结果，则可以投票
                if (null != this.voteResult) {
                    canVote = !voteResult.hasMyVotedResult();
                }
            }
        }
        initOptions(voteInfo.getOptionListList());
    }

    private void clearSelections() {
        for (VoteOption option : options) {
            option.checked = false;
        }
    }

    private int countSelected() {
        int count = 0;
        for (VoteOption option : options) {
            if (option.checked) {
                count++;
            }
        }
        return count;
    }

    private void initOptions(List<String> strOptions) {
        int optionCount = strOptions.size();
        options = new ArrayList<>(optionCount);
        VoteOption option = null;
        for (int i = 0; i < optionCount; ++i) {
            option = new VoteOption();
            option.checked = false;
            option.text = strOptions.get(i);
            options.add(option);
        }

        // Set before the early return below, since onCreateViewHolder needs the inflater even when
        // the vote has no result.
        this.inflater = LayoutInflater.from(this.context);
        MucVoteResult voteResult = voteInfo.getResult();
        if (null == voteResult) {
            return;
        }
        this.optionCounts = voteResult.getOptionCountList();
        // For another voter, the first per-user result with that name supplies the choices; for
        // the logged-in user, the user's own voted result does.
        if (!AccountManager2.getInstance().getUsername().equals(voterName)) {
            List<UserMucVoteResult> userVoteList = voteResult.getUserVoteResultListList();
            for (UserMucVoteResult logo : userVoteList) {
                if (logo.getVoter().equals(voterName)) {
                    selectedIndexes = logo.getOptionIndexList();
                    break;
                }
            }
        } else {
            selectedIndexes = voteResult.getMyVotedResult().getOptionIndexList();
        }

        emptySelection = (null == selectedIndexes || 0 == selectedIndexes.size());
    }

    private boolean isOptionSelected(int optionIndex) {
        if (null == selectedIndexes) {
            return false;
        }
        boolean result = selectedIndexes.contains(optionIndex);
        Log.i(logTag, "is list contain:"+optionIndex+result+",list size:" + selectedIndexes.size());
        return result;
    }

    /**
     * Without the right to view voters, this answers for the logged-in user whatever voter is
     * passed; with it, another voter counts as voted when a per-user result carries that name.
     */
    private boolean hasVoterVoted(String voter) {
        if(null==voteResult) {
            return false;
        }
        if (!canViewVoters) {
            //不能查看其他人投票，则根据自己是否已经投票来判断
            return voteInfo.getResult().hasMyVotedResult();
        } else {
            boolean ret = false;
            if (AccountManager2.getInstance().getUsername().equals(voter)) {
                ret =  voteInfo.getResult().hasMyVotedResult();
            } else {
                List<UserMucVoteResult> userVoteList = voteResult.getUserVoteResultListList();
                if(null==userVoteList) return false;
                for (UserMucVoteResult logo : userVoteList) {
                    if (logo.getVoter().equals(voter)) {
                        ret =  true;
                        break;
                    }
                }
            }
            return ret;
        }

    }

    private void onOptionClicked(View view) {
        if (checkVoterMode) {
            return;
        }
        // The tag is the VoteOption set in onBindViewHolder.
        VoteOption option = (VoteOption) view.getTag();
        if (canVote) {
            // context must be a VoteInfoActivity whenever canVote is true, or the casts below
            // throw ClassCastException.
            if (voteType == 1) {
                //单选
                clearSelections();
                option.checked = true;
                ((VoteInfoActivity) context).enableVoteFeedbackBtn();
                ((VoteInfoActivity) context).displayFeedbackVisibleRangeHint();
            } else {//多选
                int count = countSelected();
                // With voteType 3 and three options already checked, tapping a fourth unchecked
                // option shows a toast naming 3 and changes nothing; tapping a checked one still
                // unchecks it.
                if (!option.checked && count == voteType) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                            String.format(ResourceUtils.getString(context, R.string.vote_op_too_much_x), voteType)));
                    return;
                }
                option.checked = !option.checked;
                if (countSelected() > 0) {
                    ((VoteInfoActivity) context).enableVoteFeedbackBtn();
                    ((VoteInfoActivity) context).displayFeedbackVisibleRangeHint();
                } else {
                    ((VoteInfoActivity) context).disableVoteFeedbackBtn();
                    ((VoteInfoActivity) context).hideFeedbackVisibleRangeHint();
                }
            }
            // Every row is redrawn because single choice may have cleared other rows.
            notifyDataSetChanged();
        } else if(isOriginator) {
            Intent intent = new Intent(context, VoteDetailActivity.class);
            // option.index is written in onBindViewHolder, so it is the row's position at its last
            // bind.
            intent.putExtra("vote_op_index", option.index);
            intent.putExtra("purpose", "view_option_voter");
            intent.putExtra("aim_group", voteInfo.getMucroomname());
            intent.putExtra("vote_id", voteInfo.getMucVoteId());
            context.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        return null == options ? 0 : options.size();
    }

    public List<VoteOption> getSelectedOptions() {
        List<VoteOption> selectedOptions = new ArrayList<>();
        for (VoteOption option : options) {
            if (option.checked) {
                selectedOptions.add(option);
            }
        }
        return selectedOptions;
    }

    /**
     * Positions come out in ascending order.
     */
    public List<Integer> getSelectedOptionsIndex() {
        List<Integer> indexList = new ArrayList<>();
        int count = getItemCount();
        for (int i = 0; i < count; ++i) {
            if (options.get(i).checked) {
                indexList.add(i);
            }
        }
        return indexList;
    }


    /**
     * Does not redraw; the caller must notify the adapter for rows to reflect the new mode.
     */
    public void setCheckVoter(boolean checkVoter) {
        this.checkVoterMode = checkVoter;
    }

    @Override
    public void onBindViewHolder(VoteOptionViewHolder holder, int position) {
        VoteOption option = null;
        option = options.get(position);
        // Recorded here so a later click can pass the position to the detail screen.
        option.index = position;
        holder.descText.setText(option.text);
        //设置投票框，根据canVote来设置
        if (canVote) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            if (canViewVoters) {
                holder.ticketText.setVisibility(View.VISIBLE);
            }else {
                holder.ticketText.setVisibility(View.INVISIBLE);
            }
            //有投票权，则设置投票框
            if (option.checked) {
                //选中，设置选择标识
                holder.selectIcon.setImageResource(R.drawable.content_checkbox_focused);

            } else {
                if(checkVoterMode) {
                    // INVISIBLE keeps the icon's space so the text lines up with checked rows;
                    // GONE is used when the voter picked nothing and no row shows an icon.
                    if(emptySelection) {
                        holder.selectIcon.setVisibility(View.GONE);
                    } else {
                        holder.selectIcon.setVisibility(View.INVISIBLE);
                    }
                    //查看投票详情时，隐藏选票
                    holder.ticketText.setVisibility(View.GONE);
                }else {
                    //有投票权，则设置投票框
                    holder.ticketText.setVisibility(View.VISIBLE);
                    holder.selectIcon.setVisibility(View.VISIBLE);
                    //未选中，设置未选中标识
                    holder.selectIcon.setImageResource(R.drawable.content_checkbox_empty);
                }
            }
        } else {//不能投票，判断自己是否已经投过了，投过，则设置选票框，没投过，则隐藏选票框
           if (isOptionSelected(position)) {
                //选中，设置选择标识
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.selectIcon.setImageResource(R.drawable.ic_had_select);
            } else {
                if(emptySelection) {
                    //选票框隐藏
                    holder.selectIcon.setVisibility(View.GONE);
                } else {
                    holder.selectIcon.setVisibility(View.INVISIBLE);
                }

            }
        }
        // This runs after the branches above and sets ticket visibility on every bind, so this
        // condition decides it. Counts show only outside checkVoterMode and when the user is the
        // vote's originator, or when isOriginator and hasVoted are both true. For a closed vote
        // hasVoted is false, so only the originator sees counts.
        if (checkVoterMode||
                (!hasVoted||!isOriginator)&&!voteInfo.getOriginator().equals(AccountManager2.getInstance().getUsername())){
            holder.ticketText.setVisibility(View.GONE);
        }else {
            holder.ticketText.setVisibility(View.VISIBLE);
            // A missing or short count list shows 0 tickets instead of throwing.
            if (null != optionCounts && optionCounts.size() > position) {
                holder.ticketText.setText(String.format(ResourceUtils.getString(context, R.string.x_ticket), optionCounts.get(position)));
            } else {
                holder.ticketText.setText(String.format(ResourceUtils.getString(context, R.string.x_ticket), 0));
            }
        }

        holder.itemView.setTag(option);
        holder.itemView.setOnClickListener(itemClickListener);
    }

    @Override
    public VoteOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VoteOptionViewHolder(inflater.inflate(R.layout.vote_type_item, parent, false));
    }

    /**
     * State of one option row: index is its position from the last bind, text the option label and
     * checked the current selection.
     */
    public static class VoteOption {
        int index;
        public String text;
        boolean checked;
    }

    /**
     * Holds the description, ticket count and select icon views of one option row; itemView is the
     * same view as the inherited field.
     */
    public static class VoteOptionViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView descText;
        TextView ticketText;
        ImageView selectIcon;

        public VoteOptionViewHolder(View view) {
            super(view);
            descText = (TextView) view.findViewById(R.id.tv_vote_type_des);
            ticketText = (TextView) view.findViewById(R.id.tv_vote_x_ticket);
            selectIcon = (ImageView) view.findViewById(R.id.iv_vote_type_select);
            itemView = view;
        }
    }
}
