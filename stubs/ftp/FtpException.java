package ftp;

/**
 * Part of the FTP client stand-in (see FtpClient): the server answered a command with an error
 * code.
 */
public class FtpException extends Exception {

    private final int code;

    public FtpException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The server's reply code. */
    public int getCode() {
        return code;
    }
}
