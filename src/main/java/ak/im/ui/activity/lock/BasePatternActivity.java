/*
 * Shared pattern-lock screen: onCreate sets the layout through the overridable setLayout, then
 * looks up the message text, the pattern view and the cancel button, so any layout a subclass
 * supplies must contain those ids. Drawn patterns are turned into digit strings for subclasses to
 * compare. Failures are shown as red text with a short shake.
 */
package ak.im.ui.activity.lock;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import ak.im.ui.view.ShakeAnimator;

import com.eftimoff.patternview.PatternView;
import com.eftimoff.patternview.cells.Cell;

import ak.im.R;

import java.util.List;

public abstract class BasePatternActivity extends BaseLockActivity implements PatternView.OnPatternDetectedListener,PatternView.OnPatternClearedListener{
    protected TextView messageText;
    protected PatternView patternView;
    protected Button cancelButton;

    private final Runnable clearPatternRunnable = new Runnable() {
        public void run() {
            patternView.clearPattern();
        }
    };

    /**
     * Drops any pending post of clearPatternRunnable on the pattern view; called whenever the
     * pattern is cleared.
     */
    protected void cancelClearPattern() {
        patternView.removeCallbacks(clearPatternRunnable);
    }

    public void patternErrorHint(String text){
        messageText.setText(text);
        messageText.setTextColor(getResources().getColor(R.color.lightred));

        ShakeAnimator animator = new ShakeAnimator(messageText);
        // A 180 ms shake repeated twice.
        animator.setDuration(180L);
        animator.setNumOfShakes(2);
        animator.animate();
    }

    protected void setLayout(){
        setContentView(R.layout.pl_base_pattern_activity);
    }

    protected void showErrorHint(int resId) {
        patternErrorHint(getText(resId).toString());
    }

    /**
     * 核心的逻辑，宫格符合要求之后请调用此方法
     */
    public abstract void confirmed();

    /**
     * Numbers a 3x3 grid row by row from 1 to 9 and joins the cells in drawing order; for example
     * cells (0,0), (1,1), (2,2) give 1, 5 and 9 and the code "159". A null pattern returns null
     * and an empty one returns "".
     */
    protected String getPatternCode(){

        List<Cell> cells = patternView.getPattern();
        if (cells == null) {return null;}
        String mCode = "";
        int row;
        int column;
        for (Cell cell : cells) {
            row = cell.getRow();
            column = cell.getColumn();
            mCode =mCode + (row * 3 + column + 1);
        }
        return mCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        messageText = (TextView) findViewById(R.id.pl_message_text);
        patternView = (PatternView) findViewById(R.id.pl_pattern);
        cancelButton = (Button)findViewById(R.id.pl_canle_button);
    }

    @Override
    public abstract void onPatternDetected();

    @Override
    public void onPatternCleared() {
        cancelClearPattern();
    }
}
