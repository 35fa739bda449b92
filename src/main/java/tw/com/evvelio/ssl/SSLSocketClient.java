/*
 * Opens a TLS client connection and moves its plaintext through two direct ByteBuffers that are
 * handed to native code: a caller fills the write buffer and calls sslWrite with a byte count, and
 * sslRead copies received bytes into the read buffer. The constructor builds the SSL context,
 * opens the TCP connection, sets a 30-second read timeout and host-name checking, limits the
 * socket to a single AES cipher suite and registers the buffers. connect must then run the
 * handshake and fetch the streams before sslWrite or sslRead are used, and disconnect closes them.
 * mSecType and mSecName record which suite was actually enabled.
 */
package tw.com.evvelio.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLSocketClient
{

    private SSLContext sslContext;
    private SSLSocketFactory sslFactory;
    private SSLSocket sslSocket;

    private OutputStream outStream;
    private InputStream inStream;

    private ByteBuffer readByteBuffer;
    private ByteBuffer writeByteBuffer;

    private byte[] readBufferArray;
    private byte[] writeBufferArray;

    /**
     * Socket receive buffer size; it is both the capacity of the read buffer and array and the
     * largest count one sslRead will request.
     */
    private int maxRecvBufferLen;

    /**
     * Implemented in native code; the constructor calls it once, last, so the buffers it receives
     * are already allocated.
     */
    private native void registerFunctionForNativeCode(Class pSSLSocketClientClass, ByteBuffer pReadByteBuffer, ByteBuffer pWriteByteBuffer);

    /* Should cipher suite level be AES128 or AES256 */
    private int mSecType;
    private String mSecName;

    private String mIP;
    private int mPort;

    /**
     * Returns true only when the exact AES-256 suite name is in the socket's default enabled list;
     * an unsupported suite is never offered.
     */
    private boolean detectAES256(SSLSocket socket)
    {
        String[] ciphers;

        // get default enable list
        ciphers = socket.getEnabledCipherSuites();
        // look for the AES-256 suite
        for (int i = 0; i < ciphers.length; i++)
        {
            if (ciphers[i].equals("TLS_RSA_WITH_AES_256_CBC_SHA"))
                return true;
        }

        return false;
    }
    /**
     * secType 1 selects AES-128, and any other value asks for AES-256 but falls back when it is
     * not enabled by default; for example secType 2 without AES-256 leaves mSecType 1 and mSecName
     * "AES_128".
     */
    private void setSecType(SSLSocket socket, int secType)
    {
        String[] ciphers = new String[1];

        if (secType == 1)
        {
            ciphers[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
            this.mSecName = "AES_128";
            this.mSecType = secType;
        }
        else
        {
            if (detectAES256(socket))
            {
                ciphers[0] = "TLS_RSA_WITH_AES_256_CBC_SHA";
                this.mSecName = "AES_256";
                this.mSecType = secType;
            }
            else
            {
                ciphers[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
                this.mSecName = "AES_128";
                this.mSecType = 1;
            }
        }
        // If the JSSE rejects the one-element list, the error is only printed and the socket keeps
        // its default suites, while mSecName still holds the chosen name.
        try {
            socket.setEnabledCipherSuites(ciphers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SSLSocketClient(String ip, int port, int secType) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnknownHostException, IOException
    {
        /* Input IP address and port */
        mIP = ip;
        mPort = port;
        // Zero until setSecType runs near the end of the constructor.
        mSecType = 0;

        /* The server's certificate chain is checked against the JDK's trust store (javax.net.ssl.trustStore) */
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init((KeyStore) null);
        // The platform's default trust manager; its server check is reused below.
        final X509TrustManager defaultTrust = (X509TrustManager) trustFactory.getTrustManagers()[0];

        // Server certificates are judged by the default trust manager; client checks are empty
        // because this socket only acts as a client.
        X509TrustManager tm = new X509TrustManager()
        {

            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authstr)
            {

            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authstr) throws CertificateException
            {
                defaultTrust.checkServerTrusted(certs, authstr);
            }

        };

        this.sslContext = SSLContext.getInstance("TLS");
        this.sslContext.init(null, new TrustManager[]
        { tm }, new SecureRandom());

        // Creating the socket already opens the TCP connection, so an unknown host or a refused
        // connection fails the constructor.
        this.sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(mIP, mPort);

        // Set Timeout if no Data to Receive
        this.sslSocket.setSoTimeout(30000);
        this.sslSocket.setUseClientMode(true);

        // Check that the certificate names the server
        SSLParameters parameters = this.sslSocket.getSSLParameters();
        // With "HTTPS" identification the handshake also requires the certificate to name the host
        // given in mIP.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        this.sslSocket.setSSLParameters(parameters);

        // maxRecvBufferLen = receive buffer size reported by the socket
        maxRecvBufferLen = this.sslSocket.getReceiveBufferSize();



        // The direct buffer and the array have the same length, so sslRead's put of the whole
        // array always fits.
        readByteBuffer = ByteBuffer.allocateDirect(maxRecvBufferLen);
        readBufferArray = new byte[maxRecvBufferLen];

        // allocate Write Buffers
        writeByteBuffer = ByteBuffer.allocateDirect(1024);
        // Writes are limited to 1024 bytes per sslWrite call.
        writeBufferArray = new byte[1024];

        // Select Appropriate Cipher Suite
        setSecType(sslSocket, secType);

        // register Read and Write Buffers with the native code
        registerFunctionForNativeCode(SSLSocketClient.class, readByteBuffer, writeByteBuffer);
    }

    /**
     * Handshake errors and stream failures are printed and reported as false; the streams stay
     * null then.
     */
    public boolean connect()
    {
        try
        {
            this.sslSocket.startHandshake();
            this.outStream = this.sslSocket.getOutputStream();
            this.inStream = this.sslSocket.getInputStream();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        System.out.println("Protocol: "+sslSocket.getSession().getProtocol());
        System.out.println("Cipher: "+sslSocket.getSession().getCipherSuite());
        return true;

    }

    /**
     * Copies bs bytes from the start of the write buffer and sends them; bs above 1024 or below 0
     * makes limit throw IllegalArgumentException, which is not caught. The finally clear resets
     * position and limit so the next call again reads from index 0.
     */
    public int sslWrite(int bs)
    {
        writeByteBuffer.limit(bs);
        writeByteBuffer.get(writeBufferArray, 0, bs);
        try
        {
            this.outStream.write(writeBufferArray, 0, bs);
            this.outStream.flush();
        }
        catch (IOException e)
        {
            System.err.println("sslWrite Exception: " + e.toString());
            return -1;
        }
        finally
        {
            writeByteBuffer.clear();
        }
        return bs;
    }

    /**
     * Requests above maxRecvBufferLen are clamped, so with a 8192-byte receive size a request for
     * 10000 reads at most 8192. Returns the count read, -1 at end of stream, or -1 on error,
     * including a SocketTimeoutException after 30 seconds without data.
     */
    public int sslRead(int bs)
    {
        if (bs > maxRecvBufferLen)
        {
            bs = maxRecvBufferLen;
        }
        int ret = -1;
        try
        {
            ret = this.inStream.read(readBufferArray, 0, bs);
        }
        catch (IOException e)
        {
            System.err.println("sslRead Exception: " + e.toString());
            return -1;
        }
        finally
        {
            // The whole array is copied, so only the first ret bytes are from this read; later
            // bytes remain from earlier reads. This also runs when the read fails.
            readByteBuffer.clear();
            readByteBuffer.put(readBufferArray);
        }
        return ret;

    }

    /**
     * Streams are null until connect succeeds, so they are skipped then; the socket is always
     * closed last.
     */
    public boolean disconnect()
    {
        try
        {
            if (this.outStream != null)
                this.outStream.close();
            if (this.inStream != null)
                this.inStream.close();
            this.sslSocket.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String getSecName()
    {
        return mSecName;
    }

    public int getSecType()
    {
        return mSecType;
    }

}
