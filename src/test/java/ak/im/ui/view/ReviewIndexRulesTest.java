/*
 * Checks ReviewIndexLayout's validation of review indexes, built on the test application's
 * context. Each ReviewIndex takes a name and two score bounds. The single check returns 0, 1 or 2
 * and takes a flag that allows empty rows. The list check returns the first non-zero code it
 * meets.
 */
package ak.im.ui.view;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import ak.im.module.ReviewIndex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The check of a review's indexes before it is launched: 0 valid, 1 a name missing, 2 a score bound missing. */
@RunWith(RobolectricTestRunner.class)
public class ReviewIndexRulesTest {
    private final ReviewIndexLayout layout = new ReviewIndexLayout(RuntimeEnvironment.getApplication());

    @Test
    public void anIndexNeedsItsNameAndBothBounds() {
        assertEquals(0, layout.checkReviewIndexDataIsValid(new ReviewIndex("content", "1", "10"), false));
        assertEquals(2, layout.checkReviewIndexDataIsValid(new ReviewIndex("content", "", "10"), false));
        // The name is checked before the bounds. A row that is all empty therefore gives 1, not 2,
        // when empty rows are not allowed.
        assertEquals(1, layout.checkReviewIndexDataIsValid(new ReviewIndex("", "1", "10"), false));
        // an empty row passes only where empty rows are allowed
        assertEquals(1, layout.checkReviewIndexDataIsValid(new ReviewIndex("", "", ""), false));
        assertEquals(0, layout.checkReviewIndexDataIsValid(new ReviewIndex("", "", ""), true));
    }

    @Test
    public void theListReportsItsFirstFaultyIndex() {
        // The second index lacks a bound and gives 2; the third index's missing name is never
        // reached.
        assertEquals(2, layout.checkReviewIndexDataList(Arrays.asList(new ReviewIndex("a", "1", "5"),
                new ReviewIndex("b", "1", ""), new ReviewIndex("", "1", "5"))));
        // The letter bounds A and E pass, so the check asks only that the bounds are present.
        assertEquals(0, layout.checkReviewIndexDataList(Arrays.asList(new ReviewIndex("a", "A", "E"))));
    }
}
