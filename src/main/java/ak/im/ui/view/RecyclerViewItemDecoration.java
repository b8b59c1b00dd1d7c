/*
 * Draws a divider below rows of a RecyclerView from a Config that holds a colour resource, height
 * and insets. Builder fills in the Config and the constructors turn it into a Paint and pixel
 * sizes. hasDivider decides row by row whether a line goes under it. getItemOffsets and onDraw
 * both use it, so the space reserved and the line drawn always agree.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ak.im.R;

/**
 * A divider line under each row of a vertical list, in a colour resource, with a height and left
 * and right insets in pixels. The last row gets none unless optionEnabled is set (a list of
 * options that is closed by a line).
 */
public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {

    /** What a Builder makes: the colour resource, the height and the insets, in pixels. */
    public static class Config {
        /**
         * Colour is a resource id, resolved to a colour only when the decoration is built.
         */
        final int colorRes;
        final int height;
        final int marginLeft;
        final int marginRight;

        Config(int colorRes, int height, int marginLeft, int marginRight) {
            this.colorRes = colorRes;
            this.height = height;
            this.marginLeft = marginLeft;
            this.marginRight = marginRight;
        }
    }

    public static class Builder {
        /**
         * The defaults give a 1px line in white_ee with no insets.
         */
        private int colorRes = R.color.white_ee;
        private int height = 1;
        private int marginLeft = 0;
        private int marginRight = 0;

        /** A 1px line across the whole width. */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Yields the same settings as newBuilder: full width, no insets.
         */
        public static Builder defaultZeroMarginBuilder() {
            return new Builder();
        }

        /** A 1px line that starts 15dp from the left. */
        public static Builder defaultBuilder(Context context) {
            // The 15dp inset becomes pixels here, so 45px at a density of 3.
            return new Builder().setMarginLeft((int) (15 * context.getResources().getDisplayMetrics().density));
        }

        public Builder setColor(int colorRes) {
            this.colorRes = colorRes;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        public Builder setMarginRight(int marginRight) {
            this.marginRight = marginRight;
            return this;
        }

        public Config build() {
            return new Config(colorRes, height, marginLeft, marginRight);
        }
    }

    private final Paint paint = new Paint();
    private final int height;
    /**
     * Not final because setMarginLeft may change it later; the change shows at the next draw.
     */
    private int marginLeft;
    private final int marginRight;
    private boolean optionEnabled = false;

    public RecyclerViewItemDecoration(Context context, Config config) {
        paint.setColor(ContextCompat.getColor(context, config.colorRes));
        height = config.height;
        marginLeft = config.marginLeft;
        marginRight = config.marginRight;
    }

    /**
     * Uses defaultBuilder, so this form has the 15dp left inset that the other constructors lack.
     */
    public RecyclerViewItemDecoration(Context context) {
        this(context, Builder.defaultBuilder(context).build());
    }

    public RecyclerViewItemDecoration(Context context, int colorRes) {
        this(context, new Builder().setColor(colorRes).build());
    }

    public RecyclerViewItemDecoration(Context context, int colorRes, int height) {
        this(context, new Builder().setColor(colorRes).setHeight(height).build());
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public boolean getOptionEnabled() {
        return optionEnabled;
    }

    public void setOptionEnabled(boolean optionEnabled) {
        this.optionEnabled = optionEnabled;
    }

    /**
     * Rows with no adapter position, such as rows being removed, never get a line.
     */
    private boolean hasDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) return false;
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // Every row but the last gets a line. With 5 items, positions 0 to 3 get one and position
        // 4 does not. With no adapter the limit is -1, so only optionEnabled adds lines.
        return optionEnabled || position < (adapter == null ? 0 : adapter.getItemCount()) - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Space is reserved only below rows that get a line, so lines never overlap the next row.
        outRect.set(0, 0, 0, hasDivider(view, parent) ? height : 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Padding plus the insets give the same horizontal span for each line.
        int left = parent.getPaddingLeft() + marginLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - marginRight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) continue;
            // The bottom margin and translationY are added so the line follows a row while it is
            // offset or animating.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin
                    + (int) child.getTranslationY();
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
