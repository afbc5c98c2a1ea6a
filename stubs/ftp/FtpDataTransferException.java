package ftp;

/**
 * Part of the FTP client stand-in (see FtpClient): a data transfer failed on its way.
 */
public class FtpDataTransferException extends Exception {

    public FtpDataTransferException(Throwable cause) {
        super(cause);
    }
}
