package ftp;

/**
 * Part of the FTP client stand-in (see FtpClient): the server aborted a data transfer.
 */
public class FtpAbortedException extends Exception {

    public FtpAbortedException(String message) {
        super(message);
    }
}
