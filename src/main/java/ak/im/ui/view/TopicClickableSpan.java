package ak.im.ui.view;

import ak.im.module.AKTopic;
import ak.im.R;
import ak.im.ui.activity.IBaseActivity;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;

/**
 * The topic (#...#) at the head of a chat message: a tap puts the topic into the chat's input,
 * so the next message goes to the same topic.
 */
public class TopicClickableSpan extends ClickableSpan {
    private final AKTopic topic;
    private final IBaseActivity activity;
    private final String chatType;

    public TopicClickableSpan(AKTopic topic, IBaseActivity activity, String chatType) {
        this.topic = topic;
        this.activity = activity;
        this.chatType = chatType;
    }

    @Override
    public void onClick(View widget) {
        EditText input = activity.getActivity().findViewById(R.id.chat_content);
        if (input == null || topic.topic == null) return;
        input.setText(topic.topic + " ");
        input.setSelection(input.getText().length());
        input.requestFocus();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
