package ak.im.utils;

/** Work held in a DelayedItem, to be run once its delay has passed. */
public interface Task extends Runnable {
}
