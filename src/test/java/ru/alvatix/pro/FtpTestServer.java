/*
 * Runs an embedded Apache FtpServer inside the test process and points the app's FTP settings at
 * it. The constructor prepares a temporary root with three folders, picks a port, registers one
 * user whose home is that root, and starts listening. configureApp then writes the host, port,
 * user and folder names into the "settings" prefs. stop must be called to release the port.
 */
package ru.alvatix.pro;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

/** A real FTP server on 127.0.0.1 and a free port, user "agent" / "secret", for the exchange tests. */
final class FtpTestServer {

    final File root;
    final int port;
    private final FtpServer server;

    FtpTestServer() throws Exception {
        root = Files.createTempDirectory("ftp").toFile();
        // The user's home is this root, so the app sees these folders at the top level; "import"
        // and "export" match the folder names configureApp stores.
        for (String dir : new String[]{"import", "export", "GPX"}) new File(root, dir).mkdirs();
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // FTP listener can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("agent");
        user.setPassword("secret");
        user.setHomeDirectory(root.getAbsolutePath());
        // The single WritePermission lets the user upload into the folders as well as read them.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    /** Points the app's settings at this server, as the Settings screen stores them. */
    void configureApp(String password) {
        // The password is a parameter, so a test can store one that differs from the server's.
        TestData.prefs().edit().putString("ftp_host", "127.0.0.1").putString("ftp_port", String.valueOf(port))
                .putString("ftp_username", "agent").putString("ftp_password", password)
                .putString("ftp_dir_import", "import").putString("ftp_dir_export", "export").apply();
    }

    void stop() {
        server.stop();
    }
}
