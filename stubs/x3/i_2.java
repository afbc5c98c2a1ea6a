package x3;

/**
 * Part of the FTP client stand-in (see d_2): a data transfer failed on its way.
 */
public class i_2 extends Exception {

    public i_2(Throwable cause) {
        super(cause);
    }
}
