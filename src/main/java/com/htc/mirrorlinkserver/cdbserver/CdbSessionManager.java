/*
 * Tracks the services announced by the peer and the client packages registered to them. It builds
 * command packets (subscribe, unsubscribe, get object, set object, alive request and
 * authentication response), sends them through a ServiceControl, and matches incoming responses
 * against pending packets so it can report results to an AppEventListener. Shared state is guarded
 * by one single-permit semaphore: the per-service registries, the pending packets keyed by package
 * name and then packet id, and the sequence counter. Every public method except
 * getServiceDescription takes that semaphore, and so does each timeout task. Each request is
 * stored as pending and given a 5000 ms TimerTask, which a matching response cancels.
 * addServiceDescriptionList must run before the other calls, because every lookup goes through the
 * registries it creates.
 */
package com.htc.mirrorlinkserver.cdbserver;

import android.os.Bundle;
import android.util.Log;

import com.htc.mirrorlinkserver.model.AppEventListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class CdbSessionManager {

	/**
	 * Prefix shared by every log line written by this class.
	 */
	private static final String LOG_TAG = ("[MirrorLinkServer]" + CdbSessionManager.class.getSimpleName());
	
	/**
	 * Transport used to send payloads and to start or stop services. dispose sets it to null,
	 * which is why most paths test it before use.
	 */
	private ServiceControl sinkCallback = null;
	/**
	 * One registry per service id, holding its ServiceDescription, registered package names,
	 * subscribed object ids and services still starting. addServiceDescriptionList refills it from
	 * scratch.
	 */
	private Hashtable<Short, CdbRegistry> serviceHandlers = null;
	/**
	 * Outer key is the package name that issued the request, or "default" for alive requests;
	 * inner key is the packet id. A response carries no package name, so lookups by packet id scan
	 * every inner table.
	 */
	private Hashtable<String, Hashtable<Short, CommandPacket>> pendingMessages = null;
	/**
	 * Ids of services restarted by onServiceTerminated(restart=true) and not yet confirmed by
	 * onServiceStarted. Created lazily on the first restart.
	 */
	private List<Short> pendingServiceIds = null;
	/**
	 * Single permit, and the Semaphore is not reentrant. A method called while the permit is held
	 * must therefore not call acquireLock again, or the thread blocks forever.
	 */
	private Semaphore lock = null;
	/**
	 * Next packet id handed out by buildMessage; the first packet gets 1. onMessageReceived also
	 * uses it to answer only authentication requests whose id is below it.
	 */
	private short sequenceNumber = 1;
	/**
	 * One timer thread runs every response timeout in order. dispose cancels it.
	 */
	private Timer timer = null;
	/**
	 * Receives all results. Calls are made either inline with the lock held or from a new thread
	 * started by the public request methods.
	 */
	private AppEventListener listener = null;
	
	/**
	 * Runs 5000 ms after scheduling unless cancel() was called first, and reports that no response
	 * arrived. It takes the manager's lock, so it is serialised with every public call.
	 */
	private class ResponseTimeoutTask extends TimerTask {
		
		private CommandPacket message = null;
		
		public ResponseTimeoutTask(CommandPacket msg) {
			message = msg;
		}

		@Override
		public void run() {
			
			// Stays false only when acquireLock was interrupted; in that case the permit was never
			// obtained and must not be released.
			boolean release = false;
			Log.d(LOG_TAG, " Timout Expired  " + message);
						
			// Marking the packet acknowledged=true, responded=false means a late response no
			// longer passes the responded && !acknowledged test, so it does not try to cancel this
			// finished task.
			if (acquireLock()) {
				// response has not been received
				message.acknowledged = true;
				message.responded = false;
				
				// alive request
				if (message.type == -75) {
					// A missing reply to an alive request is treated as a dead service. The
					// service is stopped and every package registered to it is told it is down.
					if (sinkCallback == null) {
						Log.e(LOG_TAG, "CdbSinkCB is null");
						release = true;
					} else {
						sinkCallback.stopService(message.service);
						handleServiceTerminated(message.service);
						release = true;
					}
				} else {
					
					StringBuilder sb = new StringBuilder();
					// Looks the packet up again to learn which package owns it. If a response
					// already removed the entry, the lookup yields null and nothing is reported.
					message = findPendingMessage(message.service, message.uid, message.packetId, sb);
					
					Log.d(LOG_TAG, "package name is  " + sb);
					// findPendingMessage can return a packet with the right id but a different
					// service or uid, in which case it appends no name. The empty-name test treats
					// that as not found.
					if (message == null || sb.toString().isEmpty()) {
						Log.d(LOG_TAG, "Could not find Sent Sbp Message");
						release = true;
					} else {
						switch(message.type) {
						// The set-object request timed out: the owning package is told it failed
						// and the pending entry is dropped.
						case -78: {	// set object
							if (listener != null) {
								listener.notifyAppUpdate(sb.toString(), message.service, message.uid, false);
							}
							
							removePendingMessage(sb.toString(), message.packetId);
							release = true;
						}
						break;
						
						case -79: {	// get object
							if (listener != null) {
								listener.notifyAppUpdateExtras(sb.toString(), message.service, message.uid, false, null);
							}
							
							removePendingMessage(sb.toString(), message.packetId);
							release = true;
						}
						break;
						
						// The subscribe request timed out. Its subscription records are cleared
						// and reported as failed, then an unsubscribe for the same object id is
						// sent.
						case -77: { // subscribe
							CdbRegistry registry = serviceHandlers.get(message.service);
							notifySubscriptionResult(registry, message.service, message.uid, false, null);
							removePendingMessage(sb.toString(), message.packetId);
							CommandPacket packet = new CommandPacket();
							packet.service = message.service;
							ServiceDescription service = registry.getCurrentService();
							// This unsubscribe is neither stored as pending nor given a timeout,
							// so any reply to it finds no pending packet. It still consumes a
							// sequence number.
							ByteBuffer data = buildMessage((byte) -76, message.uid, message.payloadLength, null, packet);
							sinkCallback.sendServicePayload(packet.service, service.accessFlags, data);							
							release = true;
						}
						break;
						
						default:
							release = true;
							break;
						}
					}
				}
			}
			
			// Every branch taken after a successful acquire sets release, so the permit is
			// returned exactly once.
			if (release) {
				releaseLock();
			}
		}		
	} 
	
	/**
	 * pendingServiceIds stays null until the first restart, and sequenceNumber starts at 1.
	 */
	public CdbSessionManager(final ServiceControl callback, AppEventListener aListener) {
		sinkCallback = callback;
		lock = new Semaphore(1);
		serviceHandlers = new Hashtable<Short, CdbRegistry>();
		pendingMessages = new Hashtable<String, Hashtable<Short, CommandPacket>>();
		listener = aListener;
		timer = new Timer();
	}
	
	// Find a message for which acknowledgment has not been received yet.
	private CommandPacket findPendingMessage(final short service, final int uid, final short packetId, StringBuilder sb) {
		
		// Walks every package's table, fetches the entry for packetId and stops at the first one
		// whose service and uid also match, writing that package name into sb. Example: pending
		// {"a":{5:(service 3, uid 7)}} looked up with (3, 7, 5) returns that packet and sb becomes
		// "a". Hashtable key order is unspecified.
		CommandPacket message = null;
		
		if (pendingMessages != null) {

			Enumeration<String> keys = pendingMessages.keys();
			while(keys.hasMoreElements()) {
				String name = keys.nextElement();
				 
				Hashtable<Short, CommandPacket> ids = pendingMessages.get(name);
				
				if (ids != null) {
					// When ids is null the message from an earlier iteration is kept. A
					// non-matching packet also survives if no later table matches, which is why
					// callers check sb as well.
					message = ids.get(packetId);
				}
				
				if (message == null) {
					continue;
				} else {
					if (message.service == service && message.uid == uid) {
						sb.append(name);
						break;
					}
				}
				
			}
		} else {
			Log.d(LOG_TAG, "SBP msg list is null");
		}
		
		return message;
	}
	
	// Builds a message to be sent across the channel and fills in the header fields of the given packet.
	private ByteBuffer buildMessage(final byte type, final int uid, final int payloadLength, final byte[] data, CommandPacket packet) {
				
		// Fills the header fields of packet, assigns it a packet id and serialises it big-endian
		// as: type (1 byte), length (4), uid (4), packet id (2), flags (4), payload length (4),
		// data for set object only, and a trailing byte.
		packet.type = type;
		packet.uid = uid;
		packet.payloadLength = payloadLength;
		// The pair responded=true, acknowledged=false marks a packet that is awaiting its
		// response. The timeout task and the response paths test and reset this pair.
		packet.responded = true;
		packet.acknowledged = false;
		// Length counts everything after the type byte and the length field: uid 4 + id 2 + flags
		// 4 + payload length 4 + trailer 1 = 15. The buffer therefore needs 5 more bytes, for
		// example 20 bytes with no data or 120 bytes with 100 data bytes.
		packet.length = 15;
		
		// an authentication response keeps the packet id of its request
		if (type != -72) {
			// Post-increment, so the packet takes the current counter and the next packet gets one
			// more. The caller of an authentication response copies the request's id into the
			// packet beforehand.
			packet.packetId = sequenceNumber++;
		}

		// Types not listed here leave packet.flags as it already was.
		switch(type) {
		case -72 : { // authentication response
			packet.flags = 268435458;
		}
		break;

		case -78: {	// set object
			packet.flags = 0;
			// Data is added to the length only for set object, matching the single type whose data
			// is written below. For other types the data argument is ignored.
			if (data != null) {
				packet.length += data.length;
			}
		}
		break;

		case -77: { // subscribe
			packet.flags = 33555432;
		}
		break;

		case -76:	{ // unsubscribe
			packet.flags = 179;
		}
		break;

		case -79: { // get object
			packet.flags = 0;
		}
		break;

		case -75: { // alive request
			packet.flags = 0;
		}
		break;
		}
		
		// ByteBuffer.allocate gives big-endian order, and the buffer is returned without flip,
		// with its position at its capacity.
		ByteBuffer buff = ByteBuffer.allocate(packet.length + 5);
		
		buff.put(type);
		buff.putInt(packet.length);
		buff.putInt(packet.uid);
		buff.putShort(packet.packetId);
		buff.putInt(packet.flags);
		buff.putInt(payloadLength);
		
		if (type == -78) {
			
			if (data != null) {
				buff.put(data);
			}
		}

		// Fixed trailing byte closing every packet; it is counted in the base length of 15.
		buff.put((byte) -80);
		
		return buff;
	}
	
	
	// Notify the subscription results. Removes the given object id's entry from the pending list.
	private void notifySubscriptionResult(CdbRegistry registry, final short serviceId, final int uid, final boolean result, final Bundle payload) {

		// A null registry means the service id is unknown, so nothing is changed or reported.
		if (registry == null) {
			Log.d(LOG_TAG, "onSubscriptionResponse :: Unkwown Service Id");
			return;
		}
		
		// The object id leaves the registry's integer keys on every response, successful or not.
		// subscribeObject uses those keys to tell whether a subscription is still in flight.
		registry.removeIntKey(uid);
		
		// Find package name 
		List<String> names = registry.getNamesByKey(uid);
		
		if (names != null) {
			// On failure the subscriber names are forgotten as well. On success they are kept so
			// later packages can join the subscription.
			if (!result) {
				registry.removeNamesByKey(uid);
			}
			
			if (listener != null) {
				for (String name: names) {
					if (name != null) {
						// Packages whose response carried decoded data receive it as extras.
						// Otherwise they get a size update with the fixed arguments 2 and 0.
						if (payload != null) {
							listener.notifyAppUpdateExtras(name, serviceId, uid, result, payload);
						} else {
							listener.notifyAppUpdateSize(name, serviceId, uid, result, 2, 0);
						}
					}
				}			
			}
		} 
	}
			
	/**
	 * Decode the data and call the registered package with callback. 
	 */
	private void processSbpData(CommandPacket message, CdbRegistry registry, final String name, final byte[] data) {
		
		// Response data is decoded by the service's own registry type, as chosen in
		// addServiceDescriptionList.
		Bundle bundle = registry.decodeBundle(data);
		
		// Undecodable data is handled like an irrecoverable error: the service is stopped and its
		// packages are told it is down.
		if (bundle == null) {
			if (sinkCallback == null) {
				Log.e(LOG_TAG, "CDBsinkCDB in null");
			} else {
				sinkCallback.stopService(message.service);
				handleServiceTerminated(message.service);
			}
		} else {					
			// A get-object reply completes its request here. A subscribe reply's pending entry is
			// left in place, and other packet types are ignored.
			if (message.type == -79) {
				
				if (listener != null) {
					listener.notifyAppUpdateExtras(name, message.service, message.uid, true, bundle);
				}
				removePendingMessage(name, message.packetId);
			} else if (message.type == -77) {
				notifySubscriptionResult(registry, message.service, message.uid, true, bundle);
			}
		}
	}
	
	// Process the response received across the channel.
	private void processResponse(CommandPacket received, byte[] data, CdbRegistry registry) {
		
		// Runs inside onMessageReceived with the lock already held. The packet's flags field
		// carries the result code of the response.
		StringBuilder strBuilder = new StringBuilder();
		// Find the message
		CommandPacket message = findPendingMessage(received.service, received.uid, received.packetId, strBuilder);
		
		// The response matches no pending packet, for example because it arrived after its timeout
		// had already removed the entry.
		if (message == null) {
			Log.d(LOG_TAG, "Could not find Sent Sbp Message");
			Log.d(LOG_TAG, "processResponse Ends");
			return;
		}

		String pkgName = strBuilder.toString();
		
		// If the timeout has already fired, acknowledged is true and this block is skipped. The
		// task has finished by then, so there is nothing to cancel.
		if (message.responded && !message.acknowledged) {
			// the response arrived in time, stop the timeout
			if (message.timeoutTask != null) {
				message.timeoutTask.cancel();
			}
			message.timeoutTask = null;
			message.acknowledged = false;
			message.responded = false;
		}
		
		// The result codes are told apart only by the names in the log messages below.
		switch (received.flags) {
		// Results 1, 2 and 3 end the service completely: it is stopped and every package
		// registered to it is told so.
		case 1:
		case 2: 
		case 3: {
			
			Log.d(LOG_TAG, "ProcessResponse - Irrecoverable error");
			
			if (sinkCallback == null) {
				Log.e(LOG_TAG, "CdbSinkCB is null");
				break;
			}
			
			sinkCallback.stopService(message.service);
			handleServiceTerminated(message.service);
		}
		break;

		// A successful result is handled by the type of the original request. Data is decoded for
		// get and subscribe, set object reports success, and a subscribe without data reports
		// success with no extras.
		case 0: {
			
			// processSbpData decides by the type of the original request, so a data-bearing reply
			// to an unsubscribe or set object is decoded and then ignored.
			if (data != null) {
				processSbpData(message, registry, pkgName, data);
			} else if (message.type == -78) {
				
				if (listener != null) {
					listener.notifyAppUpdate(pkgName, message.service, message.uid, true);
				}
				removePendingMessage(pkgName, message.packetId);
			} else if (message.type == -77) {
				notifySubscriptionResult(registry, received.service, received.uid, true, null);
			} 
		}
		break;
		
		// CONTINUE_ERROR keeps the request alive and starts a new 5000 ms wait. responded=true
		// lets the next response for this packet cancel that wait.
		case 268435456: {
			Log.d(LOG_TAG, "ProcessResponse - CONTINUE_ERROR");
			
			message.timeoutTask = null;
			// The TimerTask is created fresh because a TimerTask instance can be scheduled only
			// once.
			message.responded = true;
			message.acknowledged = false;
			message.timeoutTask = new ResponseTimeoutTask(message);
			timer.schedule(message.timeoutTask, 5000L);
		}
		break;
		
		// These two results are only logged. The packet stays pending with its timer already
		// cancelled, so nothing more is reported for it.
		case 268435459:  
		case 268435460: {
			Log.d(LOG_TAG, "ProcessResponse - WRONG_SUBSCRIPTIONTYPE or  WRONG_SUBSCRIPTIONINTERVAL");						
		}
		break;
		
		// NOTAVAILABLE on a subscribe removes the request and immediately sends an unsubscribe
		// followed by a new subscribe. Both are stored as pending under the same package with no
		// timeout, and each takes its own packet id.
		case 268435462: {
			Log.d(LOG_TAG, "ProcessResponse - NOTAVAILABLE");
			
			if (sinkCallback == null) {
				Log.e(LOG_TAG, "CdbSinkCB is null");
				break;
			}
			
			// After the cancel block above, responded is false whenever the request was still
			// waiting. A request re-armed by CONTINUE_ERROR is in the same state by this point.
			if (message.type == -77 && !message.responded) {
				removePendingMessage(pkgName, message.packetId);
				ServiceDescription service = registry.getCurrentService();
				CommandPacket packet = new CommandPacket();
				ByteBuffer buff = buildMessage((byte) -76, message.uid, 0, null, packet);
				addPendingMessage(pkgName, packet);
				sinkCallback.sendServicePayload(message.service, service.accessFlags, buff);
				packet = new CommandPacket();				
				buff = buildMessage((byte) -77, message.uid, 0, null, packet);
				addPendingMessage(pkgName, packet);
				sinkCallback.sendServicePayload(message.service, service.accessFlags, buff);					
			}
		}
		break;
		
				
		// The request was cancelled successfully, so only its pending entry is dropped.
		case 268435467:	{
			Log.d(LOG_TAG, "ProcessResponse - CANCELLED_SUCCESSFUL");
			removePendingMessage(pkgName, message.packetId);
		}
		break;
		
		// The write was refused: the package is told that its set object failed.
		case 268435468: {
			Log.d(LOG_TAG, "ProcessResponse - WRITE_NOTALLOWED");
			message.responded = false;
			
			if (listener != null) {
				listener.notifyAppUpdate(pkgName, message.service, message.uid, false);
			}
			
			removePendingMessage(pkgName, message.packetId);
		}
		break;
		
		// The peer already has a command pending. Get and set requests report failure, and the
		// entry is removed for any type.
		case 268435464: {
			Log.d(LOG_TAG, "ProcessResponse - COMMAND_ALREADY_PENDING");
			
			message.responded = false;
			if (listener != null) {
				if (message.type == -79) {
					listener.notifyAppUpdateExtras(pkgName, message.service, message.uid, false, null);
				} else if (message.type == -78) {
					listener.notifyAppUpdate(pkgName, message.service, message.uid, false);
				}
			}
			
			removePendingMessage(pkgName, message.packetId);
		}
		break;
		
		default:
			break;
		}
		
		Log.d(LOG_TAG, "processResponse Ends");
	}
	
	//	*** Pending Message management functions ***

	private void addPendingMessage(final String target, CommandPacket packet) {

		// Creates the package's inner table on its first packet. A packet with an id already
		// present replaces the older one, and after dispose this does nothing.
		if (pendingMessages != null) {
			if (pendingMessages.containsKey(target)) {
				Hashtable<Short, CommandPacket> ids = pendingMessages.get(target);

				if (ids != null) {
					ids.put(packet.packetId, packet);
				}
			} else {
				Hashtable<Short, CommandPacket> list = new Hashtable<Short, CommandPacket>();
				list.put(packet.packetId, packet);
				pendingMessages.put(target, list);
			}
		}
	}
	
	/**
	 * An unknown package or id is a no-op. The inner table stays in place even when it becomes
	 * empty.
	 */
	private void removePendingMessage(final String target, final short packetId) {
		if (pendingMessages != null) {
			Hashtable<Short, CommandPacket> ids = pendingMessages.get(target);
			if (ids != null) {
				ids.remove(packetId);
			}
		}
	}
	
	
	// check if service is accessible
	private boolean isServiceAccessible(final int uid, final byte serviceAccess) {
		// check protection type
		if (1 == (serviceAccess & 1)) {
			// Bit 0 of the service's access flags opens the service to every caller, whatever uid
			// holds.
			return true;
		}

		// Checks the bits worth 2, 4 and 8, and grants access when both uid and the service flags
		// have the same one set. Example: uid 4 and flags 6 share bit 4, so access is granted; uid
		// 1 and flags 6 share none, so it is denied.
		for (int accesslevel = 0x00000002; accesslevel <= 8; accesslevel *= 2)
		{
			// The caller has this access level
			if (accesslevel == (uid & accesslevel)) {
				// Access is permitted 
				if(accesslevel == (accesslevel & serviceAccess)) {
					return true;
				}
			}
		}
		
		// None of the bits worth 1, 2, 4 or 8 matched.
		return false;
	}
	
	/**
	 * The bit worth 2 in securityFlags selects the secure variant when startService is called.
	 */
	private boolean isServiceSecure(ServiceDescription description) {
		return (2 == (description.securityFlags & 2));
	}

	/**
	 * Drops this service's packets from every package's table. Packets of other services stay, and
	 * the timers of removed packets are not cancelled here.
	 */
	private void removeMessagesForService(final short serviceId) {

		Enumeration<Hashtable<Short, CommandPacket>> lists = pendingMessages.elements();
		while (lists.hasMoreElements()) {
			Hashtable<Short, CommandPacket> messageList = lists.nextElement();
			// Iterating over a copy lets entries be removed from messageList inside the loop.
			List<CommandPacket> packetList = new ArrayList<CommandPacket>(messageList.values());
			for (CommandPacket packet: packetList) {
				if (packet.service == serviceId) {
					messageList.remove(packet.packetId);
				}
			}
		}
	}

	// Check supported object ids by us.
	private boolean isKnownObjectId(int objectId) {

		// Only these three object ids are accepted. Get, set, subscribe and unsubscribe reject any
		// other id, and onMessageReceived ignores responses for it.
		boolean result = false;
		
		switch (objectId) {
		case -1660374627: 
		case 179062080: 
		case 1462396001:
			result = true;
			break;
		
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * Sends an alive request with uid 0 and stores it under "default". A matching acknowledgement
	 * in onMessageReceived cancels it; without one, the timeout task stops the service. Callers
	 * hold the lock.
	 */
	private void sendAliveRequest(short serviceId) {
		
		Log.d(LOG_TAG, "sendAliveRequest");
		
		CommandPacket packet = new CommandPacket();
		packet.service = serviceId;
		CdbRegistry registry = serviceHandlers.get(serviceId);
		
		if (registry == null){
			return;
		}
		
		ServiceDescription service = registry.getCurrentService();
		
		if (service == null || sinkCallback == null){
			return;
		}
		
		// The packet is sent before it is stored. The lock is held, so a reply handled by
		// onMessageReceived waits until the entry exists.
		ByteBuffer data = buildMessage((byte) -75, 0, 0, null, packet);
		sinkCallback.sendServicePayload(serviceId, service.accessFlags, data);
		
		// Alive requests belong to no package, so the fixed key "default" groups them.
		addPendingMessage("default", packet);
		
		packet.timeoutTask = new ResponseTimeoutTask(packet);
		timer.schedule(packet.timeoutTask, 5000L);
	}
	
	// Wrapper methods to acquire and release lock on a critical data member to avoid possible 
	// concurrency issues.
	
	private boolean acquireLock() {
		// Returns false only if the thread is interrupted while waiting. Callers then skip their
		// work and must not call releaseLock.
		boolean result = true;
		try {
			lock.acquire(); 
		} catch (InterruptedException e) {
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Semaphore.release does not check the owner. Each call must follow exactly one successful
	 * acquireLock, or an extra permit would let two threads in at once.
	 */
	private void releaseLock() {
		lock.release();
	}
	
	/**
	 * Called with the lock held. It clears any pending restart for the service, drops its pending
	 * packets, tells each registered package the service is down and forgets the registrations.
	 */
	private void handleServiceTerminated(final short serviceId) {

		if (pendingServiceIds != null && pendingServiceIds.contains(serviceId)) {
			// Short.valueOf forces List.remove(Object). A plain short would widen to int and call
			// remove(int index) instead.
			pendingServiceIds.remove(Short.valueOf(serviceId));
		}

		if (serviceHandlers != null) {
			CdbRegistry registry = serviceHandlers.get(serviceId);

			if (registry == null) {
				Log.d(LOG_TAG, "onServiceTerminated :: service is unknown");
			} else {
				List<String> names = registry.getServiceNames(serviceId);

				if (names == null) {
					Log.d(LOG_TAG, "onServiceTerminated:: DataServiceMgrList is null");
				} else {
					for (String name : names) {
						if (name != null) {
							// Repeated for each name but idempotent: after the first pass the
							// service has no pending packets left.
							removeMessagesForService(serviceId);

							if (listener != null) {
								listener.notifyAppState(name, serviceId, false);
							}
							Log.d(LOG_TAG, "On registration failed CallBack Called");
						}
					}
					// Only reached when registered names exist; otherwise the registry keeps its
					// service key.
					registry.removeServiceKey(serviceId);
				}
			}
		}
	}

	// return the service description for the requested service id.
	public ServiceDescription getServiceDescription(short serviceId) {
		
		// Takes no lock because registerToService and onServiceTerminated call it while holding
		// the non-reentrant semaphore. Locking here would block them forever.
		ServiceDescription service = null;

		if (serviceHandlers != null && !serviceHandlers.isEmpty()) {
			CdbRegistry registry = serviceHandlers.get(serviceId);

			if (registry != null) {
				service = registry.getCurrentService();
			}
		}

		return service;
	}
	
	// Returns the list of services that are accessible with the given access flags.
	public List<Bundle> getServiceList(final int uid) {

		// Returns one Bundle per service whose access flags admit uid, as checked by
		// isServiceAccessible. The list is empty when no services are known or the wait was
		// interrupted.
		List<Bundle> list = new ArrayList<Bundle>();
		boolean release = false;

		if (acquireLock()) {
			if (serviceHandlers != null) {
				if (serviceHandlers.isEmpty()) {
					release = true;
				} else {
					// A snapshot of the registries, taken before reading each current service
					// description.
					List<CdbRegistry> serviceRegs = new ArrayList<CdbRegistry>(serviceHandlers.values());

					for (CdbRegistry cdbRegistry : serviceRegs) {
						if (cdbRegistry != null) {

							ServiceDescription service = cdbRegistry.getCurrentService();

							if (service != null) {
								if (isServiceAccessible(uid, service.accessFlags)) {
									Bundle info = new Bundle();
									info.putInt("VERSION_MAJOR", service.versionMajor);
									info.putInt("VERSION_MINOR", service.versionMinor);
									info.putInt("SERVICE_ID", service.serviceId);
									info.putString("SERVICE_NAME", service.serviceName);
									list.add(info);
									Log.d(LOG_TAG, "Service Id is " + service.serviceId + "ServiceName is "
											+ service.serviceName + "Configuration is  " + service.securityFlags);
								} else {
									Log.d(LOG_TAG, "Serice: " + service.serviceName + " is not accessible by this application");
								}
							}
						}
					}
					release = true;
				}
			} else {
				release = true;
			}
		}

		if (release) {
			releaseLock();
		}
		
		return list;
	}
	
	/**
	 * Empties and nulls the collections and the callback. Later calls see null fields and return
	 * early where they check for them.
	 */
	public void dispose() {

		// The result of acquireLock is not checked here, so an interrupt still leads to the
		// release at the end.
		acquireLock();

		sinkCallback = null;
		
		if (pendingServiceIds != null) {
			pendingServiceIds.clear();
			pendingServiceIds = null;
		}

		if (pendingMessages != null) {
			Collection<Hashtable<Short, CommandPacket>> vals = pendingMessages.values();
			// Clearing the values view also empties pendingMessages itself.
			vals.clear();
			pendingMessages.clear();
			pendingMessages = null;
		}

		if (serviceHandlers != null) {
			List<CdbRegistry> regsList = new ArrayList<CdbRegistry>(serviceHandlers.values());
			for (CdbRegistry reg : regsList) {
				reg.clear();
			}
			serviceHandlers.clear();
			serviceHandlers = null;
		}

		// Timer.cancel discards every scheduled timeout. A task that is already running waits for
		// the lock and then works on the nulled state.
		timer.cancel();

		releaseLock();
	}
	
	/**
	 * Forgets everything held for a package: its pending packets, without cancelling their timers,
	 * and its name in every service registry. No service is stopped here.
	 */
	public void removeClient(final String name) {
		
		acquireLock();
		
		if (pendingMessages != null) {
			pendingMessages.remove(name);
		}
		
		if (serviceHandlers != null) {
			List<CdbRegistry> regsList = new ArrayList<CdbRegistry>(serviceHandlers.values());
			for (CdbRegistry reg: regsList) {
				reg.removeServiceNames(name);
			}
		}
		
		releaseLock();
	}
	
	/**
	 * Unregisters target from the service. Only when no registered package remains is the service
	 * stopped on the peer and its registration removed.
	 */
	public void stopService(final String target, final int serviceId) {

		Log.d(LOG_TAG, "stopService");
		
		// The cast keeps the low 16 bits of serviceId, the same width used as the registry key.
		short sid = (short)serviceId;
		boolean release = false;

		if (acquireLock()) {

			if (serviceHandlers == null) {
				release = true;
			} else {
				CdbRegistry registry = serviceHandlers.get(sid);

				if (registry == null) {
					Log.d(LOG_TAG, "Invalid Service ID");
					release = true;
				} else {
					List<String> names = registry.getServiceNames(sid);

					if (names == null) {
						release = true;
					} else {
						names.remove(target);

						// Emptiness is checked after removing target, so the last package to leave
						// triggers stopService.
						if (names.isEmpty()) {
							Log.d(LOG_TAG, "stopService : before stop service");

							if (sinkCallback == null) {
								Log.e(LOG_TAG, "CdbSinkCB is null");
								release = true;
							} else {
								sinkCallback.stopService(sid);
								registry.removeServiceKey(sid);
								removeMessagesForService(sid);
								release = true;
							}
						} else {
							// With other packages still registered, the service keeps running, but
							// pending packets for it are dropped for every package.
							removeMessagesForService(sid);
							release = true;
						}
					}
				}
			}
		}
		
		if (release) {
			releaseLock();
		}
		
		Log.d(LOG_TAG, "stopService: Ends success");
	}
	
	
	//************************************************************************************************************************
	//                                                                 MirrorLinkServer APIS                                                                     
	//************************************************************************************************************************
	
	/**
	 * Subscribe for object changes. When an object change is made resulting in modification in object content/size of a target object, only
	 * the registered package would be notified about the same.
	 *  
	 * @param  serviceId Identifier of the service on the target where the IncomingMessage shall be sent.
	 * @param  objectId  ObjectID to be subscribed.
	 */
	public void subscribeObject(final String target, final int serviceId, final int objectId) {
		
		// Subscribes target to an object. The first package sends a subscribe packet; later
		// packages join the existing subscription. Failures, and joins to an already answered
		// subscription, are reported through notifyAppUpdateSize on a new thread.
		Log.d(LOG_TAG, "subscribeObject");
		
		// Set to 1 on outcomes that must be reported to the listener; status then carries the
		// result passed to it.
		int bVal = 0;
		boolean release = true;
		boolean status = false;
		
		short sid = (short)serviceId;

		compare_exchange: {

		// Without the permit there is nothing to release, so release is turned off for this path
		// only.
		if (!acquireLock()) {
			status = false;
			release = false;
			break compare_exchange;
		}

		if (serviceHandlers == null) {
			status = false;
			break compare_exchange;
		}

		CdbRegistry reg = serviceHandlers.get(sid);

		// An unknown service or unsupported object id is reported as a failure.
		if (reg == null || !isKnownObjectId(objectId)) {
			status = false;
			bVal = 1;
			break compare_exchange;
		}

		List<String> names = reg.getServiceNames(sid);

		// Only a package already registered through registerToService may subscribe.
		if (names == null || !names.contains(target)) {
			Log.d(LOG_TAG, "Not Registered service");
			status = false;
			break compare_exchange;
		}

		// Each subscribe also sends an alive request, so a service that no longer answers is
		// stopped after its timeout.
		sendAliveRequest((short)serviceId);
		List<String> names2 = reg.getNamesByKey(objectId);

		// No package subscribes to this object yet, so a subscribe packet is built with the object
		// id in the uid field.
		if (names2 == null) {
			CommandPacket packet = new CommandPacket();
			packet.service = sid;
			packet.payload = null;

			ServiceDescription service = reg.getCurrentService();

			if (service == null || sinkCallback == null) {
				Log.e(LOG_TAG, "CdbSinkCB is null or service description is null");
				status = false;
				break compare_exchange;
			}

			ByteBuffer data = buildMessage((byte) -77, objectId, 0, null, packet);
			status = sinkCallback.sendServicePayload(sid, service.accessFlags, data);

			if (!status) {
				bVal = 1;
				break compare_exchange;
			} else {
				packet.timeoutTask = new ResponseTimeoutTask(packet);
				addPendingMessage(target, packet);
				
				Log.d(LOG_TAG, "Sending Sbp Message:" + packet);
				names2 = new ArrayList<String>();
				// The object id stays in the integer keys until a response or timeout reaches
				// notifySubscriptionResult, which marks the subscription as in flight.
				reg.addIntKey(objectId);
				timer.schedule(packet.timeoutTask, 5000L);
			}

		} else if (names2.contains(target)) {
			// A second subscribe from the same package is ignored and reports nothing.
			status = false;
			break compare_exchange;
		} else {
			// Joining an existing subscription. If the object id is no longer in flight, the first
			// response has already arrived, so this package is answered at once with success.
			// Otherwise it is answered together with the others when the response arrives.
			List<Integer> keys = reg.getIntKeys();

			if (keys != null && !keys.contains(objectId)) {
				bVal = 1;
			}
			status = true;
		}

		// Reached only when no break occurred: target is appended to the object's subscriber list
		// and stored back.
		names2.add(target);
		reg.setNamesByKey(objectId, names2);

		} // closing
		
		// The listener runs on its own thread without the lock, and may start before the lock is
		// released below.
		if (bVal == 1 && listener != null) {
			
			Log.d(LOG_TAG, "subscribeObject : notify listener");
			
			final boolean msg = status;
			new Thread(new Runnable() {							
				@Override
				public void run() {											
					listener.notifyAppUpdateSize(target, serviceId, objectId, msg, 2, 0);
				}
			}).start();
		}	
		
		if (release) {
			releaseLock();
		}
		
		Log.d(LOG_TAG, "subscribeObject : ends success");
	}
	
	
	/**
	 * Register the Services to CDBServer.
	 * 
	 * @param serviceID ServiceID of the started service 
	 * @param	versionMajor Major version number of the started service. 
	 * @param	versionMinor	Minor version number of the started service.
	 */
	public void registerToService(final String target, final int serviceID, final int versionMajor, final int versionMinor) {

		// Registers target with a service. The first package starts the service on the peer; later
		// ones join it. Failures, and joins to a service that has already started, are reported
		// through notifyAppState on a new thread.
		boolean bStart = false;
		boolean release = true;
		boolean status = false;

		short serviceId = (short)serviceID;
		
		compare_exchange: {
		
		if (!acquireLock()) {
			status = false;
			release = false;
			break compare_exchange;
		}

		if (serviceHandlers == null) { 
			status = false;
			break compare_exchange;
		}

		CdbRegistry reg = serviceHandlers.get(serviceId);

		// An unknown service id is reported to the package as a failed start.
		if (reg == null) {
			Log.d(LOG_TAG, "Unknown Service ID");
			status = false;
			bStart = true;
			break compare_exchange;
		}

		List<String> names = reg.getServiceNames(serviceId);

		// No package is registered yet, so the service must be started on the peer before target
		// can be added.
		if (names == null) {

			if (sinkCallback == null) {
				Log.e(LOG_TAG, "CdbSinkCB is null");
				status = false;
				break compare_exchange;
			}

			ServiceDescription service = getServiceDescription(serviceId);

			if (service == null) {
				Log.e(LOG_TAG, "Cannot find the service description for service id " + serviceID);
				status = false;
				break compare_exchange;
			}

			// Major and minor are compared separately. Against a service offering 2.0, a request
			// for 1.0 passes and 1.5 is rejected because its minor 5 exceeds 0; a version mismatch
			// is not reported to the listener.
			if (versionMajor > service.versionMajor || versionMinor > service.versionMinor) {
				Log.d(LOG_TAG, "Version Mismatch");
				status = false;
				break compare_exchange;
			}
			
			boolean bSecure = isServiceSecure(service);
			Log.d(LOG_TAG, "before call startService");
			// The version numbers are narrowed to bytes for the call. A failed start is reported
			// to the listener as false.
			status = sinkCallback.startService(serviceId, (byte)versionMajor, (byte)versionMinor, bSecure, service.serviceName);

			if (!status) {
				bStart = true;
				break compare_exchange;
			}

			names = new ArrayList<String>();
			// The id stays in the registry's service ids until onServiceStarted confirms it, and
			// getObject refuses requests during that time.
			reg.addServiceId(serviceId);
		} else if (names.contains(target)) {
			status = false;
			break compare_exchange;
		} else {
			// If the service is no longer starting, it is already up and the joining package is
			// told so at once. Otherwise onServiceStarted notifies every registered name, this one
			// included.
			List<Short> ids = reg.getServiceIds();

			if (ids != null && !ids.contains(serviceId)) {
				bStart = true;
			}
			status = true;
		}

		names.add(target);
		reg.setServiceNames(serviceId, names);

		} // closing
		    
		// As in subscribeObject, the callback runs on a new thread without holding the lock.
		if (bStart && listener != null) {
			
			Log.d(LOG_TAG, "registerToService thread - notify listener ");
			
			final boolean msg = status;
			new Thread(new Runnable() {							
				@Override
				public void run() {											
					listener.notifyAppState(target, serviceID, msg);
				}
			}).start();
		}

		if (release) {
			releaseLock();
		}
		
		Log.d(LOG_TAG, "register call ends success");
	}
	
	
	/**
	 * Writes the data in the target object. 
	 * 
	 * @param target Package name
	 * @param  serviceID Identifier of the service on the target where the IncomingMessage shall be sent.
	 * @param  objectId  ObjectID to be written.
	 * @param  data The content to be written into the object.
	 */
	public void setObject(final String target, final int serviceID, final int objectId, final Bundle data) {
		
		// Writes a Bundle to an object. getout plays the role of release, and bVal set to 1 means
		// failure is reported through notifyAppUpdate on a new thread.
		Log.d(LOG_TAG, "setObject");
		
		int bVal = 0;
		boolean getout = false;
		boolean status = false;

		short serviceId = (short)serviceID;
		
		compare_exchange: {
		
		// A null Bundle returns before the lock is taken, and nothing is reported.
		if (data == null) {
			status = false;
			getout = false;
			break compare_exchange;
		}

		if (!acquireLock()) {
			status= false;
			getout = false;
			break compare_exchange;
		}

		if (serviceHandlers == null) {
			status = false;
			getout = true;
			break compare_exchange;
		}

		CdbRegistry reg = serviceHandlers.get(serviceId);

		// An unknown service or unsupported object id is reported as a failure.
		if (reg == null || !isKnownObjectId(objectId)) {
			status = false;
			bVal = 1;
			getout = true;
			break compare_exchange;
		}

		// Encoding is done by the service's own registry type.
		byte[] payload = reg.encodeBundle(data);
		CommandPacket packet = new CommandPacket();
		packet.service = serviceId;
		packet.payload = data;

		ServiceDescription service = reg.getCurrentService();

		if (service == null) {
			status = false;
			getout = true;
			break compare_exchange;
		}

		// payloads larger than 8100 bytes are sent in chunks
		if (payload.length > 8100) {

			// The copy exists so the payload can be read back in consecutive chunks; its position
			// is reset to 0 before the first read.
			ByteBuffer buffer = ByteBuffer.allocate(payload.length);
			buffer.put(payload);
			((Buffer) buffer).position(0);

			// start counts bytes already sent. Example: a 20000-byte payload goes out as 8100,
			// 8100 and 3800 bytes, ending when start reaches 20000.
			int start = 0;
			int size = 8100;

			while (true) {

				byte[] chunk = new byte[size];
				buffer.get(chunk);
				// Every chunk reuses the same packet, so each gets a new packet id. The pending
				// entry stored below keeps only the id of the last chunk.
				ByteBuffer data2 = buildMessage((byte) -78, objectId,
						2, chunk, packet);
				
				status = sinkCallback.sendServicePayload(serviceId, service.accessFlags, data2);

				if (!status) {
					break;
				} else {
					// The loop stops at the first chunk that fails to send, leaving status false.
					start += size;

					if (start == payload.length) {
						break;
					} else {
						size = payload.length - start;
						if (size > 8100) {
							size = 8100;
						}
					}
				}
			}
		} else {
			ByteBuffer buff2 = buildMessage((byte) -78, objectId,
					2, payload, packet);
			status = sinkCallback.sendServicePayload(serviceId, service.accessFlags, buff2);
		}

		// One timeout covers the whole write. Success is reported later from processResponse, and
		// failure is reported now.
		if (!status) {
			bVal = 1;
			getout = true;
		} else {
			packet.timeoutTask = new ResponseTimeoutTask(packet);
			addPendingMessage(target, packet);
			timer.schedule(packet.timeoutTask, 5000L);
			getout = true;
		}

		} // closing
		    
		if (bVal == 1 && listener != null) {
			
			Log.d(LOG_TAG, "setObject: notify ");
			
			final boolean msg = status;
			new Thread(new Runnable() {							
				@Override
				public void run() {											
					listener.notifyAppUpdate(target, serviceID, objectId, msg);
				}
			}).start();
		}
		
		// Stays false only for a null Bundle or an interrupted acquire, the two exits taken
		// without holding the lock.
		if (getout) {
			releaseLock();
		}
	}
	
	
	/**
	 * Replaces the known services with the given list and notifies the listener about them.
	 * 
	 * @param list The list containing the services connected at the start.
	 */
	public void addServiceDescriptionList(final List<ServiceDescription> list) {

		// Replaces all registries with the given descriptions and reports them to the listener. A
		// null or empty list leaves everything unchanged and reports nothing.
		Log.d(LOG_TAG, "addServiceDescriptionList");

		List<Bundle> bundles = new ArrayList<Bundle>();
		
		if (list != null && !list.isEmpty()) {
			if (acquireLock()) {
								
				// The old registries, and with them all package registrations and subscriptions,
				// are discarded. Pending packets are kept.
				serviceHandlers.clear();

				for (ServiceDescription service : list) {
					if (service != null) {
						
						final CdbRegistry newObj;
						// The service name, compared case-insensitively, selects the registry
						// subclass that encodes and decodes its data. The gps name is also
						// rewritten to its lowercase form.
						if (service.serviceName.compareToIgnoreCase("com.mirrorlink.gps") ==0) {
							newObj = new CdbRegistryImpl();
							service.serviceName = "com.mirrorlink.gps";
						} else if (service.serviceName.compareToIgnoreCase("com.mirrorlink.location")==0) {
							newObj = new ServiceCodec();
						} else {
							newObj = new CdbRegistry();
						}
						
						newObj.setCurrentService(service);
						// Keyed by service id, so a later description with the same id replaces an
						// earlier one.
						serviceHandlers.put(service.serviceId, newObj);

						Log.d(LOG_TAG, "Add service " + service.serviceName + ", Size of list is " + serviceHandlers.size());
						Bundle bundle = new Bundle();
						bundle.putInt("VERSION_MAJOR", service.versionMajor);
						bundle.putInt("VERSION_MINOR", service.versionMinor);
						bundle.putInt("SERVICE_ID", service.serviceId);
						bundle.putString("SERVICE_NAME", service.serviceName);
						bundles.add(bundle);
					}
				}

				// Unlike the request methods, this listener call is made inline while the lock is
				// held.
				if (listener != null) {
					listener.notifyAppList(bundles);
				}

				releaseLock();
			}
		}

	}
	
	
	/**
	 * Processes a message received for the given service.
	 *
	 * @param buffer Data received from the channel
	 */
	public void onMessageReceived(final short serviceId, final ByteBuffer buffer) {

		// Parses the header into a new packet; the rest of the buffer is returned as the payload.
		// Parsing happens before the lock is taken.
		CommandPacket packet = new CommandPacket();
		packet.service = serviceId;
		ByteBuffer payload = packet.parse(buffer);

		// Messages are dropped when the callback is gone or the service id is unknown, and the
		// lock is released on each exit.
		if (acquireLock()) {

			if (sinkCallback == null) {
				releaseLock();
				Log.e(LOG_TAG, "CdbSinkCB is null");
				return;
			}

			CdbRegistry registry = serviceHandlers.get(serviceId);

			if (registry == null) {
				releaseLock();
				return;
			}

			switch (packet.type) {
			case -73: { // authentication request
				// An authentication request is answered only when its packet id is one this side
				// has already issued. The response reuses that id, the uid and the payload length.
				if (packet.packetId < sequenceNumber) {
					CommandPacket packet2 = new CommandPacket();
					packet2.packetId = packet.packetId;
					ServiceDescription service = registry.getCurrentService();
					ByteBuffer buff = buildMessage((byte) -72, packet.uid,
							packet.payloadLength, null, packet2);
					sinkCallback.sendServicePayload(serviceId, service.accessFlags, buff);
					Log.d(LOG_TAG, "Sending Authentication Response");
				}
			}
			break;

			// An acknowledgement stops the request's timeout and removes its pending entry. This
			// is how an alive request is completed.
			case -74: {
				
				StringBuilder strBuilder = new StringBuilder();
				// Find the message
				CommandPacket message = findPendingMessage(packet.service, packet.uid, packet.packetId, strBuilder);

				if (message == null) {
					Log.d(LOG_TAG, "Could not find sent msg");
					break;
				}

				if (message.responded && !message.acknowledged) {
					// the response arrived in time, stop the timeout
					if (message.timeoutTask != null) {
						message.timeoutTask.cancel();
					}
					message.timeoutTask = null;
					message.acknowledged = false;
					message.responded = false;
				}		
				
				// Runs even when the timeout has already fired, so a late acknowledgement still
				// clears the entry.
				removePendingMessage(strBuilder.toString(), message.packetId);
			}
			break;

			case -71: {
				// For responses the uid field carries the object id, so only the three supported
				// objects are processed.
				if (isKnownObjectId(packet.uid)) {
					if (payload == null) {
						processResponse(packet, null, registry);
					} else {
						// A payload beginning with the int 0 followed by the int 2 ends the
						// service. Any other payload is passed on as response data.
						if (payload.getInt() == 0 && payload.remaining() >= 4 && payload.getInt() == 2) {
							sinkCallback.stopService(serviceId);
							handleServiceTerminated(serviceId);
						} else {
							// array() hands over the backing array as a whole, so the ints read by
							// the check above do not shorten it.
							processResponse(packet, payload.array(), registry);
						}
					}
				}
			}
			break;

			default:
				break;

			}

			releaseLock();
		}
	}
	
	
	/**
	 *  Notification about the services being up or down. onServiceStarted callback is called from IVI side when 
	 *  the services are connected this call shall be made. onServiceStarted receives the status of the IVI service. 
	 *
	 */
	public void onServiceStarted (final short serviceId, final boolean status) {

		// Completes a start requested by registerToService or by a restart. Every registered
		// package is told the outcome; on failure the service's pending packets and registrations
		// are dropped.
		Log.d(LOG_TAG, "onServiceStarted");
		
		boolean release = false;

		compare_exchange: {
		if (acquireLock()) {
			CdbRegistry registry = serviceHandlers.get(serviceId);

			if (registry == null) {
				Log.d(LOG_TAG, "onServiceStarted::Service is Unknown");
				release = true;
			} else {

				// A successful restart ends here silently, because its packages were never told
				// the service went down. A failed restart falls through and reports false to them.
				if (pendingServiceIds != null && pendingServiceIds.contains(serviceId)) {
					pendingServiceIds.remove((Short)serviceId);
					if (status) {
						release = true;
						break compare_exchange;
					}
					
				}

				List<String> names = registry.getServiceNames(serviceId);

				if (names == null) {
					Log.d(LOG_TAG, "onServiceStarted:: DataService mgr is null");
					release = true;
				} else {
					// Removing the id ends the starting state, so getObject accepts requests for
					// the service again.
					List<Short> ids = registry.getServiceIds();

					if (ids != null && ids.contains(serviceId)) {
						registry.removeServiceId(serviceId);
					}

					for (String name : names) {
						if (name != null) {
							if (!status) {
								removeMessagesForService(serviceId);
							}

							if (listener != null) {
								listener.notifyAppState(name, serviceId, status);
							}
						}
					}

					// After a failed start the registration key is removed, so the next
					// registerToService starts the service again.
					if (!status) {
						registry.removeServiceKey(serviceId);
					}
					
					release = true;
				}
			}
		}
		} // closing
		
		if (release) {
			releaseLock();
		}
		
		Log.d(LOG_TAG, "onServiceStarted Ends");
	}
	
	
	/**
	 * Unsubscribe object for a target SBPServer.
	 *
	 * @param target Package name
	 * @param serviceID Integer value of service Id
	 * @param objectId Object id to be unsubscribed.
	 */
	public void unsubscribeObject(final String target, final int serviceID, final int objectId) {
			
		// Removes target from an object's subscribers. Only when the last one leaves is an
		// unsubscribe packet sent, with a 5000 ms timeout if the send succeeds.
		Log.d(LOG_TAG, "unsubscribeObject");
		
		boolean release = false;

		short serviceId = (short)serviceID;
		
		compare_exchange: {
			
		if (!acquireLock()) {
			release = false;
			break compare_exchange;
		}

		if (serviceHandlers == null) {
			release = true;
			break compare_exchange;
		}

		CdbRegistry reg = serviceHandlers.get(serviceId);

		if (reg == null) {
			release = true;
			break compare_exchange;
		}

		if (!isKnownObjectId(objectId)) {
			release = true;
			break compare_exchange;
		}

		List<String> names = reg.getNamesByKey(objectId);

		if (names == null || !names.contains(target)) {
			Log.d(LOG_TAG, "DataServiceMgrList is null or empty");
			release = true;
			break compare_exchange;
		}

		// While other packages remain subscribed, nothing is sent to the peer.
		names.remove(target);

		if (!names.isEmpty()) {
			release = true;
			break compare_exchange;
		}

		// Local records are cleared before sending, so a failed send still leaves this side
		// unsubscribed.
		reg.removeNamesByKey(objectId);
		reg.removeIntKey(objectId);

		CommandPacket packet = new CommandPacket();
		packet.service = serviceId;
		packet.payload = null;

		ServiceDescription service = reg.getCurrentService();

		if (service == null) {
			release = true;
			break compare_exchange;
		}

		if (sinkCallback == null) {
			Log.e(LOG_TAG, "CdbSinkCB is null");
			release = true;
			break compare_exchange;
		}

		// The object id goes in the uid field, as for subscribe.
		ByteBuffer data = buildMessage((byte) -76, objectId, 0, null, packet);
		
	    // A failed send is only skipped: nothing is stored and nothing is reported.
	    if (sinkCallback.sendServicePayload(serviceId, service.accessFlags, data)) {
			packet.timeoutTask = new ResponseTimeoutTask(packet);
			addPendingMessage(target, packet);	
			timer.schedule(packet.timeoutTask, 5000L);
		}	
	    release = true;
		
		} // closing
		
		if (release) {
			releaseLock();
		}
			
		Log.d(LOG_TAG, "unsubscribeObject: ends");
	}
	
	
	/**
	* When service on the target device is terminated or communication is to it is broken, then onServiceTerminated to inform the appropriate package that appropriate 
	* service is down.
	* 
	* @param serviceId ServiceId of the service.
	* @param restart Flag to specify whether this a external service termination or comm layer got disconnected.
	*/
	public void onServiceTerminated (final short serviceId, final boolean restart) {
		
		// With restart set, the service is started again and its packages stay registered; the
		// outcome arrives through onServiceStarted. Without it, the service is torn down at once.
		Log.d(LOG_TAG, "onServiceTerminated");
		
		boolean release = false;
		
		if (acquireLock()) {
			if (restart) {

				if (pendingServiceIds == null) {
					pendingServiceIds = new ArrayList<Short>();
				}

				// Recording the id lets onServiceStarted treat a successful restart as silent.
				pendingServiceIds.add(serviceId);

				ServiceDescription service = getServiceDescription(serviceId);

				if (service == null) {
					release = true;
				} else if (sinkCallback == null) {
					Log.e(LOG_TAG, "CdbSinkCB is null");
					release = true;
				} else {
					boolean bSecure = isServiceSecure(service);
					// The start uses the version and security bit from the stored description, not
					// the versions packages asked for.
					sinkCallback.startService(serviceId, service.versionMajor, service.versionMinor, bSecure, service.serviceName);	
					release = true;
				}

			} else {
				// A termination without restart clears the service's registrations and notifies
				// its packages.
				handleServiceTerminated(serviceId);
				release = true;
			}
		}
		
		if (release) {
			releaseLock();
		}
		
		Log.d(LOG_TAG, "onServiceTerminated Ends");		
	}
	
	
	/**
	 * Retrieves the contents of the target object. The application has to be registered id on Server.
	 *
	 * @param target Package name
	 * @param serviceID Service id of the object.
	 * @param objectId The object for which the data has to be received.
	 */
	public void getObject(final String target, final int serviceID, final int objectId) {
				
		// Sends a get-object request for a registered package. The result arrives through
		// processResponse or the timeout, and an immediate failure goes to notifyAppUpdateExtras
		// on a new thread.
		Log.d(LOG_TAG, "getObject, object id is " + objectId);
		
		// Starts true, so every exit that does not clear it reports failure to the listener. That
		// covers an unknown service or object, an unregistered package, a service still starting
		// and a failed send.
		boolean bVal = true;
		boolean release = false;
		
		short serviceId = (short)serviceID;
		
		compare_exchange: {
		
		if (!acquireLock()) {
			bVal = false;
			release = false;
			break compare_exchange;
		}

		if (serviceHandlers == null) {
			bVal = false;
			release = true;
			break compare_exchange;
		}

		CdbRegistry reg = serviceHandlers.get(serviceId);

		if (reg == null) {
			release = true;
			break compare_exchange;
		}

		if (!isKnownObjectId(objectId)) {
			release = true;
			break compare_exchange;
		}

		List<String> names = reg.getServiceNames(serviceId);

		if (names == null || !names.contains(target)) {
			release = true;
			break compare_exchange;
		}

		List<Short> serviceList = reg.getServiceIds();

		// A service still waiting for onServiceStarted refuses reads. The package is told the
		// request failed.
		if (serviceList.contains(serviceId)) {
			release = true;
			break compare_exchange;
		}

		CommandPacket packet = new CommandPacket();
		packet.service = serviceId;
		packet.payload = null;

		// The packet is built before the checks below, so a rejected request still consumes a
		// sequence number.
		ByteBuffer data = buildMessage((byte) -79, objectId, 0, null, packet);
		ServiceDescription service = reg.getCurrentService();

		if (service == null) {
			bVal = false;
			release = true;
			break compare_exchange;
		}

		if (sinkCallback == null) {
			Log.e(LOG_TAG, "CdbSinkCB is null");
			bVal = false;
			release = true;
			break compare_exchange;
		}
		
		// After a successful send the result comes later from a response or the timeout, so no
		// immediate notification is made.
		if (sinkCallback.sendServicePayload(serviceId, service.accessFlags, data)) {
			packet.timeoutTask = new ResponseTimeoutTask(packet);
			addPendingMessage(target, packet);
			Log.d(LOG_TAG, "Timer value is " + timer + "TimOutTask is  " + packet.timeoutTask);
			timer.schedule(packet.timeoutTask, 5000L);
			bVal = false;
			release = true;
		} else {
			release = true;
			break compare_exchange;
		}

		} // closing
		
		if (bVal && listener != null) {
			Log.d(LOG_TAG, "getObject : notify ");
						
			new Thread(new Runnable() {							
				@Override
				public void run() {											
					listener.notifyAppUpdateExtras(target, serviceID, objectId, false, null);
				}
			}).start();			
		}
		
		if (release) {
			releaseLock();
		}
		
		Log.d(LOG_TAG, "getObject : Ends");
	}
}
