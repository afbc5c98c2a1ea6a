package x3;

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
 * A refused step throws l_2 with the server's reply code, a broken data transfer i_2, an aborted
 * one a_2, an unreadable reply m_2.
 */
public class d_2 {

    private final FTPClient ftp = new FTPClient();
    private int fileType = FTP.BINARY_FILE_TYPE;
    private boolean loggedIn;

    /** Transfer type: 1 text, 2 binary. */
    public void G(int type) {
        fileType = type == 1 ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE;
    }

    /** Connects to the server. */
    public void k(String host, int port) throws IllegalStateException, IOException, m_2, l_2 {
        if (ftp.isConnected()) throw new IllegalStateException("Client already connected");
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            l_2 refused = refused();
            ftp.disconnect();
            throw refused;
        }
        ftp.enterLocalPassiveMode();
    }

    /** True while connected. */
    public boolean t() {
        return ftp.isConnected();
    }

    /** Logs in. */
    public void u(String user, String password) throws IllegalStateException, IOException, m_2, l_2 {
        connected();
        loggedIn = false;
        if (!ftp.login(user, password)) throw refused();
        loggedIn = true;
        ftp.setFileType(fileType);
    }

    /** True once logged in. */
    public boolean s() {
        return loggedIn;
    }

    /** Changes the working directory. */
    public void j(String dir) throws IllegalStateException, IOException, m_2, l_2 {
        connected();
        if (!ftp.changeWorkingDirectory(dir)) throw refused();
    }

    /** Returns the modification date of a file. */
    public Date w(String name) throws IllegalStateException, IOException, m_2, l_2 {
        connected();
        FTPFile file = ftp.mdtmFile(name);
        if (file != null) return file.getTimestamp().getTime();
        if (FTPReply.isPositiveCompletion(ftp.getReplyCode())) throw new m_2(ftp.getReplyString());
        throw refused();
    }

    /** Downloads a file of the working directory into a local file. */
    public void n(String remoteName, File localFile)
            throws IllegalStateException, FileNotFoundException, IOException, m_2, l_2, i_2, a_2 {
        connected();
        boolean done;
        try (OutputStream out = new FileOutputStream(localFile)) {
            done = ftp.retrieveFile(remoteName, out);
        } catch (CopyStreamException e) {
            throw new i_2(e);
        }
        transferDone(done);
    }

    /** Uploads a local file into the working directory under its own name. */
    public void L(File localFile)
            throws IllegalStateException, FileNotFoundException, IOException, m_2, l_2, i_2, a_2 {
        connected();
        boolean done;
        try (InputStream in = new FileInputStream(localFile)) {
            done = ftp.storeFile(localFile.getName(), in);
        } catch (CopyStreamException e) {
            throw new i_2(e);
        }
        transferDone(done);
    }

    /** Disconnects, saying QUIT first when asked to. */
    public void m(boolean quit) throws IllegalStateException, IOException, m_2, l_2 {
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

    private l_2 refused() {
        return new l_2(ftp.getReplyCode(), ftp.getReplyString());
    }

    private void transferDone(boolean done) throws l_2, a_2 {
        if (done) return;
        if (ftp.getReplyCode() == FTPReply.TRANSFER_ABORTED) throw new a_2(ftp.getReplyString());
        throw refused();
    }
}
