/*
 * Runs both TLS clients against an echo server on the loopback address. The tests check the
 * handshake, the cipher chosen for each security type, data passing through the clients' private
 * byte buffers, and failure on closed ports or untrusted certificates. startServer loads the
 * native library, points the trust store at the server's own key file and starts a daemon thread
 * that echoes one connection at a time. Each accepted connection pushes its negotiated suite onto
 * a queue that is emptied before every test, so a test's poll sees only its own handshake.
 */
package tw.com.evvelio.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntUnaryOperator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives both TLS sockets as the native core does, against a TLS echo server on 127.0.0.1, with the
 * stand-in native core (stubs/native/libsolcore.so) taking their registrations.
 */
public class SSLSocketsTest
{
    private static final byte[] HELLO = "hello\n".getBytes();

    private static SSLServerSocket mServer;
    /**
     * The echo thread fills this queue and test threads read it, so it needs to be a thread-safe
     * blocking queue.
     */
    private static final BlockingQueue<String> mServerSuites = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void startServer() throws Exception
    {
        System.loadLibrary("solcore");
        trustTheServer();

        char[] password = "password".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(SSLSocketsTest.class.getResourceAsStream("/server.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 takes any free port, which the tests read back with getLocalPort; the socket
        // listens only on loopback.
        mServer = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());

        Thread echo = new Thread(SSLSocketsTest::echo);
        // It is a daemon thread, so the endless accept loop does not keep the JVM alive after the
        // tests finish.
        echo.setDaemon(true);
        echo.start();
    }

    /* The clients take the server's certificate (for 127.0.0.1) from the JDK's trust store */
    private static void trustTheServer()
    {
        // getPath gives a usable file path only while the resource sits on disk rather than inside
        // a jar.
        System.setProperty("javax.net.ssl.trustStore", SSLSocketsTest.class.getResource("/server.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
    }

    @Before
    public void forgetEarlierSuites()
    {
        mServerSuites.clear();
    }

    /* Echoes each client's bytes back, one client at a time, after noting the suite it chose */
    private static void echo()
    {
        while (true)
        {
            try (SSLSocket socket = (SSLSocket) mServer.accept())
            {
                // getSession completes the handshake first, so the suite is recorded before any
                // data is echoed.
                mServerSuites.add(socket.getSession().getCipherSuite());
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] data = new byte[1024];
                // The loop stops when read returns -1 as the client closes; the try block then
                // closes this side.
                for (int n; (n = in.read(data)) > 0;)
                {
                    out.write(data, 0, n);
                }
            }
            catch (IOException e)
            {
                /* the client left */
            }
        }
    }

    private static Object field(Object client, String name) throws Exception
    {
        // getDeclaredField sees only fields declared on the client's own class, not inherited
        // ones.
        Field field = client.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(client);
    }

    private static ByteBuffer buffer(Object client, String name) throws Exception
    {
        return (ByteBuffer) field(client, name);
    }

    /* Sends HELLO through the write buffer and checks that it comes back in the read buffer; the
       buffers are private, so they are reached by reflection, as the native side reaches them by address */
    private static void echoThroughBuffers(Object client, IntUnaryOperator sslWrite, IntUnaryOperator sslRead) throws Exception
    {
        // The duplicate has its own position, so putting HELLO leaves the real buffer's position
        // untouched; sslWrite is then told how many bytes to send, here 6.
        buffer(client, "writeByteBuffer").duplicate().put(HELLO);
        assertEquals(HELLO.length, sslWrite.applyAsInt(HELLO.length));
        // 4096 is the most sslRead may take; the echo should return exactly the 6 bytes sent.
        assertEquals(HELLO.length, sslRead.applyAsInt(4096));
        // The reply is copied out of a rewound duplicate, reading from index 0 without moving the
        // real buffer's position.
        byte[] reply = new byte[HELLO.length];
        ((ByteBuffer) buffer(client, "readByteBuffer").duplicate().rewind()).get(reply);
        assertArrayEquals(HELLO, reply);
    }

    private static int closedPort() throws IOException
    {
        // Binding port 0 and closing at once yields a port that, unless something reuses it, has
        // no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return socket.getLocalPort();
        }
    }

    @Test
    public void terminalSocketSendsAndReceivesThroughTheSharedBuffers() throws Exception
    {
        SSLSocketClient client = new SSLSocketClient("127.0.0.1", mServer.getLocalPort(), 1);
        assertTrue(client.connect());
        assertEquals("AES_128", client.getSecName());
        assertEquals(1, client.getSecType());
        // poll returns null after 10 seconds without a handshake, which fails the comparison.
        assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", mServerSuites.poll(10, TimeUnit.SECONDS));

        echoThroughBuffers(client, client::sslWrite, client::sslRead);
        assertTrue(client.disconnect());
    }

    @Test
    public void terminalSocketTakesAes256ForOtherSecTypes() throws Exception
    {
        // Security type 2 gives AES_256 where type 1 gave AES_128.
        SSLSocketClient client = new SSLSocketClient("127.0.0.1", mServer.getLocalPort(), 2);
        assertTrue(client.connect());
        assertEquals("AES_256", client.getSecName());
        assertEquals("TLS_RSA_WITH_AES_256_CBC_SHA", mServerSuites.poll(10, TimeUnit.SECONDS));
        assertTrue(client.disconnect());
    }

    @Test(expected = IOException.class)
    public void terminalSocketFailsOnAClosedPort() throws Exception
    {
        // The constructor itself connects, so a refused connection surfaces as the expected
        // IOException.
        new SSLSocketClient("127.0.0.1", closedPort(), 1);
    }

    @Test
    public void storageSocketIsMadeSharedAndSendsAndReceives() throws Exception
    {
        // createSocket returns 0 on success and keeps the client for
        // getSSLSocketVirtualStorageClient to hand back.
        assertEquals(0, SSLSocketVirtualStorageClient.createSocket(3, "127.0.0.1", mServer.getLocalPort(), 1));
        SSLSocketVirtualStorageClient client = SSLSocketVirtualStorageClient.getSSLSocketVirtualStorageClient();
        assertTrue(client.connect());

        echoThroughBuffers(client, client::sslWrite, client::sslRead);
        /* A read that times out, and a write on a closed socket, report a failure */
        ((SSLSocket) field(client, "sslSocket")).setSoTimeout(100);
        // With a 100 ms timeout and nothing echoed, sslRead gives -1 rather than throwing.
        assertEquals(-1, client.sslRead(4096));
        assertTrue(client.disconnect());
        assertEquals(-1, client.sslWrite(HELLO.length));

        // A refused connection gives -4 instead of an exception.
        assertEquals(-4, SSLSocketVirtualStorageClient.createSocket(3, "127.0.0.1", closedPort(), 1));
    }

    @Test
    public void bothSocketsRefuseAServerTheyCannotTrust() throws Exception
    {
        int port = mServer.getLocalPort();

        /* The certificate doesn't name localhost */
        assertFalse(new SSLSocketClient("localhost", port, 1).connect());
        // createSocket's result is ignored here because the failure is expected at connect.
        SSLSocketVirtualStorageClient.createSocket(3, "localhost", port, 1);
        assertFalse(SSLSocketVirtualStorageClient.getSSLSocketVirtualStorageClient().connect());

        /* The JDK's own trust store doesn't hold the certificate */
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        try
        {
            assertFalse(new SSLSocketClient("127.0.0.1", port, 1).connect());
            SSLSocketVirtualStorageClient.createSocket(3, "127.0.0.1", port, 1);
            assertFalse(SSLSocketVirtualStorageClient.getSSLSocketVirtualStorageClient().connect());
        }
        finally
        {
            // The trust properties are restored so later tests still accept the server.
            trustTheServer();
        }
    }
}
