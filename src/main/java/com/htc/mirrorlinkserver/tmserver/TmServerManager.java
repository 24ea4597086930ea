/*
 * Runs the UPnP side of a phone-hosted server on jUPnP: startServer builds and starts the UPnP
 * service, registers a local device carrying three annotation-bound services, loads client
 * profiles, publishes icon and certificate resources, and forces advertisements, while stopServer
 * tears all of it down again. The class registers itself with the ServerCallbackHub singleton, and
 * its overridden read, resolve and lookup methods answer requests by querying the ServerSession
 * and the ProfileManager and rendering the results as XML or plain strings. Most public methods
 * serialize on the one ReentrantLock returned by ServerSession.getLock(), record any
 * ActionException while holding it, and throw only after unlocking. State is created in
 * startServer and cleared in stopServer, so outside that window most methods just log and return a
 * default value.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.htc.mirrorlinkserver.MirrorLinkServer2;
import com.htc.mirrorlinkserver.CommonApiServer;
import com.htc.mirrorlinkserver.descriptor.JettyServletContainer;
import com.htc.mirrorlinkserver.descriptor.MirrorLinkUpnpConfiguration;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ApplicationRegistry;
import com.htc.mirrorlinkserver.model.BundleCallback;
import com.htc.mirrorlinkserver.model.ContentGroup;
import com.htc.mirrorlinkserver.model.IconInfo;
import com.htc.mirrorlinkserver.model.ProtocolInfo;
import com.htc.mirrorlinkserver.model.StateListener;
import com.htc.mirrorlinkserver.model.TimestampedStatus;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.LocalServiceBinder;
import org.jupnp.binding.LocalServiceBindingException;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.resource.IconResource;
import org.jupnp.model.resource.Resource;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.RegistrationException;
import org.jupnp.registry.Registry;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.spi.InitializationException;

public class TmServerManager implements DataReader, ActionCallback, StringResolver
{
    /**
     * Prefix used by every Log call in the class, so all of its output can be filtered on one tag.
     */
    private final static String		   logTag							                = "[MirrorLinkServer]" + TmServerManager.class.getSimpleName();

    /**
     * Set only by the constructor. It supplies the shared lock, the application lists and the
     * per-application checks, and createUpnpService refuses to run while it is null.
     */
    private ServerSession                serverCallback				                    = null;
    /**
     * These device-description parts are built by createLocalDevice on each start and nulled by
     * stopServer; they are fields only so that stopServer can drop them.
     */
    private DeviceIdentity				    deviceIdentity				                = null;
    private DeviceType					    deviceType					                = null;
    private DeviceDetails				    deviceDetails				                = null;
    private ModelDetails				    modelDetails				                = null;
    private ManufacturerDetails			    manufacturerDetails			                = null;
    private Icon						    icon						                = null;
    /**
     * Built by createUpnpService and registered with the registry in startServer;
     * updateDescriptorAddress also uses it to look up the descriptor path.
     */
    private LocalDevice				   	    localDevice					                = null;
    /**
     * A non-null value marks the server as started: createUpnpService only runs while it is null,
     * most request methods check it before doing any work, and stopServer nulls it once shutdown
     * has finished.
     */
    private UpnpService					    upnpService					                = null;
    /**
     * Stored by createUpnpService; run2 uses it to reach the keyguard service and BluetoothInfo
     * receives it. It is null before a start and after a stop.
     */
    private Context						    context						                = null;
    /**
     * Results of annotation binding in createLocalDevice. Each is given a LockedServiceManager,
     * and startServer calls getManager().getImplementation() on all three.
     */
    private LocalService<TmApplicationUpnpServerService>	applicationService			= null;
    private LocalService<TmClientProfileUpnpSerivce> clientProfileService		        = null;
    private LocalService<TmNotificationUpnpServerService> notificationService           = null;
    /**
     * Created with profileNotifier each time device creation succeeds. stopServer clears its
     * contents but keeps the reference, so getStatusManager can still return it after a stop.
     */
    private NotiManager	                mirrorStatusManager                             = null;
    /**
     * The hub singleton taken by createUpnpService; stopServer unregisters this object from it,
     * releases it and nulls this field.
     */
    private ServerCallbackHub		        callbackRegistry			                    = null;
    /**
     * Recreated on every createUpnpService call and filled by loadProfiles in startServer. Profile
     * index 0 is the one read by the version, client-info and notification getters.
     */
    private ProfileManager	        clientProfileDirectory			                = null;
    /**
     * Set by updateDescriptorAddress to the first IPv4 descriptor URL; stays null when no IPv4
     * stream server exists.
     */
    private String					        deviceDescriptorUrl			                = null;

    /**
     * notifier and profileNotifier both hold the same CommonApiServer passed to the constructor,
     * seen through two callback interfaces; sendClientInfo reports to both.
     */
    private BundleCallback notifier                                                     = null;
    private StateListener profileNotifier                                               = null;

    /**
     * Only stores references; no UPnP or network work happens until startServer is called.
     */
    public TmServerManager(ServerSession serverCallback, CommonApiServer serverApi)
    {
        this.serverCallback = serverCallback;
        this.notifier = serverApi;
        this.profileNotifier = serverApi;
    }

    /**
     * Validates a profile ID and converts it to an int
     * @param id The profile ID
     * @return The profile ID as an int
     * @throws ActionException If the ID is out of range
     */
    public static int toProfileId(long id) throws ActionException
    {
        // Only 0 passes this range check: 0 returns 0, while -5 or 1 throw INVALID_PROFILE_ID.
        // Since only 0 gets through, the int cast below never truncates.
        if ((id < 0) || (id >= 1))
        {
            throw new ActionException(ServiceError.INVALID_PROFILE_ID.getCode(), ServiceError.INVALID_PROFILE_ID.getMessage());
        }

        return (int) id;
    }

    /**
     * Called from resolveName after a profile has been stored, with the lock still held. It
     * reports the client's details and version to the listeners and, for 1.2 clients, raises the
     * version on matching applications in that profile's frame.
     */
    private void sendClientInfo(int profileId, ApplicationInfo2 info)
    {
        // When notifier is null the whole step is skipped, including the version adjustment and
        // the ServerSession reset.
        if (this.notifier != null)
        {
            Bundle bundle = new Bundle();
            // A profile without an application certificate is treated as version 1.1.
            int major     = 1;
            int minor     = 1;

            if (info.getAppCertificate() != null) {
                major = info.getAppCertificate().getMajor();
                minor = info.getAppCertificate().getMinor();
            }

            // The five CLIENT_* keys match those built by getClientInfoBundle, which reads the
            // same profile getters from profile 0.
            bundle.putInt("VERSION_MAJOR", major);
            bundle.putInt("VERSION_MINOR", minor);
            bundle.putString("CLIENT_IDENTIFIER", info.getName());
            bundle.putString("CLIENT_FRIENDLY_NAME", info.getVariant());
            bundle.putString("CLIENT_MANUFACTURER", info.getProviderName());
            bundle.putString("CLIENT_MODEL_NAME", info.getProviderUrl());
            bundle.putString("CLIENT_MODEL_NUMBER", info.getDescription());

            // Only applications whose protocol id is "DAP" are touched. A 1.2 client sets their
            // version to "1.2", a 1.1 client leaves them unchanged, and any other version such as
            // 1.3 or 2.0 is only logged.
            ApplicationRegistry appList = this.serverCallback.getFrame(profileId);
            for (Application app : appList.getApplications())
            {
                if (app.getSettings().getProtocolId().equals("DAP"))
                {
                    if (major == 1)
                    {
                        switch (minor)
                        {
                            case 1:
                                break;

                            case 2:
                                app.getSettings().setVersion("1.2");
                                break;

                            default:
                                Log.e(logTag, "Unsupported MirrorLink version: " + major + "." + minor);
                                break;
                        }
                    }
                    else
                        Log.e(logTag, "Unsupported MirrorLink version: " + major + "." + minor);
                }
            }

            // reset runs after the version changes and before the listeners hear about the new
            // client. getNotificationConfiguration acquires the same ReentrantLock again; because
            // resolveName already holds it on this thread, the reentrant tryLock succeeds at once
            // and its unlock only lowers the hold count.
            this.serverCallback.reset();
            this.notifier.onBundleReceived(bundle);
            this.profileNotifier.onExtrasChanged(this.getNotificationConfiguration());
        }
    }

    /**
     * Used by startServer, with the lock held, to publish resources for the startup application
     * list. Only applications whose protocol id is "VNC", whose config is non-null and whose
     * config timestamp differs from Application.combine(0xF000, 1) get their icons and certificate
     * added. A null or empty list is only logged.
     */
    private void addLocalResources(ApplicationRegistry appList)
    {
        if (appList != null)
        {
            List<Application> listOfApplication = appList.getApplications();
            if (listOfApplication != null && listOfApplication.size() > 0)
            {
                for (Application app : listOfApplication)
                {
                    // Null entries are skipped so that one bad slot does not stop the others from
                    // being published.
                    if (app == null)
                    {
                        Log.i(logTag, "addLocalResources - Invalid application reference");
                        continue;
                    }

                    ProtocolInfo appSettings = app.getSettings();
                    if ((appSettings != null) && (appSettings.getProtocolId() != null) && "VNC".equals(appSettings.getProtocolId()))
                    {
                        TimestampedStatus appConfig = app.getConfig();
                        // The comparison value is recomputed on each pass, and an application
                        // whose config timestamp equals it exactly is left out.
                        long deletedAppConfig = Application.combine(0xF000, 1);
                        if ((appConfig != null) && (deletedAppConfig != appConfig.getTimestamp()))
                        {
                            this.addIconResources(app);
                            this.addCertResource(app);
                        }
                    }
                }
            }
            else
            {
                Log.e(logTag, "addLocalResource - Invalid application list");
            }
        }
        else
        {
            Log.e(logTag, "addLocalResource - Invalid application list");
        }
    }

    /**
     * Removes the registry resource stored under the certificate URL. A null URL, an unparsable
     * URL or a missing resource each end in a log line, so callers may pass applications that
     * never had a certificate.
     */
    private void removeCertResource(Registry registry, String uriString)
    {
        URI descriptorURI = null;

        if (uriString == null)
        {
            Log.e(logTag, "Invalid appCert URL");
            return;
        }

        try
        {
            // URI.create reports syntax errors as IllegalArgumentException, which is caught here
            // so that a bad URL only ends this removal.
            descriptorURI = URI.create(uriString);
        }
        catch (IllegalArgumentException e)
        {
            Log.i(logTag, "Ignoring invalid certificate.");
            e.printStackTrace();
            return;
        }

        // The lookup goes through the same URI string that addCertResource used as the key, which
        // is how the earlier resource is found.
        Resource appCertResource = registry.getResource(descriptorURI);
        if (appCertResource==null)
            Log.i(logTag, "Resource not found. Cannot be removed");
        else
            registry.removeResource(appCertResource);
    }

    /**
     * Each icon's URI is built from IconInfo.getDescription, the same field addIconResources uses
     * as its key, so every icon added earlier is found again here. Entries with null or unparsable
     * descriptions are skipped one by one, and a null or empty list is only logged.
     */
    private void removeIconResources(Registry registry, List<IconInfo> listOfIcons)
    {
        if (listOfIcons != null && listOfIcons.size() > 0)
        {
            // Remove the old icons
            for (IconInfo tmpIconInfo : listOfIcons)
            {
                URI descriptorURI = null;
                String uriString = tmpIconInfo.getDescription();

                if (uriString == null)
                {
                    Log.i(logTag, "Ignoring invalid icon.");
                    continue;
                }
                try
                {
                    descriptorURI = URI.create(uriString);
                }
                catch (IllegalArgumentException e)
                {
                    Log.i(logTag, "Ignoring invalid icon.");
                    e.printStackTrace();
                    continue;
                }

                Resource iconResource = registry.getResource(descriptorURI);
                if (iconResource==null)
                    Log.i(logTag, "Resource not found. Cannot be removed");
                else
                    registry.removeResource(iconResource);
            }
        }
        else
        {
            Log.e(logTag, "removeIconResources - Invalid icon list");
        }
    }

    /**
     * Creates and starts the UPnP service and then the local device, and returns true only when
     * both exist. On success it registers this object in three hub slots and creates the
     * NotiManager. The context, the hub instance and a new ProfileManager are stored before any
     * network work, so they stay set even when creation fails.
     */
    private boolean createUpnpService(Context appContext)
    {
        boolean createStatus = (false);

        // A second call while upnpService is set logs and returns false, which is what lets
        // startServer turn down a second start; a null serverCallback is refused the same way.
        if (((upnpService == null) && (this.serverCallback != null)))
        {
            context = appContext;
            callbackRegistry = ServerCallbackHub.getInstance();
            clientProfileDirectory = new ProfileManager();

            try
            {
                MirrorLinkUpnpConfiguration deviceCfg = null;
                String ifaceAddr = null;

                // The interface name is passed unchanged to MirrorLinkUpnpConfiguration.
                ifaceAddr = MirrorLinkServer2.getNetworkInterface();

                deviceCfg = createNetworkInterface(ifaceAddr);

                // An InitializationException is only logged; the null check that follows decides
                // whether creation continues.
                upnpService = new UpnpServiceImpl(deviceCfg);
                upnpService.startup();
            }
            catch (InitializationException e)
            {
                Log.e(logTag, (e).getMessage());
            }
            if (upnpService == (null))
            {
                Log.e(logTag, ("\nMirrorLink UPnP Service Creation Failed"));
            }
            else
            {
                Log.i(logTag, ("UPnP Service created."));

                try
                {
                    // A ValidationException from the device model or a
                    // LocalServiceBindingException from annotation binding is printed and leaves
                    // localDevice null, which the next check reports as a failure.
                    this.localDevice = createLocalDevice();

                }
                catch (ValidationException e)
                {
                    e.printStackTrace();
                }
                catch (LocalServiceBindingException e)
                {
                    e.printStackTrace();
                }

                if (this.localDevice == null)
                {
                    Log.e(logTag, ("\nMirrorLink Server Device Creation Failed"));
                }
                else
                {
                    // Hub registration happens only once a device exists; stopServer undoes these
                    // three registrations by passing null.
                    callbackRegistry.setAppServerCallback2(this);
                    callbackRegistry.setProfileDirectoryCallback2(this);
                    callbackRegistry.setDeviceLockCallback(this);
                    BluetoothInfo.setContext(context);
                    // A fresh NotiManager is made on every successful creation and replaces any
                    // earlier one.
                    this.mirrorStatusManager = new NotiManager(this.profileNotifier);
                    createStatus = true;
                }
            }
        }
        else
        {
            Log.e(logTag,("Multiple creation of MirrorLink UPnP service or MLServer Callback invalid"));
        }

        return createStatus;
    }

    /**
     * Returns the ServerSession lock held by the current thread, or null; a caller that gets a
     * non-null lock must unlock it exactly once. With waitForLock true it waits at most one
     * second; with false it calls lock(), which blocks without a time limit and ignores
     * interrupts. If another thread holds the lock for three seconds, a true caller gets null
     * after about one second, while a false caller waits all three.
     */
    private ReentrantLock acquireLock(boolean waitForLock)
    {
        ReentrantLock lock = null;

        if (serverCallback == null)
        {
            Log.e(logTag, "Invalid ML Server Callback");
        }
        else
        {
            lock = serverCallback.getLock();
            // A null lock from getLock() is passed on as a null result and reported by the log
            // below.
            if (lock != null)
            {
                try
                {
                    // Starts as true so that the blocking lock() branch counts as acquired without
                    // a return value.
                    boolean locked = (true);

                    // Only tryLock can throw InterruptedException, so the catch below applies only
                    // to the waiting branch.
                    if (waitForLock)
                        locked = lock.tryLock(1, TimeUnit.SECONDS);
                    else
                        lock.lock();

                    if (!locked)
                    {
                        Log.e(logTag, "tryLock timed out: Lock is held by " + lock.getQueueLength() + " threads");
                        lock = null;
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    lock = null;
                }
            }
        }

        if (lock == null)
        {
            Log.e(logTag, "Unable to acquire TmServer Lock");
        }

        return lock;
    }

    /**
     * Wraps the interface name from MirrorLinkServer2.getNetworkInterface() in the service
     * configuration that createUpnpService hands to UpnpServiceImpl.
     */
    private MirrorLinkUpnpConfiguration createNetworkInterface(String appName)
    {
        MirrorLinkUpnpConfiguration clingDeviceCfg = null;

        clingDeviceCfg = new MirrorLinkUpnpConfiguration(appName);

        return clingDeviceCfg;
    }

    /**
     * Publishes the application's certificate bytes under its URL as an IconResource. It returns
     * silently when the URL or the data is null. Unlike addIconResources it does not remove a
     * resource already stored at that URI, so updateApplicationResources removes the old
     * certificate before calling this. upnpService must be non-null; every caller checks this
     * first.
     */
    private void addCertResource(Application application) {
        String certURI = application.getUrl();
        byte[] certData = application.getData();
        if ((certURI == null) || (certData == null)) {
            return;
        }
        Registry registry = this.upnpService.getRegistry();
        if (registry == null) {
            Log.e(logTag, "addCertResource - Invalid registry reference");
        } else {
            URI descriptorURI = null;
            try
            {
                descriptorURI = URI.create(certURI);
            }
            catch (IllegalArgumentException e)
            {
                Log.i(logTag, "Ignoring invalid certificate.");
                e.printStackTrace();
                return;
            }

            // The certificate is served as an icon resource with the X.509 MIME type.
            Icon appCertIcon = new Icon("application/x-x509-ca-cert", 0, 0, 0, certURI, certData);
            // The URI parsed above becomes the registry key, and the same string is kept inside
            // the Icon as its URI.
            IconResource appCertResource = new IconResource(descriptorURI, appCertIcon);
            registry.addResource(appCertResource);
        }
    }

    /**
     * Creates a UDN from the device's build information and the given seed
     *
     * @param  seed is a String
     *
     * @return a UDN object
     */
    private static UDN createDeviceUdn(String seed)
    {
        StringBuilder seedBuilder = new StringBuilder();

        if (Build.MODEL != null)
            seedBuilder.append(Build.MODEL);

        // Build.getSerial() is called outside the try block, so a SecurityException raised on
        // Android versions that restrict it, when the permission is missing, goes straight to the
        // caller.
        if (Build.getSerial() != null)
            seedBuilder.append(Build.getSerial());

        seedBuilder.append(System.getProperty("os.name"));
        seedBuilder.append(System.getProperty("os.version"));

        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte uuidBytes[] = digest.digest(seedBuilder.toString().getBytes());
            BigInteger bigInt = new BigInteger(-1, uuidBytes);
            long uuidMsb = bigInt.longValue();

            return new UDN(new UUID(uuidMsb, seed.hashCode()));
        }
        catch (Exception e)
        {
            // Any failure, such as a missing SHA-256 provider, is rethrown unchecked;
            // createLocalDevice does not catch it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns each IconInfo into an IconResource keyed by the URI in its description and replaces
     * any resource already stored at that URI. Entries without a URI, a MIME type or data, and
     * entries whose URI cannot be parsed, are skipped and the loop moves on. An empty list logs
     * and returns. upnpService must be non-null.
     */
    private void addIconResources(Application application)
    {
        List<IconInfo> listOfIcons = application.getItems();
        if ((listOfIcons == null) || (listOfIcons.size() <= 0))
        {
            Log.e(logTag, "addIconResources - Invalid icon list");
            return;
        }
        Registry registry = this.upnpService.getRegistry();
        if (registry == null) {
            Log.e(logTag, "addIconResources - Invalid registry reference");
        } else {
            for (IconInfo tmpIconInfo : listOfIcons) {
                String uriString = tmpIconInfo.getDescription();
                String mimeType = tmpIconInfo.getMimeType();
                int iconDepth = 0;
                int iconWidth = 0;
                int iconHeight = 0;
                byte[] iconData = null;
                // Height, width and depth are read before any check and passed on unchanged; only
                // the URI, the MIME type and the data decide whether an icon is skipped.
                iconHeight = tmpIconInfo.getHeight();
                iconWidth = tmpIconInfo.getWidth();
                iconDepth = tmpIconInfo.getDepth();
                iconData = tmpIconInfo.getData();
                if ((uriString == null) || (mimeType == null) || (iconData == null)) {
                    Log.i(logTag, "Ignoring invalid icon.");
                    continue;
                }
                URI descriptorURI = null;
                try {
                    descriptorURI = URI.create(uriString);
                } catch (IllegalArgumentException e) {
                    Log.i(logTag, "Ignoring invalid icon.");
                    e.printStackTrace();
                    continue;
                }
                // Create the icon resource
                Icon iconData2 = new Icon(mimeType, iconWidth, iconHeight, iconDepth, uriString, iconData);
                IconResource iconResource = new IconResource(descriptorURI, iconData2);
                // Replace any existing resource at the same URI
                Resource oldResource = registry.getResource(descriptorURI);
                if (oldResource != null)
                    registry.removeResource(oldResource);
                // Add the resource to cling
                registry.addResource(iconResource);
                // iconData.length is read here only after the null check above, so the size in the
                // log is the byte count actually published.
                Log.i(logTag, "Icon: " + iconResource + "(width=" + iconWidth + ", height=" + iconHeight + ", depth=" + iconDepth + ", size=" + iconData.length + ") was added.");
            }
        }
    }

    /**
     * Runs the UPnP shutdown and the Jetty stop on a new thread and joins it, so the caller blocks
     * until both are done. If the join is interrupted, this method returns while the shutdown goes
     * on in the other thread.
     */
    private void shutdownUpnpService()
    {
        Thread tmpStopThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The worker reads the upnpService field when it runs; stopServer nulls that field
                // only after this method has returned from the join.
                upnpService.shutdown();
                JettyServletContainer.INSTANCE.stopIfRunning();
                Log.d(logTag, "MirrorLink Server UPnP Shutdown completed \n\n");
            }
        });
        tmpStopThread.start();
        try
        {
            tmpStopThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the device description address from the first IPv4 stream server
     */
    private void updateDescriptorAddress()
    {
        try
        {
            List<NetworkAddress> networkAddrList = upnpService.getRouter().getActiveStreamServers(null);
            URI deviceDescriptorURI = upnpService.getConfiguration().getNamespace().getDescriptorPath(localDevice);

            if ((networkAddrList == null) || (networkAddrList.size() == 0))
            {
                Log.e(logTag, "Invalid Network Address List from Cling");
            }
            else
            {
                Log.i(logTag, "Network Address List Size : " + networkAddrList.size());

                if (deviceDescriptorURI != null)
                {
                    for (NetworkAddress streamServer : networkAddrList)
                    {
                        if (streamServer == null)
                        {
                            Log.e(logTag, "Invalid Network Address");
                            continue;
                        }

                        InetAddress serverAddress  = streamServer.getAddress();
                        if ((serverAddress != null) && (serverAddress instanceof Inet4Address)) {
                            deviceDescriptorUrl = "HTTP://" + serverAddress.getHostAddress() + ":" + streamServer.getPort() + deviceDescriptorURI;
                            Log.i(logTag, "Device Description XML Address : " + deviceDescriptorUrl);
                            break;
                        }
                    }
                }
                else
                    Log.e(logTag, "Invalid Device Descriptor from Cling");
            }
        }
        catch (RouterException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a Cling LocalDevice object, after initializing the details required for creating the object
     *
     * @return a LocalDevice object
     * @throws ValidationException
     * @throws LocalServiceBindingException
     */
    @SuppressLint("NewApi")
	private LocalDevice createLocalDevice() throws ValidationException
    {
        String friendlyName         = Build.MODEL;
        String productSerialNumber  = Build.getSerial();

        deviceIdentity              = new DeviceIdentity(createDeviceUdn("Acme MirrorLink Server"));
        deviceType                  = new UDADeviceType("TmServerDevice", 1);

        modelDetails                = new ModelDetails(friendlyName, Build.PRODUCT);
        manufacturerDetails         = new ManufacturerDetails("Acme");
        deviceDetails               = new DeviceDetails("Acme MirrorLink Server", manufacturerDetails, modelDetails, productSerialNumber, null);
        
        LocalServiceBinder serviceBinder = null;
        LocalDevice mirrorLinkDevice = null;

        serviceBinder                   = new AnnotationLocalServiceBinder();
        applicationService              = serviceBinder.read(TmApplicationUpnpServerService.class);

        if (applicationService == null) {Log.e(logTag, " TmApplicationServerService is NULL ");return mirrorLinkDevice;}

        clientProfileService            = serviceBinder.read(TmClientProfileUpnpSerivce.class);
        if (clientProfileService == null) {Log.e(logTag, " TmClientProfileService is NULL ");return mirrorLinkDevice;}

        notificationService             = serviceBinder.read(TmNotificationUpnpServerService.class);
        if (notificationService == null) {Log.e(logTag, " TmNotificationServerService is NULL ");return mirrorLinkDevice;}

        // Each service's manager is replaced before the device is built, so startServer's
        // getImplementation calls and later action calls all go through a LockedServiceManager.
        applicationService.setManager(new LockedServiceManager<TmApplicationUpnpServerService>(applicationService, TmApplicationUpnpServerService.class));
        clientProfileService.setManager(new LockedServiceManager<TmClientProfileUpnpSerivce>(clientProfileService, TmClientProfileUpnpSerivce.class));
        notificationService.setManager(new LockedServiceManager<TmNotificationUpnpServerService>(notificationService, TmNotificationUpnpServerService.class));

        {
            Log.d(logTag,"\n createDevice called \n");
            
            // The service order in this array is the order in which the services appear in the
            // device description.
            mirrorLinkDevice             = new LocalDevice(deviceIdentity, deviceType, deviceDetails, new LocalService[]{applicationService, clientProfileService, notificationService});
        }

        return mirrorLinkDevice;
    }
    
    /**
     * Reads a comma-separated App ID list
     *
     * @return String of the supported application ID list
     */
    @Override
	public String readDefault() 
    {
        String outputXml            = "";
        ReentrantLock lock          = null;

        lock                        = acquireLock(true);

        if (lock == null)
        {
            Log.e(logTag, "Acquire Lock unavaliable");
            return outputXml;
        }

        try
        {
            if (upnpService != null && this.serverCallback != null)
                {outputXml = this.serverCallback.getSessionId();}
            else
            {
                outputXml = "";
                Log.e(logTag, "Invalid references for UPnP Service and MirrorLinkServerCB");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(logTag, "Exception in getting app ID list");
            outputXml = "";
        }

        if (lock != null)
            {lock.unlock();}

        return outputXml;
    }
    
    /**
     * Reads the application status information in the form of XML of one or
     * more applications
     *
     * @param appID is the application ID; 0 is always accepted
     * @return String XML version text of the status information of applications
     * @throws ActionException if 'appID' is invalid
     */
    @Override
	public String readAt(int appID) throws ActionException
    {
        // Starts as null; it is returned unchanged when the lock times out, the references are
        // missing or the status list is null, in all cases without an exception.
        String outputXml                = null;
        ReentrantLock lock              = null;
        ActionException actionException = null;

        lock = acquireLock(true);

        if (lock == null)
        {
            Log.e(logTag, "Acquire Lock unavaliable");
            actionException = null;
        }
        else
        {
            if ((upnpService != null) && (this.serverCallback != null))
            {
                try
                {
                    boolean isAppIDSupported = (true);
                    AppStatusList appStatusList = null;

                    // appId 0 skips the support check
                    if (appID != 0)
                        isAppIDSupported = this.serverCallback.isSupported(appID);

                    if (!isAppIDSupported)
                    {
                        actionException = new ActionException(ServiceError.BAD_APPID.getCode(), ServiceError.BAD_APPID.getMessage());
                    }
                    else
                    {
                        appStatusList = this.serverCallback.getHandler(appID);

                        if (appStatusList == null)
                        {
                            Log.e(logTag, "Invalid AppStatus List");
                        }
                        else
                        {
                            outputXml = XmlElements.appStatusListToXml(appStatusList);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(logTag, "Exception occured in getting application status");
                    actionException = new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
                }
            }
            else
            {
                Log.e(logTag, "Invalid references for UPnP Service and MirrorLinkServerCB");
            }
        }

        if (lock != null)
            {lock.unlock();}

        // Throwing only after unlock means no failure path in this method leaves the shared lock
        // held; the same pattern is used by every locked request method below.
        if (actionException != null)
            throw actionException;

        return outputXml;
    }

    /**
     * Launches an application for the given client profile
     *
     * @param appID is the application ID
     * @param profileIndex is the client profile index
     * @return the launch result
     * @throws ActionException if 'appID' is unauthorized or the launch fails
     */
    @Override
	public String readRange(int appID, int profileIndex) throws ActionException
    {
        String outputXml                   = null;
        ReentrantLock lock                 = null;
        ActionException actionException    = null;

        lock = acquireLock(true);

        if (lock == null)
        {
            Log.e(logTag, "Acquire Lock unavaliable");
            actionException = null;
        }
        else
        {
            if ((upnpService != null) && (this.serverCallback != null))
            {
                Log.i(logTag, "TmServerDevice.launchApplication(" + appID + ")");

                try
                {
                    boolean bState = (false);

                    // Unlike readAt, appID 0 gets no exemption and must pass isSupported like any
                    // other ID.
                    bState = this.serverCallback.isSupported(appID);

                    if (bState == false)
                    {
                        actionException = new ActionException(ServiceError.UNAUTH_APPID.getCode(), ServiceError.UNAUTH_APPID.getMessage());
                    }
                    else
                    {
                        if (clientProfileDirectory == null)
                        {
                            actionException = new ActionException(ServiceError.LAUNCH_FAILED.getCode(), ServiceError.LAUNCH_FAILED.getMessage());
                        }
                        else
                        {
                            ApplicationInfo2 currentProfile = null;
                            int versionMajor  = 1, versionMinor = 1;

                            currentProfile = this.clientProfileDirectory.getProfile(profileIndex);
                            if (currentProfile == null)
                            {
                                actionException = new ActionException(ServiceError.LAUNCH_FAILED.getCode(), ServiceError.LAUNCH_FAILED.getMessage());
                            }
                            else
                            {
                                if (currentProfile.getAppCertificate() != null) {
                                    versionMajor = currentProfile.getAppCertificate().getMajor();
                                    versionMinor = currentProfile.getAppCertificate().getMinor();
                                }

                                outputXml = this.serverCallback.describeRegion(appID, profileIndex, versionMajor, versionMinor);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(logTag, "Exception occured in launching application");
                    actionException = new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
                }
            }
            else
            {
                Log.e(logTag, "Invalid references for UPnP Service and MirrorLinkServerCB");
            }
        }

        if (lock != null)
            {lock.unlock();}

        if (actionException != null)
            throw actionException;

        return outputXml;
    }

    /**
     * Updates the client profile from the given XML and returns the resulting profile
     *
     * @param profileIndex is the client profile index
     * @param profileXml is a String
     *
     * @return the xml
     *
     * @throws ActionException
     */
    @Override
	public String resolveName(int profileIndex, String profileXml) throws ActionException
    {
        String outputXml                 = null;
        ReentrantLock lock               = null;
        ActionException actionException  = null;

        lock = acquireLock(true);

        if (lock == null)
        {
            Log.e(logTag, "Acquire lock Unavaliable");
            actionException = null;
        }
        else
        {
            if (upnpService == null || clientProfileDirectory == null)
            {
                Log.e(logTag, "Invalid  references for UPnP Service and ClientProfileDirectoryCB");
                actionException = null;
            }
            else
            {
                try
                {
                    ApplicationInfo2 inputProfileInformation = null;

                    // A null profileXml throws a NullPointerException here, which the generic
                    // catch turns into ACTION_FAILED.
                    String trimmedXml = profileXml.trim();

                    Log.d(logTag,"Reading client profile");
                    ApplicationInfo2 toClientProfileInformation = clientProfileDirectory.getProfile(profileIndex);
                    if (toClientProfileInformation == null)
                    {
                        actionException = new ActionException(ServiceError.OP_REJECTED.getCode(), ServiceError.OP_REJECTED.getMessage());
                    }
                    else
                    {
                        // An empty or "*" body, after trimming, stores a blank ApplicationInfo2.
                        // Any other body is parsed with a copy of the stored profile passed as the
                        // base object. The parser receives the untrimmed profileXml; the trimmed
                        // copy is used only for this test.
                        if (!trimmedXml.equals("") && !trimmedXml.equals("*"))
                        {
                            inputProfileInformation = new ApplicationInfo2(toClientProfileInformation);

                            Log.d(logTag,"Parsing input client profile xml");
                            inputProfileInformation = ProfileXml.parseClientProfile(profileXml, inputProfileInformation);
                            if (inputProfileInformation == null)
                            {
                                actionException = new ActionException(ServiceError.INVALID_PROFILE.getCode(), ServiceError.INVALID_PROFILE.getMessage());
                            }
                        }
                        else
                            inputProfileInformation = new ApplicationInfo2();

                        if (actionException == null)
                        {
                            Log.d(logTag,"Updating client profile");
                            // terminationCallback goes to the ProfileManager together with the new
                            // profile, so it can check applications against ServerSession.isReady.
                            toClientProfileInformation = clientProfileDirectory.setProfile(profileIndex, inputProfileInformation, this.terminationCallback);
                            if (toClientProfileInformation == null)
                            {
                                actionException = new ActionException(ServiceError.OP_REJECTED.getCode(), ServiceError.OP_REJECTED.getMessage());
                            }
                            else
                            {
                                // Listeners are told about the new profile before the XML is
                                // written, so they have already been notified even if toXml then
                                // returns null and OP_REJECTED is thrown.
                                sendClientInfo(profileIndex, toClientProfileInformation);

                                Log.d(logTag,"Writing client profile xml");
                                outputXml = ProfileXml.toXml(toClientProfileInformation);
                                if (outputXml == null)
                                    actionException = new ActionException(ServiceError.OP_REJECTED.getCode(), ServiceError.OP_REJECTED.getMessage());
                            }
                        }
                    }
                }
                catch (ActionException e)
                {
                    e.printStackTrace();
                    Log.e(logTag, "Action Exception occured in writing client profile");
                    // An ActionException raised inside the try block is kept as it is, with its
                    // own code, instead of being turned into ACTION_FAILED.
                    actionException = e;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(logTag, "Exception occured in reading client profile");
                    actionException = new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
                }
            }
        }

        if (lock != null)
            {lock.unlock();}

        if (actionException != null)
            throw actionException;

        return outputXml;
    }

    /**
     * Gets a value to check if an application is certified or not
     *
     * @param appID         is the application ID
     * @param filter        is the application filter
     * @param profileIndex  is the client profile index
     *
     * @return true if the application is certified, else returns false
     *
     * @throws ActionException if 'appID' is invalid or the check fails
     */
    @Override
	public String readWithName(int appID, String filter, int profileIndex) throws ActionException
    {
        boolean isAppCertified = false;
        ReentrantLock lock                 = null;
        ActionException actionException    = null;

        lock = acquireLock(true);

        if (lock == null)
        {
            Log.e(logTag, "Acquire Lock unavaliable");
            actionException = null;
        }
        else
        {
            if ((upnpService == null) || (serverCallback == null) || (clientProfileDirectory == null))
            {
                Log.e(logTag, "Invalid references for UPnP Service and MirrorLinkServerCB");
                actionException = null;
            }
            else
            {
                try
                {
                    boolean bState = false;
                    ContentGroup contentIDCGroup;
                    ApplicationInfo2 applicationProfile;

                    bState = this.serverCallback.isSupported(appID);
                    if (bState == false)
                    {
                        Log.e(logTag, "Invalid Add ID");
                        actionException = new ActionException(ServiceError.BAD_APPID.getCode(), ServiceError.BAD_APPID.getMessage());
                    }
                    else
                    {
                        contentIDCGroup = this.serverCallback.getSetting(appID);
                        if ((contentIDCGroup == null) || (filter == null))
                        {
                            Log.e(logTag, "Invalid App Certificate or filter");
                        }
                        else
                        {
                            // The profile is only checked for existence; none of its values are
                            // used in the decision.
                            applicationProfile = this.clientProfileDirectory.getProfile(profileIndex);
                            if (applicationProfile == null)
                            {
                                Log.e(logTag, "Unable to retrieve profile settings while filtering Certified AppList");
                                actionException = null;
                            }
                            else
                            {
                            	
                            	// This first membership test, against the registry for flag false,
                            	// must succeed before the filter is looked at at all.
                            	ApplicationRegistry uncertifiedApplist = this.serverCallback.getFrameForFlag(false);
                            	if(uncertifiedApplist.getApplication(appID) != null)	
                            	{
                            		isAppCertified = true;
                            	}
                            	else
                            	{
                            		isAppCertified = false;
                            	}
                            
                                if (isAppCertified == false)
                                {
                                    actionException = null;
                                }
                                else
                                {

                                    Log.i(logTag, "Filter = " + filter);
                                    Log.i(logTag, "isAppCertified = " + isAppCertified);
                                    
                                    // A filter such as " * " trims to "*", so the answer becomes
                                    // whether appID is in the getFrameForFlag(true) registry. Any
                                    // other filter text is matched against the application's
                                    // ContentGroup by AppListFilters.matchesAppFilter.
                                    String trimmedFilter = filter.trim();
                                	if((trimmedFilter.equals("") == true) || (trimmedFilter.equals("*") == true))
                                	{
                                		ApplicationRegistry applicationList = this.serverCallback.getFrameForFlag(true);
                                		if(applicationList.getApplication(appID) != null)
                                		{
                                			isAppCertified = true;
                                		}
                                		else
                                		{
                                			isAppCertified = false;
                                		}
                                		
                                	}
                                	else
                                	{
                                		isAppCertified = AppListFilters.matchesAppFilter(contentIDCGroup, trimmedFilter);
                                	}

                                    Log.i(logTag, "isAppCertified after filtering logic = " + isAppCertified);
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(logTag, "Exception occured in getting application certificate status");
                    actionException = new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
                }
            }
        }

        if (lock != null)
            {lock.unlock();}

        if (actionException != null)
            throw actionException;

        return Boolean.toString(isAppCertified);
    }

    /**
     * Reads the application list of a client profile
     *
     * @param filter is the application filter
     *
     * @param profileIndex is an int
     *
     * @return String XML version application list
     */
    @Override
	public String readByName(String filter, int profileIndex) throws ActionException
    {
        String outputXml = null;
        ReentrantLock lock                 = null;
        ActionException actionException    = null;

        lock = acquireLock(true);

        if (lock == null)
        {
            Log.e(logTag, "Acquire Lock unavaliable");
            actionException = null;
        }
        else
        {
            if (upnpService == null || this.serverCallback == null)
            {
                Log.e(logTag, "Invalid references for UPnP Service and MirrorLinkServerCB");
                actionException = null;
            }
            else
            {

                try
                {
                	ApplicationRegistry applicationList = this.serverCallback.getFrame(profileIndex);

                    if ((applicationList == null) || (filter == null))
                    {
                        Log.e(logTag, "Invalid application list or app filter");
                    }
                    else
                    {
                        Log.d(logTag,"applicationList Size :" + applicationList.getApplications().size());
                        String trimmedFilter = filter.trim();
                    	if((trimmedFilter.equals("") == false) && (trimmedFilter.equals("*") == false))
                    	{
                    		applicationList = AppListFilters.filterAppsByProfile(applicationList, trimmedFilter);
                            // A filter that matches nothing still yields the XML of an empty list
                            // instead of null.
                            if (applicationList == null)
                            {
                                applicationList = new ApplicationRegistry();
                            }
                    	}
                        outputXml = XmlElements.appListToXml(applicationList);
                    }
                }
                catch (Exception e)
                {
                    Log.e(logTag, "Exception occured in getting application list");
                    e.printStackTrace();
                    actionException = new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
                }
            }
        }

        if (lock != null)
            {lock.unlock();}

        if (actionException != null)
            throw actionException;

        return outputXml;
    }

    /**
     * Adds necessary content URIs and icon information to the Cling library to be sent to the client.
     *
     * @param application is a ML Application object
     */
    public void addApplicationResources(Application application)
    {
        ReentrantLock lock  = null;
        
        lock = acquireLock(false);

        if (lock == null || upnpService == null || application == null)
        {                   
            Log.e(logTag, "Invalid Lock or UPnP Service or ML Application instance");
        }
        else
        {
            this.addIconResources(application);
            this.addCertResource(application);
        }
        if (lock != null)
            {lock.unlock();}
    }

    /**
     * Updates resources useful when an application is added to or updated by the MirrorLink server.
     *
     * @param oldApp     Object representing old application before the update
     * @param newApp     Object representing the new application after the update
     * @return Nothing
     */
    public void updateApplicationResources(Application oldApp, Application newApp) {
        ReentrantLock lock = acquireLock(false);
        if (lock == null || upnpService == null || oldApp == null || newApp == null) {
            Log.e(logTag, "Invalid Lock or UPnP Service or ML Application instance");
        } else {
            Registry registry = this.upnpService.getRegistry();
            if (registry == null) {
                Log.e(logTag, "updateResources - Invalid registry reference");
            } else {
                // Remove the old icons
                this.removeIconResources(registry, oldApp.getItems());
                // Remove the old cert resource
                this.removeCertResource(registry, oldApp.getUrl());
                // Add the new icons
                this.addIconResources(newApp);
                // Add the new cert resource
                this.addCertResource(newApp);
            }
        }
        if (lock != null)
            lock.unlock();
    }

    /**
     * Updates resources useful when an application is removed from the MirrorLink server.
     *
     * @param application  Object representing the application being removed
     * @return Nothing
     */
    public void removeApplicationResources(Application application) {
        ReentrantLock lock = acquireLock(false);
        if (lock == null || upnpService == null || application == null) {
            Log.e(logTag, "Invalid Lock or UPnP Service or ML Application instance");
        } else {
            Registry registry = this.upnpService.getRegistry();
            if (registry == null) {
                Log.e(logTag, "removeResources - Invalid registry reference");
            } else {
                // Remove the old icons
                this.removeIconResources(registry, application.getItems());
                // Remove the old cert resource
                this.removeCertResource(registry, application.getUrl());
            }
        }
        if (lock != null)
            lock.unlock();
    }

    /**
     * Advertise a change event when the status of an application changes after a launch or switch or terminate request
     *
     * @param appIdList   MirrorLink application IDs whose status has to be sent
     * @return  Nothing
     */
    public void notifyAppStatusChanged(String appIdList) 
    {
        boolean bState = false;

        if (upnpService != null && callbackRegistry != null && appIdList != null)
        {
        	String trimmedFilter = appIdList.trim();
        	if(trimmedFilter.length() != 0)
        	{
        		NameCallback appListChangedCallback=null;
        		appListChangedCallback = callbackRegistry.getAppChangedCallback();
                if(appListChangedCallback != null)
                {

                    appListChangedCallback.onValue(trimmedFilter);
                    bState = true;
                }
        	}
        	
        }

        if (bState == false)
            Log.e(logTag, "AppStatus notification update failed \n");
    }

    /**
     * Advertises a change event when the list of applications that the current
     * profile can access changes.
     * @param appIdList   Comma separated application id list which is changed for accessing client
     * @return  Nothing
     */
    public void notifyAppListChanged(String appIdList)
    {
    	boolean bState = false;
        if (appIdList == null)
        {
            Log.e(logTag, "appIds cannot be empty or null.");
        	return;
        }
        
        if (upnpService == null)
            Log.e(logTag, "No UPnP service has been created.");
        else
        {
            String trimmedFilter = appIdList.trim();
            if (trimmedFilter.length() != 0)
            {
                if (callbackRegistry == null)
                    Log.e(logTag, "UPnP callback handler has not been set.");
                else
                {

                    NameCallback appListChangedCallback = callbackRegistry.getAppChangedCallback();
                    if (appListChangedCallback == null)
                        Log.e(logTag, "appListChanged callback is null");
                    else
                    {
                        appListChangedCallback.onName(trimmedFilter);
                        bState = true;
                    }
                }
            }
        }

        if (bState == false)
            Log.e(logTag, "AppList notification update failed");
    }

    /**
     * Passes the flag to ServerSession.setLocked under the one-second lock; when the lock times
     * out the call does nothing. try/finally releases the lock even if setLocked throws.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        ReentrantLock lock  = acquireLock(true);

        try
        {
            if (lock != null && this.serverCallback != null)
            {
                this.serverCallback.setLocked(enabled);
            }
        }
        finally
        {
            if (lock != null)
            {
                lock.unlock();
            }
        }
    }

    /**
     * This method is responsible for activating the MirrorLink server.
     * This method creates a UPnP service (which in turn creates a local Device),
     * adds the local Device to the Cling UPnP service's registry,
     * loads the client profiles and
     * sends UPnP advertisement messages (to notify the presence of the MirrorLink server).
     * @return this method return a boolean value indicating the success or failure of the method.
     */
    public boolean startServer(Context context, ApplicationRegistry appList)
    {
        ReentrantLock lock  = null;
        boolean returnStatus = false;

        lock  = acquireLock(false);

        if ((lock != null) && (context != null))
        {
            returnStatus = (false);

            // 1. Create UPnP Service <--- Device would be created
            returnStatus = createUpnpService(context);
            if (returnStatus)
            {
                // 2. Add Device to be advertised
                try
                {
                    upnpService.getRegistry().addDevice(localDevice);
                    // jUPnP creates a service on its first action or subscription; created now, the
                    // services are registered with the hub and keep the changes made before that.
                    applicationService.getManager().getImplementation();
                    clientProfileService.getManager().getImplementation();
                    notificationService.getManager().getImplementation();

                    // 3. Load the client profiles
                    returnStatus = clientProfileDirectory.loadProfiles();
                    if (returnStatus == ((false)))
                    {
                        Log.e(logTag, "ClientProfiles not loaded successfully");
                    }
                    else
                    {                        
                        // The descriptor address is resolved only after the device is registered
                        // and the profiles are loaded, and the resources are added before the
                        // pause/resume cycle, so the forced announcement happens with everything
                        // in place.
                        updateDescriptorAddress();
                        this.addLocalResources(appList);
                        /* Force advertisements */
                        upnpService.getRegistry().pause();
                        upnpService.getRegistry().resume();
                    }
                }
                catch (RegistrationException e)
                {
                    e.printStackTrace();
                    returnStatus = false;
                }
            }
        }
        if (lock != null)
            lock.unlock();

        return (returnStatus);
    }

    /**
     * Reads the application certificate information
     *
     * @param appID is the application ID
     * @return String XML version of the application certificate
     * @throws ActionException if 'appID' is invalid
     */
    @Override
    public String readLabel(int appID) throws ActionException
    {
        String outputXml                = null;
        ReentrantLock lock              = null;
        ActionException actionException = null;

        lock = acquireLock(true);

        if (lock == null)
        {
            Log.e(logTag, "Acquire Lock unavaliable");
            actionException = null;
        }
        else
        {
            if ((upnpService == null) || this.serverCallback == null)
            {
                Log.e(logTag, "Invalid references for UPnP Service and MirrorLinkServerCB");
                actionException = null;
            }
            else
            {
                try
                {
                    boolean bState = (false);
                    ContentGroup contentIDCGroup = null;

                    bState = this.serverCallback.isSupported(appID);

                    if (bState == false)
                    {
                        actionException = new ActionException(ServiceError.BAD_APPID.getCode(), ServiceError.BAD_APPID.getMessage());
                    }
                    else
                    {
                        contentIDCGroup = this.serverCallback.getSetting(appID);
                        if (contentIDCGroup == null)
                        {
                            outputXml = "";
                            Log.e(logTag, "Invalid App Certificate");
                        }
                        else
                        {
                            outputXml = XmlElements.enumToXml(contentIDCGroup);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(logTag, "Exception occured in getting application certificate");
                    actionException = new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
                }
            }
        }

        if (lock != null)
            {lock.unlock();}

        if (actionException != null)
            throw actionException;

        return outputXml;
    }

    /**
     * Terminates an application for the given client profile
     *
     * @param appID is the application ID
     * @param  profileIndex is an integer which uniquely idenifies the client profile of a client
     * @return "true" if the application was terminated, else "false"
     * @throws ActionException if 'appID' is invalid
     */
    @Override
    public String readLabelRange(int appID, int profileIndex) throws ActionException
    {
        String outputXml = "false";
        ReentrantLock lock                 = null;
        ActionException actionException    = null;

        lock = acquireLock(true);

        if (lock == null)
        {
            Log.e(logTag, "Acquire Lock unavaliable");
            actionException = null;
        }
        else
        {
            if ((upnpService == null) || (this.serverCallback == null))
            {
                Log.e(logTag, "Invalid references for UPnP Service and MirrorLinkServerCB");
                actionException = null;
            }
            else
            {
                try
                {
                    boolean bState = false;

                    bState = this.serverCallback.isSupported(appID);

                    if (bState == false)
                    {
                        actionException = new ActionException(ServiceError.UNAUTH_APPID.getCode(), ServiceError.UNAUTH_APPID.getMessage());
                    }
                    else
                    {
                        outputXml = this.serverCallback.isAllowed(appID, profileIndex)? "true" : "false";
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(logTag, "Exception occured in terminating application");
                    actionException = new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
                }
            }
        }


        if (lock != null)
            {lock.unlock();}

        if (actionException != null)
            throw actionException;

        return outputXml;
    }

    @Override
    public String readLabelByName(String filter, int profileIndex) throws ActionException
    {
        String outputAppIds = "";
        ReentrantLock lock = null;
        ActionException actionException = null;

        lock = acquireLock(true);

        if (lock == null)
        {
            Log.e(logTag, "Acquire Lock unavaliable");
            actionException = null;
        }
        else
        {
            if (upnpService == null || this.serverCallback == null || clientProfileDirectory == null || filter == null)
            {
                Log.e(logTag, "Invalid references for UPnP Service and MirrorLinkServerCB or invalid filter");
                actionException = null;
            }
            else
            {
                try
                {
                    ApplicationRegistry applicationList = this.serverCallback.getFrameForFlag(true);
                    if(applicationList.getApplications().size() == 0)
                    {
                        Log.d(logTag, "No certified applications");
                        actionException = null;
                    }
                    else
                    {
                    	String trimmedFilter = filter.trim();
                    	if((trimmedFilter.equals("") == false) && (trimmedFilter.equals("*") == false))
                    	{
                    		// One pair of surrounding double quotes is stripped, so "\"a,b\""
                    		// becomes a,b before being split on commas.
                    		if ((trimmedFilter.startsWith("\"")) && (trimmedFilter.endsWith("\"")))
                        		trimmedFilter = trimmedFilter.substring(1, trimmedFilter.length() - 1); 
                    		String labelFilterElements[] = trimmedFilter.split(",");
                    		for(String filterItem : labelFilterElements)
                    		{
                    			// The first element whose lowercase form contains the name of the
                    			// XmlTag.restricted constant is filtered on its own, and the
                    			// result, or null, goes to ServerSession.setItems. The break means
                    			// later matching elements are ignored, and when no element
                    			// matches, setItems is not called at all.
                    			if(filterItem.toLowerCase(Locale.US).contains(AppCertXmlWriter.XmlTag.restricted.name()))
                    			{
                    				ApplicationRegistry applicationList2 = AppListFilters.filterAppsByStatus(applicationList, filterItem);
                    				if(applicationList2 != null)
                    				{
                    					this.serverCallback.setItems(applicationList2.getApplications());
                    				}
                    				else
                    				{
                    					this.serverCallback.setItems(null);
                    				}
                    				break;
                    			}
                    				
                    		}
                    		// The full filter string, not just the matching element, is applied to
                    		// the whole certified list to build the IDs returned to the caller.
                    		applicationList = AppListFilters.filterAppsByStatus(applicationList, trimmedFilter);

                    	}
                        if (applicationList == null)
                        {
                            Log.i(logTag, "No certified applications after filtering");
                            actionException = null;
                        }
                        else
                        {
                        	ArrayList<Application> apps = applicationList.getApplications();
                        	if ((apps == null) || (apps.size() == 0))
                            {
                                Log.i(logTag, "Zero certified applications");
                                actionException = null;
                            }
                            else
                            {
                                for(Application application : apps)
                                {
                                	int applicationId = application.getId();
                                
                                	// Applications with ID 0 are left out of the output.
                                	if(applicationId != 0)
                                	{
                                		// Each ID is written as eight upper-case hex digits
                                		// followed by a comma; IDs 1 and 26 give
                                		// "0x00000001,0x0000001A," and the trailing comma is then
                                		// cut off.
                                		outputAppIds += String.format("0x%08X,",applicationId);
                                	}
                                	
                                }
                                if (outputAppIds.endsWith(","))
                                {
                                    outputAppIds = outputAppIds.substring(0, outputAppIds.length() - 1);
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(logTag, "Exception occured in getting application certificate");
                    actionException = new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
                }
            }
        }


        if (lock != null)
            {lock.unlock();}

        if (actionException != null)
            throw actionException;

        return outputAppIds;
    }

    /**
     * Logs the device lock status.
     *
     * @throws ActionException if no context is available
     */
    @Override
    public void run2() throws ActionException
    {

        if (context != null)
        {
            KeyguardManager mLockMagr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean isLocked = mLockMagr.isKeyguardLocked();
            Log.e(logTag, "verifyDeviceLockStatus() -- isLocked Value: " + isLocked);
        }
        else
        {
            throw new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
        }
    }

    /**
     * Find client profile based on the profile index value
     *
     * @param  profileIndex is an Integer value
     *
     * @return the profile
     *
     * @throws ActionException
     */
    @Override
    public ApplicationInfo2 findEntry(int profileIndex) throws ActionException {
        ApplicationInfo2 profile = null;
        ActionException actionException = null;
        ReentrantLock lock = acquireLock(true);
        if (lock == null) {
            Log.e(logTag, "Acquire lock Unavaliable");
        } else {
            try {
                if ((upnpService == null) || (clientProfileDirectory == null)) {
                    Log.e(logTag, "Invalid  references for UPnP Service and ClientProfileDirectoryCB");
                } else {
                    profile = this.clientProfileDirectory.getProfile(profileIndex);
                    if (profile == null)
                        actionException = new ActionException(ServiceError.OP_REJECTED.getCode(), ServiceError.OP_REJECTED.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(logTag, "Exception occured in reading client profile");
                actionException = new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
            }
        }
        if (lock != null)
            {lock.unlock();}

        if (actionException != null)
            throw actionException;

        return profile;
    }
    
    /**
     * Builds a new list on each call, holding either zero entries or the single IPv4 descriptor
     * URL.
     */
    public List<String> getDeviceUrls()
    {
        List<String> tmpDeviceUrlList = new ArrayList<String>();
        if (deviceDescriptorUrl != null)
            tmpDeviceUrlList.add(deviceDescriptorUrl);
        return tmpDeviceUrlList;
    }
    
    /**
     * Runs without the lock and re-announces every registered local device; before a start it does
     * nothing.
     */
    public void advertiseDevices()
    {
        if (upnpService != null)
            upnpService.getRegistry().advertiseLocalDevices();
    }

    /**
     * Shuts down the UPnP service and releases the server state.
     *
     * @return Nothing
     */
    public void stopServer()
    {
        ReentrantLock lock = null;

        // Runs before the started check and without the lock, so notifications are cleared even
        // when the server was never started.
        if (this.mirrorStatusManager != null)
        {
            this.mirrorStatusManager.clearAll();
        }

        if (upnpService != null)
        {
            // Blocking form: the stop waits until any request being processed has released the
            // lock.
            lock = acquireLock(false);
            if (lock != null)
            {
                this.shutdownUpnpService();

                // The three hub slots are cleared before releaseInstance, and the next
                // createUpnpService takes a new instance through getInstance.
                callbackRegistry.setAppServerCallback2(null);
                callbackRegistry.setProfileDirectoryCallback2(null);
                callbackRegistry.setDeviceLockCallback(null);

                callbackRegistry.releaseInstance();
                callbackRegistry      			    = null;

                upnpService             = null;

                // The profiles are cleared before the reference is dropped; the next start creates
                // a new ProfileManager.
                clientProfileDirectory.clearProfiles();
                clientProfileDirectory = null;

                context                 = null;
                BluetoothInfo.setContext(null);
                deviceIdentity          = null;
                deviceType              = null;
                deviceDetails           = null;
                manufacturerDetails     = null;
                modelDetails            = null;
                icon                    = null;
                applicationService      = null;
                clientProfileService    = null;
                notificationService     = null;
                localDevice             = null;
                deviceDescriptorUrl              = null;
            }
        }

        if (lock != null)
            {lock.unlock();}
    }

    /**
     * Returns the certificate major version of profile 0, or 1 when that profile has no
     * certificate. 0 is returned when the lock times out, the directory is missing or profile 0
     * does not exist, as before a start. A client with certificate 1.2 gives 1.
     */
    public int getVersionMajor()
    {
        int versionMajor        = 1;
        ApplicationInfo2 profile  = null;

        ReentrantLock lock          = null;

        lock = acquireLock(true);

        if (lock == null)
        {
            Log.e(logTag, "Acquire lock Unavaliable");
            versionMajor = 0;
        }
        else
        {
            if (clientProfileDirectory == null)
            {
                Log.e(logTag, "Invalid Client Profile Directory");
                versionMajor = 0;
            }
            else
            {
                profile = this.clientProfileDirectory.getProfile(0);

                if (profile == null)
                {
                    Log.e(logTag, "Invalid Client Profile");
                    versionMajor = 0;
                }
                else
                {
                    if (profile.getAppCertificate() != null)
                    {
                        versionMajor = (profile.getAppCertificate().getMajor());
                    }

                }
            }
        }

        if (lock != null)
            {lock.unlock();}

        return (versionMajor);
    }

    /**
     * Mirrors getVersionMajor for the minor part: a client with certificate 1.2 gives 2, a profile
     * without a certificate gives 1, and a missing lock, directory or profile gives 0.
     */
    public int getVersionMinor()
    {
        int versionMinor        = 1;
        ApplicationInfo2 profile  = null;


        ReentrantLock lock          = null;

        lock = acquireLock(true);

        if (lock == null)
        {
            Log.e(logTag, "Acquire lock Unavaliable");
            versionMinor = 0;
        }
        else
        {
            if (clientProfileDirectory == null)
            {
                Log.e(logTag, "Invalid Client Profile Directory");
                versionMinor = 0;
            }
            else
            {
                profile = this.clientProfileDirectory.getProfile(0);

                if (profile == null)
                {
                    Log.e(logTag, "Invalid Client Profile");
                    versionMinor = 0;
                }
                else
                {
                    if (profile.getAppCertificate() != null)
                    {
                        versionMinor = (profile.getAppCertificate().getMinor());
                    }

                }
            }
        }

        if (lock != null)
            {lock.unlock();}

        return (versionMinor);
    }

    /**
     * Always returns all five CLIENT_* keys; when the lock times out, the directory is missing or
     * profile 0 does not exist, they hold empty strings. The values are read under the lock and
     * written to the bundle after unlocking.
     */
    public Bundle getClientInfoBundle()
    {
        Bundle bundle              = new Bundle();
        ApplicationInfo2 profile  = null;
        String clientIdentifier     = "";
        String clientFriendlyName   = "";
        String clientManufacturer   = "";
        String clientModelName      = "";
        String clientModelNumber    = "";

        ReentrantLock lock          = null;

        lock = acquireLock(true);

        if (lock == null)
            Log.e(logTag, "Acquire lock Unavaliable");
        else
        {
            if (clientProfileDirectory == null)
                Log.e(logTag, "Invalid Client Profile Directory");
            else
            {
                profile = this.clientProfileDirectory.getProfile(0);

                if (profile == null)
                    Log.e(logTag, "Invalid Client Profile");
                else
                {
                    clientIdentifier    = profile.getName();
                    clientFriendlyName  = profile.getVariant();
                    clientManufacturer  = profile.getProviderName();
                    clientModelName     = profile.getProviderUrl();
                    clientModelNumber   = profile.getDescription();
                }
            }
        }

        if (lock != null)
            {lock.unlock();}

        bundle.putString("CLIENT_IDENTIFIER", clientIdentifier);
        bundle.putString("CLIENT_FRIENDLY_NAME", clientFriendlyName);
        bundle.putString("CLIENT_MANUFACTURER", clientManufacturer);
        bundle.putString("CLIENT_MODEL_NAME", clientModelName);
        bundle.putString("CLIENT_MODEL_NUMBER", clientModelNumber);

        return bundle;
    }

    /**
     * Null until the first successful start, and still returned after stopServer, which clears the
     * manager without dropping it.
     */
    public NotiManager getStatusManager() { return this.mirrorStatusManager; }

    /**
     * Returns the notification limits of profile 0 as five bundle entries, or an empty bundle when
     * the lock times out or the directory, profile 0 or its app category is missing. Each early
     * return unlocks first. sendClientInfo calls it while the lock is already held, which works
     * because the lock is reentrant.
     */
    public Bundle getNotificationConfiguration() 
    {
    	Log.d(logTag, "getNotificationConfiguration");
        ApplicationInfo2 profile      = null;
        boolean notificationsEnabled    = false;
        int maxActions              = 0;
        int maxActionNameLength     = 0;
        int maxTitleLength          = 0;
        int maxBodyLength           = 0;

        QualityConfig appCategory  = null;

        ReentrantLock lock              = null;

        Bundle bundle                  = new Bundle();

        lock = acquireLock(true);

        if (lock == null) 
        {
            Log.e(logTag, "Acquire lock Unavaliable");
        } 
        else 
        {
            if (clientProfileDirectory == null)
            {
                Log.e(logTag, "Invalid Client Profile Directory");
                if (lock != null)
                    {lock.unlock();}
                return bundle;
            }

            profile = this.clientProfileDirectory.getProfile(0);

            if (profile == null)
            {
                Log.e(logTag, "Invalid Client Profile");

                if (lock != null)
                {lock.unlock();}
                return bundle;
            }

            appCategory = profile.getAppCategory();

            if (appCategory == null)
            {
                Log.e(logTag, "Invalid Notification Info");
                if (lock != null)
                {lock.unlock();}
                return bundle;
            }

            
            // The values are copied into locals while the lock is held, and the bundle is written
            // only after unlocking.
            notificationsEnabled    = appCategory.isEnabled();
            maxActions              = appCategory.getThreadCount();
            maxActionNameLength     = appCategory.getTimeoutSeconds();
            maxTitleLength          = appCategory.getRetryDelay();
            maxBodyLength           = appCategory.getQualityPercent();
            

            if (lock != null)
            {lock.unlock();}

            bundle.putBoolean("NOTIFICATION_SUPPORTED", notificationsEnabled);
            bundle.putInt("MAX_ACTIONS", maxActions);
            bundle.putInt("MAX_ACTION_NAME_LENGTH", maxActionNameLength);
            bundle.putInt("MAX_TITLE_LENGTH", maxTitleLength);
            bundle.putInt("MAX_BODY_LENGTH", maxBodyLength);
        }
        return bundle;
    }  
    
    /**
     * Passed to ProfileManager.setProfile by resolveName. isValid delegates to
     * ServerSession.isReady and gives false when serverCallback is null. The field initializer
     * runs before the constructor body, but serverCallback is read at call time and not captured,
     * so each check sees the value the constructor stored.
     */
    private RangeValidator terminationCallback = new RangeValidator()
    {
        @Override
        public boolean isValid(int appId, int profileIndex)
        {
            return serverCallback != null ? serverCallback.isReady(appId, profileIndex) : false;
        }
    };
}
