package ak.im.module;

/**
 * A field filled with a picked date and time ("datetime"; "starttime" and "endtime" share one
 * row).
 */
public class DateTimeField extends BaseField {
}
