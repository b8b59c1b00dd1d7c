package ak.im.module;

/**
 * A field filled with a picked department of the organisation ("department").
 */
public class DepartmentField extends BaseField {
}
