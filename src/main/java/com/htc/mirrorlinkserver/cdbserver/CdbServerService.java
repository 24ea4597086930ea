/*
 * Runs a single CDB server session over TCP as a bound Android service. A binder caller gets a CDB
 * URI from launch or getUris, which binds a server socket in the CDB port range; launch also
 * starts a worker thread. The worker accepts one client, sends a service request and reads typed
 * messages in a loop, routing back-channel ids to a CdbMessageHandler and data-channel ids to a
 * CdbServiceManager, while the binder methods forward application calls to that same manager.
 * Sockets, launchId, the pending timeout task, timedOut and byeSent are shared between binder
 * threads, the worker and the timer thread under the lock object. cleanUp resets them so a later
 * launch can start a new session.
 */
package com.htc.mirrorlinkserver.cdbserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.htc.mirrorlinkserver.MirrorLinkServer2;
import com.htc.mirrorlinkserver.model.AppEventListener;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ProtocolInfo;
import com.htc.mirrorlinkserver.model.TimestampedStatus;
import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.net.MlsSocket;
import com.htc.mirrorlinkserver.net.PortRange;
import com.htc.mirrorlinkserver.net.TcpServerSocket;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class CdbServerService extends Service
{
    private static final String TAG = "[MirrorLinkServer]" + CdbServerService.class.getSimpleName();

    /**
     * Worker started by launch for the current session; shutDown joins it and then clears it.
     */
    private Thread              cdbThread        = null;
    /**
     * Application context set in onCreate and later handed to each new CdbServiceManager.
     */
    private Context             context;
    /**
     * Set by launch. Asked for request ids in getSupportedServices and told the launch id through
     * onServiceStatus when the worker exits.
     */
    private ServiceCallback     listener         = null;

    /** MirrorLink Socket server for CDB Server */
    private TcpServerSocket     serverSocket     = null;
    /** MirrorLink socket for CDB communication */
    private MlsSocket           clientSocket     = null;
    /**
     * Created by the worker once a client connects and cleared by cleanUp, so it is null before a
     * client arrives and after a session ends; every binder method checks it under the lock.
     */
    private CdbServiceManager   dataService      = null;
    /**
     * Same lifetime as dataService: created after accept and dropped by cleanUp.
     */
    private CdbMessageHandler   messageHandler   = null;
    private CdbBinder           binder           = new CdbBinder();
    /**
     * One timer shared by the initial 5 s wait, the bye timeout and the ping timeout.
     */
    private Timer               timer            = new Timer();
    /**
     * At most one timeout is meant to be pending; each place that schedules one first cancels the
     * previous task.
     */
    private TimeoutTask         timeoutTask      = null;
    /** Indicates time out occurred or not */
    private boolean             timedOut         = false;
    /** Indicates CDB Bye Bye message is sent from the server or not */
    private boolean             byeSent          = false;

    /**
     * -1 means no launch is active. launch sets it, and cleanUp puts it back to -1.
     */
    private int launchId      = -1;
    /**
     * URI of the currently bound server socket, cached so launch and getUris hand out the same
     * socket instead of binding another.
     */
    private URI serverUri     = null;
    /**
     * Guards the session state shared by binder callers, the worker thread, the timer thread and
     * the shutdown helper thread.
     */
    private Object lock = new Object();
    /**
     * Launch argument passed to the CdbServiceManager built for the connected client.
     */
    private AppEventListener serviceInfo = null;

    public CdbServerService()
    {
    }

     /**
      * Every client gets the same binder instance, so all callers share one session.
      */
     @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onbind()");
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.context = this.getApplicationContext();
    }

    /**
     * -1 asks shutDown for a full teardown whatever session is active.
     */
    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        shutDown(-1);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

    /**
     * The platform calls this once all clients have unbound, and it tears the session down like
     * onDestroy.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "onUnbind()");
        shutDown(-1);
        return super.onUnbind(intent);
    }

    /**
     * In-process binder whose methods run on the caller's thread; each method that touches session
     * state synchronizes on the outer lock.
     */
    public class CdbBinder extends Binder
    {
        /**
         * True while shutDown is tearing down, so the worker's exit path skips
         * listener.onServiceStatus; shutDown resets it after the join.
         */
        private boolean terminating = false;

        /**
         * Returns the URI string, or null when either listener is null, the bind fails or throws,
         * or another launch id is already active. With no active launch it reuses a socket bound
         * by getUris or binds a new one, records the session, then starts the worker. Calling
         * again with the active id returns the same URI and starts no second thread.
         */
        public String launch(int launchId, ServiceCallback listener, AppEventListener appEventListener)
        {
            Log.d(TAG, "Launch called " + CdbServerService.this.launchId + " socket is " + CdbServerService.this.serverSocket);
            if((listener == null) || (appEventListener == null)) return null;
            URI localUri = null;
            synchronized (CdbServerService.this.lock) {
                if(CdbServerService.this.launchId == -1)
                {
                    try
                    {
                        Log.d(TAG, "before calling create socket");
                        if(CdbServerService.this.serverUri != null)
                        {
                            // A socket bound earlier by getUris is reused so the URI already given
                            // out stays valid.
                            localUri  = CdbServerService.this.serverUri;
                        }
                        else {
                            localUri = createServerSocket();
                            if(localUri == null) {
                                return null;
                            }
                        }
                        // The session fields are set only after a socket exists, so a failed bind
                        // leaves launchId at -1 and a retry can go through.
                        CdbServerService.this.launchId = launchId;
                        CdbServerService.this.listener = listener;
                        CdbServerService.this.serviceInfo = appEventListener;
                        // The worker copies launchId when it starts, so the field has to be set
                        // before this call.
                        startCdbThread();
                    }
                    catch (SocketException e)
                    {
                        Log.d(TAG, "SocketException while Creating Socket in LaunchCdbServer");
                        e.printStackTrace();
                    }
                    catch (MlsException e)
                    {
                        Log.d(TAG, "MirrorLinkServerException while Creating Socket in LaunchCdbServer");
                        e.printStackTrace();
                    }
                }
                else
                {
                    if(launchId == CdbServerService.this.launchId && CdbServerService.this.serverUri != null) {
                        localUri = CdbServerService.this.serverUri;
                    }
                    else {
                        return null;
                    }
                }
            }
            if(localUri != null) {
                Log.d(TAG, "Launch Success URI is  " + localUri);
                return localUri.toString();
            }
            else return null;
        }

        /**
         * Builds one fixed Application entry for this server with the package name as key and its
         * hash as reserved value. It touches no session state, so it takes no lock.
         */
        public List<Application> getServiceInfos()
        {
            String packageName = CdbServerService.class.getPackage().getName();
            List<Application> retList = new ArrayList<Application>();
            Application appInfo =  new Application();
            appInfo.setEnabled(true);
            appInfo.setKey(packageName);
            appInfo.setReserved(packageName.hashCode());
            appInfo.setPackageName("CDBServer");
            TimestampedStatus status = new TimestampedStatus();
            status.setTimestamp(Application.combine(61440, 0));
            appInfo.setConfig(status);
            ProtocolInfo pi = new ProtocolInfo();
            pi.setProtocolId("CDB");
            appInfo.setSettings(pi);
            retList.add(appInfo);
            return retList;
        }

        /**
         * Binds the server socket without starting a worker, so a URI can be published before
         * launch. Returns a one-element list, or null when binding fails.
         */
        public List<String> getUris(int launchId)
        {
            URI localUri = null;
            synchronized (CdbServerService.this.lock)
            {
                if(CdbServerService.this.serverUri == null)
                {
                    try
                    {
                        localUri = createServerSocket();
                    }
                    catch (SocketException e)
                    {
                        e.printStackTrace();
                    }
                    catch (MlsException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    localUri = CdbServerService.this.serverUri;
                }
            }
            if(localUri  != null)
            {
                List<String> retList = new ArrayList<>();
                retList.add(localUri.toString());
                return retList;
            }
            else return null;
        }

        /**
         * Gets a request id from the listener for the active launch, or 0 without a listener, then
         * returns the manager's bundles for that id. Returns null until a client has connected.
         */
        public List<Bundle> getSupportedServices(String applicationKey)
        {
            Log.d(TAG, "getSupportedServices");
            int requestId = 0;
            synchronized (CdbServerService.this.lock)
            {
                if(CdbServerService.this.listener != null)
                {
                    requestId = CdbServerService.this.listener.handleServiceRequest(applicationKey, CdbServerService.this.launchId);
                }
                if(CdbServerService.this.dataService != null)
                {
                    return CdbServerService.this.dataService.getBundles(requestId);
                }
                return null;
            }
        }

        /**
         * Like the forwarding methods below, this is a no-op until a client connects and after
         * cleanUp. Here the call becomes a service event on the manager.
         */
        public void unregisterDataService(String applicationKey, int launchId)
        {
            Log.d(TAG, "unregisterDataService");
            synchronized (CdbServerService.this.lock)
            {
                if(dataService != null)
                {
                    CdbServerService.this.dataService.sendServiceEvent(applicationKey, launchId);
                }
            }
        }

        /**
         * Subscribing maps to sendServiceStatus on the manager.
         */
        public void subscribeDataServiceObject(String applicationKey, int launchId, int serviceId)
        {
            Log.d(TAG, "subscribeDataServiceObject");
            synchronized (CdbServerService.this.lock)
            {
                if(dataService != null)
                {
                    CdbServerService.this.dataService.sendServiceStatus(applicationKey, launchId, serviceId);
                }
            }
        }

        public void registerDataService(String applicationKey, int launchId, int serviceId, int version)
        {
            Log.d(TAG, "registerDataService, " + applicationKey+", "+launchId+", "+serviceId+", "+version);
            synchronized (CdbServerService.this.lock)
            {
                if(dataService != null)
                {
                    CdbServerService.this.dataService.registerService(applicationKey, launchId, serviceId, version);
                }
            }
        }

        /**
         * The bundle is handed to the manager to be sent as service data for that id.
         */
        public void setDataServiceObject(String applicationKey, int launchId, int serviceId, Bundle serviceData)
        {
            Log.d(TAG, "setDataServiceObject");
            synchronized (CdbServerService.this.lock)
            {
                if(dataService != null)
                {
                    CdbServerService.this.dataService.sendServiceData(applicationKey, launchId, serviceId, serviceData);
                }
            }
        }

        public void removeDataService(String applicationKey)
        {
            synchronized (CdbServerService.this.lock)
            {
                if(dataService != null)
                {
                    CdbServerService.this.dataService.removeServiceByName(applicationKey);
                }
            }
        }

        public void unsubscribeDataServiceObject(String applicationKey, int launchId, int serviceId)
        {
            Log.d(TAG, "unsubscribeDataServiceObject");
            synchronized (CdbServerService.this.lock)
            {
                if(dataService != null)
                {
                    CdbServerService.this.dataService.unregisterService(applicationKey, launchId, serviceId);
                }
            }
        }

        /**
         * A -1 id is ignored, so this path can never start a full teardown. The result is false
         * whether or not a shutdown ran.
         */
        public boolean terminateApp(int launchId)
        {
            Log.d(TAG, "Terminate APP from ML Server");
            if(launchId != -1)
            {
                shutDown(launchId);
            }
            return false;
        }

        /**
         * Getting an object maps to notifyServiceUpdate, so the manager pushes the current value
         * rather than returning it here.
         */
        public void getDataServiceObject(String applicationKey, int launchId, int serviceId)
        {
            Log.d(TAG, "getDataServiceObject");
            synchronized (CdbServerService.this.lock)
            {
                if(dataService != null)
                {
                    CdbServerService.this.dataService.notifyServiceUpdate(applicationKey, launchId, serviceId);
                }
            }
        }
    }

    /**
     * With -1 it tears down whatever is running; with a real id it stops only the matching session
     * and returns false otherwise. While a worker is alive it marks the binder terminating, then
     * either sends bye from a helper thread or, with no client yet, closes the server socket. It
     * then joins the worker. Being synchronized on the service keeps two shutdowns from joining
     * the same worker.
     */
    private synchronized boolean shutDown(final int launchId)
    {
        Log.d(TAG, "shutDown called ");
        if(cdbThread != null && cdbThread.isAlive())
        {
            synchronized (lock)
            {
                if((launchId != -1) && (launchId != CdbServerService.this.launchId))
                    return false;
                binder.terminating = true;
                if(clientSocket != null)
                {
                    final Object shutDownLock = lock;
                    // The helper needs the lock, which this method still holds, so it runs only
                    // after the synchronized block exits. The join below happens outside the lock
                    // so both the helper and the worker's exit path can take it.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run() {
                            synchronized (shutDownLock)
                            {
                                try
                                {
                                    // Checked again because the worker or a timeout may have
                                    // cleaned up before this thread got the lock.
                                    if(clientSocket != null)
                                    {
                                        sendCdbByeBye();
                                        if(dataService != null) dataService.setSuspended(true);
                                    }
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                catch (MlsException e)
                                {
                                    e.printStackTrace();
                                }
                                finally
                                {
                                    // Runs even when sending bye fails; it closes the client
                                    // socket the worker reads from.
                                    cleanUp();
                                }
                            }
                        }
                    }).start();
                }
                else {
                    Log.e(TAG, "shutDown----mClientSocket is null");
                    // No client yet: closing the server socket ends the CdbThread's accept, so the
                    // join below can return.
                    if(serverSocket != null) serverSocket.close();
                }
            }
            try
            {
                cdbThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // Clearing the thread and the terminating flag lets a later launch start a fresh
            // worker that reports its status again.
            cdbThread = null;
            binder.terminating = false;
            // Only a full teardown drops these references.
            if(launchId == -1) {
                timer =  null;
                lock = null;
                binder = null;
            }
            Log.d(TAG, "Terminated");
        }
        else if(launchId == -1 && serverSocket != null)
        {
            // A socket made by getUris without a launch is closed here.
            synchronized (lock)
            {
                cleanUp();
            }
        }
        Log.d(TAG, "TerminateCdbServer  Ends ");
        // True also when nothing was running and there was nothing to stop.
        return true;
    }

    /**
     * Called from launch with the lock held, after launchId and the listeners are set.
     */
    private void startCdbThread()
    {
        cdbThread =  new CdbThread();
        cdbThread.start();
        Log.d(TAG, "Cdb Server Thread Started");
    }

    /**
     * Blocks in accept until one client connects; each worker serves exactly one client. Returns
     * false when no server socket is bound.
     */
    private boolean waitForClient() throws MlsException, IOException {
        Log.d(TAG, "waitForCdbConnection");
        if(serverSocket == null) {
            return false;
        }
        clientSocket = serverSocket.accept();
        Log.d(TAG, "After Accept - client connected");
        return true;
    }

    /**
     * Runs on the timer thread. Setting timedOut both tells the message loop to stop at its next
     * timer-cancel message and keeps cleanUp from cancelling this very task.
     */
    class TimeoutTask extends TimerTask
    {
        @Override
        public void run() {
            Log.d(TAG, "Timout Expired calling Terminate cdbServer");
            synchronized (lock)
            {
                timedOut = true;
                cleanUp();
            }
        }
    }
    /**
     * Called only with the lock held and only when serverUri is null. A failed bind or URI error
     * leaves serverSocket null and returns null. On success serverUri is cached.
     */
    private URI createServerSocket() throws MlsException, SocketException {
        URI createdUri = null;
        Log.d(TAG, "createServerSocket called");
        serverSocket =  new TcpServerSocket(PortRange.CDB, MirrorLinkServer2.getNetworkInterface());
        if(serverSocket.bind()) {
            Log.d(TAG, "Server socket Bind Success");
            String ip = serverSocket.getHostAddress();
            int port = serverSocket.getLocalPort();
            try {
                createdUri =  new URI("CDB", null, ip, port, null, null, null);
                serverUri = createdUri;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                Log.d(TAG, "Exception while creating URI");
                serverSocket.close();
                serverSocket = null;
            }
        } else {
            serverSocket = null;
        }
        return serverUri;
    }

    /**
     * Each pass reads a 2-byte unsigned type and the case reads the rest of that message. Unknown
     * types read nothing more. The loop ends when the 45314 case clears shouldContinue, or when a
     * read or write throws.
     */
    private void handleCdbMessage() throws MlsException, IOException {
        boolean shouldContinue = true;
        while(shouldContinue) {
            int msgType = clientSocket.readUnsignedShort();
            // If Bye Bye message has been sent from ML Server then we should
            // skip all other messages from client until we timeout and disconnect
            if(byeSent) {
                // After bye every incoming message is taken to carry 18 more bytes, which are read
                // and dropped.
                byte[] extraData = new byte[18];
                clientSocket.readFully(extraData);
            } else {
                switch(msgType) {
                    case 45313: {
                        // Service request from the client
                        if(messageHandler != null) {
                            messageHandler.sendServicesSupported();
                        }
                        break;
                    }
                    case 45317: {
                        handleServiceMessage();
                        break;
                    }
                    // Cancels the pending timeout, unless it has already fired, in which case the
                    // loop stops. A failure in the manager's processing answers with bye.
                    case 45314: {
                        synchronized(lock) {
                            // After timed out has expired we dont care about this message.
                            // We should simply disconnect here
                            if(timedOut) {
                                shouldContinue = false;
                                // Leaves the switch; the cleared flag then ends the while loop.
                                break;
                            } else {
                                if(timeoutTask != null) {
                                    timeoutTask.cancel();
                                    timeoutTask = null;
                                    Log.d(TAG, "Timer cancelled success");
                                }
                                timedOut = false;
                            }
                        }
                        // Without a data service the message loop ends
                        if(dataService == null) {
                            shouldContinue = false;
                            break;
                        }
                        if(!dataService.processServicesSupported()) {
                            sendCdbByeBye();
                        }
                        break;
                    }
                    case 45315: {
                        if(messageHandler != null) {
                            messageHandler.rejectService();
                        }
                        break;
                    }
                    case 45316: {
                        if(messageHandler != null) {
                            messageHandler.rejectServiceRequest();
                        }
                        break;
                    }
                    case 45320: {
                        // Payload length
                        clientSocket.readShort();
                        // First two bytes represent ping cookie
                        short cookie = clientSocket.readShort();
                        // The cookie is echoed back as type 45318, which schedules no timeout.
                        sendPing(45318, cookie);
                        break;
                    }
                    case 45318: {
                        // Payload length
                        clientSocket.readShort();
                        // Any value other than 1000 gets an 8-byte reply of four big-endian
                        // shorts, ByteBuffer's default order.
                        if(clientSocket.readShort() != 1000) {
                            // Reply with the supported protocol version
                            ByteBuffer buf = ByteBuffer.allocate(8);
                            buf.putShort((short) -20217);
                            buf.putShort((short) 4);
                            buf.putShort((short) 0);
                            buf.putShort((short) 520);
                            clientSocket.write(buf.array(), 0, 8);
                        }
                        break;
                    }
                    case 45319: {
                        handleDataMessage();
                        break;
                    }
                    case 45321: {
                        // The client's message is answered with our own bye, which also starts the
                        // 5 s timeout.
                        sendCdbByeBye();
                        break;
                    }
                }
            }
        }
    }

    /**
     * A length field other than 4 ends the exchange with bye and suspends the manager. Otherwise
     * the service id and status are read and routed by channel type, so id 20000 goes to the
     * message handler and id 5 to the manager.
     */
    private void handleDataMessage() throws MlsException, IOException {
        if(clientSocket.readShort() != 4) {
            sendCdbByeBye();
            dataService.setSuspended(true);
        } else {
            short serviceId 		= clientSocket.readShort();
            short dataServiceStatus = clientSocket.readShort();
            int type = getChannelType(serviceId);
            if (type == 2 && dataService != null) {
                if(!dataService.processServiceResponse2(serviceId, dataServiceStatus)) {
                    sendCdbByeBye();
                }
            } else if(type == 1 && messageHandler != null) {
                messageHandler.processServiceResponse(serviceId, dataServiceStatus);
            }
        }
    }

    /**
     * A zero length answers with bye and suspends the manager. Otherwise the service id is read
     * and msgLen minus 3 is passed on as the payload count, so a length of 10 gives 7. An id
     * outside both ranges is ignored and none of its payload is read.
     */
    private void handleServiceMessage() throws MlsException, IOException {
        int msgLen = clientSocket.readShort();
        if(msgLen == 0) {
            sendCdbByeBye();
            if(dataService != null) {
                dataService.setSuspended(true);
            }
        } else {
            short serviceId			= clientSocket.readShort();
            int type = getChannelType(serviceId);
            if(type != -1) {
                if(type == 1 && messageHandler != null) {
                    messageHandler.discardServicePayload(serviceId, msgLen-3);
                } else if(type == 2 && dataService != null) {
                    dataService.processServicePayload(serviceId, msgLen-3);
                }
            }
        }
    }

    /**
     * Writes a 4-byte message of a type and a zero length, sets byeSent so later input is
     * discarded, and arms a 5000 ms timeout whose task cleans up the session.
     */
    private void sendCdbByeBye() throws MlsException, IOException {
        Log.d(TAG, "sendCdbByeBye");
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.putShort((short) -20215);
        buf.putShort((short) 0);
        clientSocket.write(buf.array(), 0, 4);
        // Set the flag that we have sent CDB Bye Bye message
        byeSent = true;
        if(timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        synchronized(lock) {
            timedOut = false;
        }
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, 5000);
    }

    /**
     * Six bytes: the type, a length of 2 and two payload bytes of 1.
     */
    private void sendServiceRequest() throws MlsException, IOException {
        ByteBuffer buf = ByteBuffer.allocate(6);
        buf.putShort((short) -20223);
        buf.putShort((short) 2);
        buf.put((byte) 1);
        buf.put((byte) 1);
        clientSocket.write(buf.array(), 0, 6);
        Log.d(TAG, "SendServiceResuest successfully sent");
    }

    /**
     * Writes the type, a length of 2 and the cookie. Only type 45320 arms the 10 s timeout, so the
     * 45318 echo sent from the message loop does not.
     */
    private void sendPing(int message, short cookie) throws MlsException, IOException
    {
        ByteBuffer buf = ByteBuffer.allocate(6);
        buf.putShort((short)message);
        buf.putShort((short) 2);
        buf.putShort(cookie);
        clientSocket.write(buf.array(), 0, 6);
        if(message == 45320) {
            if(timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            timeoutTask = new TimeoutTask();
            timer.schedule(timeoutTask, 1000 * 10);
        }
        Log.d(TAG, "PING successfully sent");
    }

    /** Returns 1 for a back channel id, 2 for a data channel id, -1 otherwise. */
    private int getChannelType(short channelId) {
        // Ids 1 to 16384 fall into the first branch and give 2, for example 5 gives 2. Ids 16385
        // to 32767 give 1, for example 20000 gives 1. Zero and negatives give -1.
        if (channelId < 16385 || channelId > 32767) {
            if(channelId < 1 || channelId > 32767) {
                return -1;
            }
            return 2;
        } else {
            return 1;
        }
    }
    /**
     * Every caller holds the lock. Resets the session so launch can start again, but leaves
     * listener, serviceInfo, timedOut and cdbThread as they are.
     */
    private void cleanUp()
    {
        Log.d(TAG, "CdbServerService :: CleanUp called");
        // If CDB does not timed out we must cancel timer task
        if(!timedOut && timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if(serverSocket != null) {
            serverSocket.close();
        }

        if(clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(dataService != null) {
            dataService.cleanUp();
            dataService = null;
        }

        serverSocket		 = null;
        clientSocket		 = null;
        messageHandler		 = null;
        launchId             = -1;
        byeSent              = false;
        timeoutTask          = null;
        serverUri            = null;
    }

    /**
     * One per launch. It accepts the client, builds the handler and manager, sends the service
     * request, arms a 5 s timeout and runs the message loop. Any exception falls through to the
     * shared exit, which reports status and cleans up.
     */
    private class CdbThread extends Thread
    {
        @Override
        public void run()
        {
            final int runLaunchId = launchId;
            try
            {
                if(!waitForClient())
                {
                    Log.d(TAG, "************* Cdb Server Thread Terminated *******");
                    return;
                }
                Log.d(TAG, "Client Connected");
                Log.d(TAG, "Timer is " + timer);
                messageHandler = new CdbMessageHandler(clientSocket);
                dataService = new CdbServiceManager(clientSocket, serviceInfo, context, listener);
                sendServiceRequest();
                // Unless a 45314 message or a later timer change cancels this task first, it
                // cleans up the session after 5 s.
                timeoutTask = new TimeoutTask();
                synchronized (lock)
                {
                    timedOut = false;
                }
                timer.schedule(timeoutTask, 1000 * 5);
                handleCdbMessage();
                Log.d(TAG, "handleCdbMessage returned");
            }
            catch (MlsException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            synchronized (lock)
            {
                // The listener is told the launchId this thread was started for, even if a
                // timeout has already reset the field. It is skipped while shutDown is terminating.
                if(!binder.terminating) listener.onServiceStatus(runLaunchId);
                // Runs after the listener call, so the listener still sees the session before its
                // sockets and manager are dropped.
                cleanUp();
            }
            Log.d(TAG, "************* Cdb Server Thread Terminated *******");
        }
    }
}
