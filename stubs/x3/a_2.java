package x3;

/**
 * Part of the FTP client stand-in (see d_2): the server aborted a data transfer.
 */
public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }
}
