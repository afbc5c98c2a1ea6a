package ftp;

/**
 * Part of the FTP client stand-in (see FtpClient): the server's reply could not be read.
 */
public class FtpIllegalReplyException extends Exception {

    public FtpIllegalReplyException(String message) {
        super(message);
    }
}
