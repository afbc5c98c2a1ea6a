package x3;

/**
 * Part of the FTP client stand-in (see d_2): the server's reply could not be read.
 */
public class m_2 extends Exception {

    public m_2(String message) {
        super(message);
    }
}
