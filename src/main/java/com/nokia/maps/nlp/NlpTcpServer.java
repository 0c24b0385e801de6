/*
 * Runs a line-based TCP server: startServer spawns one accept thread that binds a ServerSocket on
 * the chosen port, fires startListeners, then hands each accepted connection to its own
 * ClientHandler thread. Each client thread runs a Looper whose Handler reads lines and passes a
 * non-empty one to messageListeners with the ClientHandler as source, so a listener can answer
 * through sendMessage and end with scheduleStop. serverSocket, serverThread and port are shared
 * between callers and the accept thread and are touched under the server's monitor. stopServer
 * closes the socket, which makes a blocked accept throw, and interrupts the thread so the loop
 * ends.
 */
package com.nokia.maps.nlp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class NlpTcpServer 
{
    final ChangeNotifier messageListeners = new ChangeNotifier();
    final ChangeNotifier startListeners = new ChangeNotifier();
    private ServerSocket serverSocket = null;
    private Thread serverThread = null;
    /**
     * Written by startServer before the accept thread starts and read by that thread under the
     * same lock.
     */
    private int port = 0;

    NlpTcpServer()
    {
        
    }
    
    public static synchronized String getWifiIpAddress(Context context) 
    {
        String ipAddress; 
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // formatIpAddress turns the int address from the Wi-Fi connection info into dotted IPv4
        // text.
        ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()); 
        return ipAddress; 
    }    
    
    /**
     * Stop the TCP Server
     */
    protected synchronized void stopServer() 
    {
        Log2.debug("here_nlp", "Socket Server is stoping");
        try{
            if(serverSocket != null)
            {
                // The field is cleared before closing, so when accept throws, the loop sees null
                // and breaks.
                ServerSocket s = serverSocket;
                serverSocket = null;
                s.close();
            }
        }
        catch (IOException e) {}
        
        if(serverThread != null)
        {
            serverThread.interrupt();
            serverThread = null;
        }
        Log2.debug("here_nlp", "Socket Server stopped");
    }

    /**
     * Start the server in a new thread
     * 
     */
    public synchronized void startServer(int port) 
    {
        // A call while a server thread exists is ignored, even with a different port.
        if(serverThread != null)
            return;

        this.port = port;
        serverThread = ThreadUtils.startThread(new AcceptRunnable());
        serverThread.setName("nlp_tcp_server");
        Log2.debug("here_nlp", "Server is starting");
    }

    /**
     * Runnable object for server socket
     * 
     */
    class AcceptRunnable implements Runnable {

        @Override
        public void run() {
            int port = 0;
            // Copied under the lock because startServer writes it from another thread.
            synchronized (NlpTcpServer.this) {
                port = NlpTcpServer.this.port;
            }

            try {
                synchronized (NlpTcpServer.this) {
                    serverSocket = new ServerSocket(port);
                }
            } catch (IOException e) {
                Log2.error("here_nlp", "Socket server FAILED to start");
                synchronized (NlpTcpServer.this) {
                    // The field is cleared only if it still refers to this thread, so a server
                    // started after stopServer is not lost.
                    if(serverThread == Thread.currentThread())
                        serverThread = null;
                }
                return;
            }
            
            // Fired only after the bind succeeds, with the server as source and null data.
            startListeners.notifyListeners(NlpTcpServer.this, null);

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    ServerSocket socket = null;
                    synchronized (NlpTcpServer.this) {
                        // The socket is read under the lock but accept runs outside it, so
                        // stopServer can take the lock and close the socket while accept blocks.
                        socket = serverSocket;
                        if(serverSocket == null)
                            break;
                    }

                    // Any exception here, including the one raised by closing the socket, is
                    // swallowed and the loop re-checks the interrupt flag and the field.
                    Socket clientSocket = socket.accept();
                    // Start a new thread for a connection
                    Thread client = new Thread(new ClientHandler(clientSocket));
                    client.setName("nlp_tcp_client");
                    client.start();

                } catch (Exception e) {
                }
            }
            Log2.debug("here_nlp", "Socket server thread is finished");
        }
    }

    /**
     * Client side thread handler
     * 
     */
    class ClientHandler implements Runnable 
    {
        private Socket          socket  = null;
        private Handler         handler = null;
        private BufferedReader  reader = null;
        
        /**
         * Reads one line per run on the looper thread; after a non-empty line is delivered the
         * task is not reposted, so no further lines are read unless readTask is posted again.
         */
        private Runnable readTask = new Runnable() {
            
            @Override
            public void run()
            {
                if(socket == null || !socket.isConnected())
                    return;
                
                try
                {
                    // readLine blocks this looper thread until a line, end of stream or an I/O
                    // error.
                    String message = reader.readLine();
                    if(message != null && message.length() > 0)
                    {
                        Log2.debug("here_nlp", "Client: got the message:" + message);

                        List<Object> data = new ArrayList<Object>();
                        data.add(message);
                        
                        messageListeners.notifyListeners(ClientHandler.this, data);
                        return;
                    }
                    
                    // A null line means the peer closed its side; resources are closed and the
                    // looper quit so run returns and the thread ends.
                    if(message == null)
                    {
                        closeResources();
                        Looper.myLooper().quit();
                        return;
                    }
                    // An empty line is skipped and the read retried 100 ms later.
                    handler.postDelayed(readTask, 100);
                }
                catch(IOException e)
                {
                    Log2.error("here_nlp", "Client: read failed");
                    closeResources();
                    Looper.myLooper().quit();
                    
                }
            }
        };

        public ClientHandler(Socket clientSocket) 
        {
            this.socket = clientSocket;
            try 
            {
                // Disabling Nagle sends short replies at once; failure to set it is ignored.
                socket.setTcpNoDelay(true);
            } 
            catch(SocketException e) {}
            
            try 
            {
                reader  = new BufferedReader(new InputStreamReader(socket.getInputStream(),"utf-8"));
                Log2.debug("here_nlp", "Client: opened input stream");
            } 
            catch(IOException e) 
            {
                Log2.error("here_nlp", "Client: opened input stream - FAILED");
            }            
        }

        /**
         * Fields are nulled after closing, so repeated calls do nothing and sendMessage then
         * returns false.
         */
        private void closeResources()
        {
            try
            {
                if(reader != null)
                {
                    reader.close();
                    reader = null;
                }
                
                if(socket != null)
                {
                    socket.close();
                    socket = null;
                }
            }
            catch(IOException e){}
        }
        
        /**
         * The 3000 ms delay lets writes already queued on the same handler, such as those from
         * sendMessage, run before the socket closes.
         */
        public void scheduleStop()
        {
            try
            {
                // Schedule the thread to stop in few seconds (to make sure all data is transferred)
                handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        closeResources();
                        Log2.debug("here_nlp", "Client: connection stopped");
                        Looper.myLooper().quit();
                    }
                }, 3000);
                
            }
            catch(IllegalStateException e)
            {
                // In case there is no looper, thread will take care of closing
                closeResources();
            }
        }
        
        /**
         * Returns true once the write is queued on the client's looper, not when the bytes are
         * sent; false for a closed socket or null message.
         */
        public boolean sendMessage(final String message)
        {
            if(socket == null)
                return false;

            if(!socket.isConnected())
                return false;

            if(message == null)
                return false;

            handler.post(new Runnable() {
                
                @Override
                public void run()
                {
                    try 
                    {
                        // Closing this stream also closes the socket's output stream and thus the
                        // socket, so each connection carries one reply after which the socket is
                        // closed.
                        DataOutputStream os = new DataOutputStream(socket.getOutputStream());
                        os.write((message + "\n").getBytes("UTF-8"));
                        os.flush();
                        os.close();
                    } 
                    catch(IOException e) 
                    {
                        Log2.error("here_nlp", "Client:cannot send JSON intent back: " + message);
                    }
                }
            });
            return true;
        }

        @Override
        public void run() 
        {
            Log2.debug("here_nlp", "Client: socket thread has started");
            // prepare must precede new Handler() so the handler binds to this thread's queue; loop
            // blocks until a quit call.
            Looper.prepare();

            // For timed operations use Handler
            handler = new Handler();
            handler.post(readTask);
            Looper.loop();
        }
    }
}
