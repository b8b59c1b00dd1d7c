package ak.im.module;

/**
 * An error whose text (des) is shown to the user as it is.
 */
public class AKStrException extends RuntimeException {
    public final String des;

    public AKStrException(String des) {
        super(des);
        this.des = des;
    }
}
