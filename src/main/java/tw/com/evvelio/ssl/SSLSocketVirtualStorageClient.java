/*
 * Opens a TLS client connection, held as one shared static instance, whose plaintext passes
 * through direct ByteBuffers handed to native code together with an id. createSocket builds the
 * instance and turns each constructor exception into a negative code, and
 * getSSLSocketVirtualStorageClient returns it. The constructor opens the TCP connection, sets a
 * 30-second read timeout and host-name checking, picks one AES cipher suite and registers a 1 MiB
 * write buffer and a read buffer sized to the socket's receive buffer. connect must run the
 * handshake and fetch the streams before sslWrite and sslRead move bytes between those buffers and
 * the socket, and disconnect closes everything.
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

public class SSLSocketVirtualStorageClient
{

    private SSLContext sslContext;
    private SSLSocketFactory sslFactory;
    private SSLSocket sslSocket = null;
    

    private OutputStream outStream = null;
    private InputStream inStream = null;

    private ByteBuffer readByteBuffer;
    private ByteBuffer writeByteBuffer;

    private byte[] readBufferArray;
    private byte[] writeBufferArray;

    private int maxRecvBufferLen;

    /**
     * Unlike the single-connection client, this also passes an id to the native side.
     */
    private native void registerFunctionForNativeCode(Class pSSLSocketVirtualStorageClientClass, ByteBuffer pReadByteBuffer, ByteBuffer pWriteByteBuffer, int id);

    /* Shared instance */
    public static SSLSocketVirtualStorageClient m_socket = null;



    private String mIP;
    private int mPort;


    /**
     * Matches the exact AES-256 suite name in the socket's default enabled list.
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
     * secType 1 gives AES-128; any other value gives AES-256 only when enabled by default, else
     * AES-128. The chosen suite is not recorded, and a rejected list is only printed.
     */
    private void setSecType(SSLSocket socket, int secType)
    {
        String[] ciphers = new String[1];

        if (secType == 1)
        {
            ciphers[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
        }
        else
        {
            if (detectAES256(socket))
            {
                ciphers[0] = "TLS_RSA_WITH_AES_256_CBC_SHA";
            }
            else
            {
                ciphers[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
            }
        }
        try {
            socket.setEnabledCipherSuites(ciphers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /* Regular Static Native Function */
    public static native void initForNativeCode();

    /**
     * Null until createSocket first succeeds.
     */
    public static SSLSocketVirtualStorageClient getSSLSocketVirtualStorageClient()
    {
        return m_socket;
    }
    /* Creates the shared socket; returns 0 on success or a negative error code */
    public static int createSocket(int id, String ip, int port, int secType)
    {
        // m_socket is replaced only on success, so after a failure it still holds any earlier
        // instance. UnknownHostException is caught before IOException because it is a subclass;
        // exceptions not listed propagate.
        try {
            m_socket = new SSLSocketVirtualStorageClient(id, ip, port, secType);
            return 0;
        } catch (KeyManagementException | KeyStoreException e) {
            return -1;
        } catch (NoSuchAlgorithmException e) {
            return -2;
        } catch (UnknownHostException e) {
            return -3;
        } catch (IOException e) {
            return -4;
        }
    }

    /**
     * Same setup as the single-connection client; the socket is connected to ip and port when this
     * returns.
     */
    public SSLSocketVirtualStorageClient(int id, String ip, int port, int secType) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnknownHostException, IOException
    {
        /* Input IP address and port */
        mIP = ip;
        mPort = port;

        /* The server's certificate chain is checked against the JDK's trust store (javax.net.ssl.trustStore) */
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init((KeyStore) null);
        // The server check below delegates to this platform default trust manager.
        final X509TrustManager defaultTrust = (X509TrustManager) trustFactory.getTrustManagers()[0];

        // Only the server's chain is checked, through the default trust manager.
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
        this.sslContext.init(null, new TrustManager[] { tm }, new SecureRandom());

        // Opens the TCP connection immediately, so host and connection failures surface through
        // createSocket's codes.
        this.sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(mIP, mPort);

        // Set Timeout if no Data to Receive
        this.sslSocket.setSoTimeout(30000);
        this.sslSocket.setUseClientMode(true);

        // Check that the certificate names the server
        SSLParameters parameters = this.sslSocket.getSSLParameters();
        // Makes the handshake require that the certificate names mIP.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        this.sslSocket.setSSLParameters(parameters);

        // maxRecvBufferLen = receive buffer size reported by the socket
        maxRecvBufferLen = this.sslSocket.getReceiveBufferSize();

        // Allocate Read Buffers
        readByteBuffer = ByteBuffer.allocateDirect(maxRecvBufferLen);
        // Same length as readByteBuffer, so the full-array put in sslRead fits exactly.
        readBufferArray = new byte[maxRecvBufferLen];

        // allocate Write Buffers
        writeByteBuffer = ByteBuffer.allocateDirect(1024 * 1024); // allocate 1024 x 1024 buffer
        // One sslWrite may send up to 1024 * 1024 bytes.
        writeBufferArray = new byte[1024 * 1024];

        // Select Appropriate Cipher Suite
        setSecType(sslSocket, secType);

        // register Read and Write Buffers with the native code
        registerFunctionForNativeCode(SSLSocketVirtualStorageClient.class, readByteBuffer, writeByteBuffer, id);
    }

    /**
     * Any failure is printed and gives false, leaving the streams null.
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

           System.out.println("SSLSocketVirtualStorageClient Connect");

           System.out.println("Protocol: "+sslSocket.getSession().getProtocol());
           System.out.println("Cipher: "+sslSocket.getSession().getCipherSuite());

               return true;
    }

    /**
     * Sends bs bytes from index 0 of the write buffer; bs above 1 MiB or below 0 throws
     * IllegalArgumentException from limit. The buffer is cleared on both paths so the next call
     * starts again at index 0.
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
            e.printStackTrace();
            writeByteBuffer.clear();
            return -1;
        }
        writeByteBuffer.clear();
        return bs;
    }

    /**
     * Clamps bs to maxRecvBufferLen and returns the count read, or -1 at end of stream; an
     * IOException, such as a 30-second timeout, is printed and leaves ret at -1.
     */
    public int sslRead(int bs)
    {
        int ret = -1;
        if (bs > maxRecvBufferLen)
            bs = maxRecvBufferLen;
        try
        {
            ret = this.inStream.read(readBufferArray, 0, bs);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Runs on success and failure alike; only the first ret bytes come from this read.
        readByteBuffer.clear();
        readByteBuffer.put(readBufferArray);
        return ret;
    }

    /**
     * Each close is guarded by a null check, and the first exception stops the sequence and gives
     * false.
     */
    public boolean disconnect()
    {
    	try
        {
            if (this.outStream != null)
                this.outStream.close();
            if (this.inStream != null)
                this.inStream.close();
            if (this.sslSocket != null)
                this.sslSocket.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
