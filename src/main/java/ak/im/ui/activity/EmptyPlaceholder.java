/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package ak.im.ui.activity;

public final class EmptyPlaceholder {
}
