package x3;

/**
 * Part of the FTP client stand-in (see d_2): the server answered a command with an error code.
 */
public class l_2 extends Exception {

    private final int code;

    public l_2(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The server's reply code. */
    public int a() {
        return code;
    }
}
