package ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;

/**
 * Stand-in for the FTP client library the app was written against, which is not served: only the
 * members that ExchangeActivity and TestActivity call, handing the work to commons-net's FTPClient.
 * A refused step throws FtpException with the server's reply code, a broken data transfer
 * FtpDataTransferException, an aborted one FtpAbortedException, an unreadable reply
 * FtpIllegalReplyException.
 */
public class FtpClient {

    private final FTPClient ftp = new FTPClient();
    private int fileType = FTP.BINARY_FILE_TYPE;
    private boolean loggedIn;

    /** Transfer type: 1 text, 2 binary. */
    public void setType(int type) {
        fileType = type == 1 ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE;
    }

    /** Connects to the server. */
    public void connect(String host, int port)
            throws IllegalStateException, IOException, FtpIllegalReplyException, FtpException {
        if (ftp.isConnected()) throw new IllegalStateException("Client already connected");
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            FtpException refused = refused();
            ftp.disconnect();
            throw refused;
        }
        ftp.enterLocalPassiveMode();
    }

    /** True while connected. */
    public boolean isConnected() {
        return ftp.isConnected();
    }

    /** Logs in. */
    public void login(String user, String password)
            throws IllegalStateException, IOException, FtpIllegalReplyException, FtpException {
        connected();
        loggedIn = false;
        if (!ftp.login(user, password)) throw refused();
        loggedIn = true;
        ftp.setFileType(fileType);
    }

    /** True once logged in. */
    public boolean isAuthenticated() {
        return loggedIn;
    }

    /** Changes the working directory. */
    public void changeDirectory(String dir)
            throws IllegalStateException, IOException, FtpIllegalReplyException, FtpException {
        connected();
        if (!ftp.changeWorkingDirectory(dir)) throw refused();
    }

    /** Returns the modification date of a file. */
    public Date modifiedDate(String name)
            throws IllegalStateException, IOException, FtpIllegalReplyException, FtpException {
        connected();
        FTPFile file = ftp.mdtmFile(name);
        if (file != null) return file.getTimestamp().getTime();
        if (FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw new FtpIllegalReplyException(ftp.getReplyString());
        }
        throw refused();
    }

    /** Downloads a file of the working directory into a local file. */
    public void download(String remoteName, File localFile)
            throws IllegalStateException, FileNotFoundException, IOException, FtpIllegalReplyException,
            FtpException, FtpDataTransferException, FtpAbortedException {
        connected();
        boolean done;
        try (OutputStream out = new FileOutputStream(localFile)) {
            done = ftp.retrieveFile(remoteName, out);
        } catch (CopyStreamException e) {
            throw new FtpDataTransferException(e);
        }
        transferDone(done);
    }

    /** Uploads a local file into the working directory under its own name. */
    public void upload(File localFile)
            throws IllegalStateException, FileNotFoundException, IOException, FtpIllegalReplyException,
            FtpException, FtpDataTransferException, FtpAbortedException {
        connected();
        boolean done;
        try (InputStream in = new FileInputStream(localFile)) {
            done = ftp.storeFile(localFile.getName(), in);
        } catch (CopyStreamException e) {
            throw new FtpDataTransferException(e);
        }
        transferDone(done);
    }

    /** Disconnects, saying QUIT first when asked to. */
    public void disconnect(boolean quit)
            throws IllegalStateException, IOException, FtpIllegalReplyException, FtpException {
        connected();
        loggedIn = false;
        try {
            if (quit) ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }

    private void connected() {
        if (!ftp.isConnected()) throw new IllegalStateException("Client not connected");
    }

    private FtpException refused() {
        return new FtpException(ftp.getReplyCode(), ftp.getReplyString());
    }

    private void transferDone(boolean done) throws FtpException, FtpAbortedException {
        if (done) return;
        if (ftp.getReplyCode() == FTPReply.TRANSFER_ABORTED) {
            throw new FtpAbortedException(ftp.getReplyString());
        }
        throw refused();
    }
}
