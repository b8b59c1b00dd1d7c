/*
 * Builds an editable list of vote options as child rows, ending in a disabled row whose plus icon
 * adds another option. The first two rows can't be removed. Added rows get a minus icon, are
 * inserted just before the add row, and each row's hint numbers it by position. getCurrentOptions
 * reads the texts of every row except the last.
 */
package ak.im.ui.view;

import ak.im.R;
import ak.im.event.ToastEvent;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class VoteOptionView extends LinearLayout {
    private LayoutInflater inflater;
    private Context ctx;

    public VoteOptionView(Context context) {
        this(context, null);
    }

    public VoteOptionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteOptionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rows are built on the first attach rather than in the constructor. The inflater is also
        // only created at that point, so addOptionRow must not run before attach.
        if (inflater == null) {
            initOptions();
        }
    }

    private void addOptionRow(int type) {
        // The check runs before adding, so there are at most 16 children: 15 option rows plus the
        // add row. When full, a toast event is posted and nothing is added.
        if (getChildCount() > 15) {
            ToastEvent event = new ToastEvent(ResourceUtils.getString(ctx, R.string.vote_op_add_too_much_x));
            EventBusUtils.sendEvent(event);
            return;
        }
        // This flag only decides whether the numbered hint is applied after insertion; the add row
        // keeps its own hint.
        boolean useNormalBackground = false;
        RelativeLayout rowLayout = (RelativeLayout) inflater.inflate(R.layout.vote_op_item, null);
        TextView descriptionView = rowLayout.findViewById(R.id.tv_des);
        ImageView actionIcon = rowLayout.findViewById(R.id.iv_icon);
        switch (type) {
            case 0:
                useNormalBackground = true;
                actionIcon.setVisibility(INVISIBLE);
                break;
            case 1: {
                actionIcon.setVisibility(VISIBLE);
                // The row is captured rather than its index, and its position is looked up at
                // click time, because earlier removals shift indices.
                actionIcon.setOnClickListener((v) -> onRemoveClick(rowLayout, v));
                actionIcon.setImageResource(R.drawable.ic_vote_op_minus);
                useNormalBackground = true;
                break;
            }
            case 2: {
                actionIcon.setVisibility(VISIBLE);
                actionIcon.setImageResource(R.drawable.ic_vote_op_plus);
                actionIcon.setOnClickListener((v) -> onAddClick(v));
                rowLayout.findViewById(R.id.tv_divider).setVisibility(INVISIBLE);
                descriptionView.setHint(ResourceUtils.getString(ctx, R.string.vote_add));
                descriptionView.setEnabled(false);
                break;
            }
        }
        if (type == 1) {
            // Inserting at getChildCount() - 1 keeps the add row last, which refreshHints and
            // getCurrentOptions rely on when they stop one short of the end.
            addView(rowLayout, getChildCount() - 1);
        } else {
            addView(rowLayout);
        }
        if (useNormalBackground) {
            // The hint uses the row's 1-based position after insertion. E.g. with two options and
            // the add row, a new row lands at index 2 and shows number 3.
            descriptionView.setHint(String.format(ResourceUtils.getString(ctx, R.string.vote_op_x), (indexOfChild(rowLayout) + 1)));
        }
    }

    private void initOptions() {
        inflater = LayoutInflater.from(ctx);
        // The add row goes in last, since later option rows are inserted relative to the final
        // child.
        addOptionRow(0);
        addOptionRow(0);
        addOptionRow(2);
    }

    private void onRemoveClick(RelativeLayout op, View v) {
        removeOptionAt(indexOfChild(op));
    }

    private void onAddClick(View v) {
        addOptionRow(1);
    }

    private void refreshHints(int index) {
        int childCount = getChildCount();
        // Rows from the removed index onward are renumbered to their new positions, and the add
        // row is left alone. E.g. removing index 2 of 5 children relabels the former fourth row as
        // number 3.
        for (int i = 0; i < childCount - 1; ++i) {
            if (i >= index) {
                View op = getChildAt(i);
                if (op instanceof RelativeLayout) {
                    EditText des = ((RelativeLayout) op).findViewById(R.id.tv_des);
                    des.setHint(String.format(ResourceUtils.getString(ctx, R.string.vote_op_x), (indexOfChild(op) + 1)));
                }
            }
        }
    }

    private void removeOptionAt(int index) {
        removeViewAt(index);
        refreshHints(index);
    }

    public List<String> getCurrentOptions() {
        int childCount = getChildCount();
        List<String> ops = new ArrayList<>(childCount);
        for (int i = 0; i < childCount - 1; ++i) {
            View op = getChildAt(i);
            if (op instanceof RelativeLayout) {
                EditText des = ((RelativeLayout) op).findViewById(R.id.tv_des);
                // Text is trimmed and empty entries are kept, giving one entry per option row in
                // display order.
                ops.add(des.getText().toString().trim());
            }
        }
        return ops;
    }
}
