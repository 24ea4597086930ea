/*
 * Runs the server side of the CDB service lifecycle over one MlsSocket. startService sends a start
 * request and records a ServiceEntry with two timeout tasks. Responses arriving through
 * processServiceResponse2 confirm or reject that entry, re-arm its start timer, or end it; a
 * timeout that fires first stops the service. processServicesSupported loads the client's service
 * list into the CdbSessionManager, and processServicePayload checks each incoming payload against
 * that list and the entries. The suspended flag, guarded by this object's monitor, blocks every
 * send once set.
 */
package com.htc.mirrorlinkserver.cdbserver;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.htc.mirrorlinkserver.model.AppEventListener;
import com.htc.mirrorlinkserver.cdbserver.bluetooth.ProfileConnector;
import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.net.MlsSocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * this class is used to handle the CDB message
 */

public class CdbServiceManager implements ServiceControl {

	private static final String logTag = "[MirrorLinkServer]" + CdbServiceManager.class.getSimpleName();
	private MlsSocket channel = null;
	private CdbSessionManager dispatcher = null;
	/**
	 * One Timer thread runs every ServiceTimeoutTask; cleanUp cancels it.
	 */
	private Timer timer = null;
	/**
	 * A synchronized list, but iteration and check-then-act sequences still lock it explicitly, as
	 * Collections.synchronizedList requires for iteration.
	 */
	private List<ServiceEntry> serviceEntries = null;
	private ProfileConnector session;
	// Set to true once the CDB session can no longer be used, e.g. after a CDB version mismatch
	private boolean suspended = false;

	public CdbServiceManager(MlsSocket channel, AppEventListener eventListener, Context context, ServiceCallback statusListener) {
		this.channel = channel;
		this.dispatcher = new CdbSessionManager(this, eventListener);
		this.serviceEntries = Collections
				.synchronizedList(new ArrayList<ServiceEntry>());
		this.timer = new Timer();
		// The Bluetooth HFP/A2DP events of this session go to the CDB server's status listener.
		this.session = new ProfileConnector(context);
		this.session.addListener(statusListener);
	}

	/**
	 * Matches by id, or by case-insensitive name when serviceName is non-null. So startService
	 * with a name refuses a service that reuses either the id or the name of an existing entry.
	 */
	private boolean isServiceRegistered(short serviceId, String serviceName) {
		boolean result = false;
		if (null == this.serviceEntries) {
			result = false;
		} else {
			synchronized (this.serviceEntries) {
				if (!this.serviceEntries.isEmpty()) {
					for (ServiceEntry entry : this.serviceEntries) {
						if (entry == null) {
							continue;
						}
						if (entry.serviceId == serviceId) {
							result = true;
							break;
						} else if (null != serviceName
								&& entry.serviceName
										.equalsIgnoreCase(serviceName)) {
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Not synchronized itself; every caller holds the serviceEntries lock, so the index stays
	 * valid for the get or remove that follows. Returns -1 when the id is absent or the list is
	 * empty.
	 */
	private int indexOfService(short serviceId) {
		int i = 0;
		boolean found = false;
		if (null == this.serviceEntries || this.serviceEntries.isEmpty()) {
			i = 0;
			found = false;
		} else {

			for (i = 0; i < this.serviceEntries.size(); i++) {
				if (this.serviceEntries.get(i).serviceId == serviceId) {
					found = true;
					break;
				}
			}
		}
		return (found == false) ? -1 : i;
	}

	private ByteBuffer buildServicePacket(short serviceId, byte commandId,
			ByteBuffer payload) {
		// Length counts serviceId (2) and commandId (1) plus the payload; the packet adds 4 for
		// dataType and length. A 10-byte payload gives length 13 and a 17-byte packet. The payload
		// must be array-backed, and its whole capacity is counted.
		short length = (short) (payload.capacity() + 3);

		ByteBuffer packet = ByteBuffer.allocate(length + 4);
		packet.putShort((short) 0xB105); // dataType

		packet.putShort(length); // length

		packet.putShort(serviceId); // serviceId

		packet.put(commandId); // commandId

		packet.put(payload.array()); // payLoad

		return packet;
	}

	private void sendServiceResponse(short serviceId, short responseValue)
			throws MlsException, IOException {
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.putShort((short) 0xB107);
		byteBuffer.putShort((short) 4);
		byteBuffer.putShort(serviceId);
		byteBuffer.putShort(responseValue);
		this.channel.write(byteBuffer.array(), 0, byteBuffer.capacity());
		Log.d(logTag, "ServiceResponse successfully sent");
	}

	private ServiceEntry findServiceEntry(short serviceId) {
		int i = indexOfService(serviceId);
		if (i != -1) {
			return serviceEntries.get(i);
		} else {
			return null;
		}
	}

	// --------------interface for Service Implementation 

	/**
	 * @param flag
	 * @return the bundles the dispatcher holds for the flag, or null
	 */
	public List<Bundle> getBundles(int flag) {
		
		if(null != dispatcher) {
			return dispatcher.getServiceList(flag);
		}
		return null;
	}
	
	public void removeServiceByName(String clientName) {
		if(null != dispatcher) {
			dispatcher.removeClient(clientName);
		}
	}
	
	/**
	 * Passes a service event of a client to the dispatcher on a new thread.
	 * 
	 * @param clientName
	 * @param serviceId
	 */
	public void sendServiceEvent(final String clientName, final int serviceId) {
		// The local copy keeps the thread using the dispatcher seen at call time even if cleanUp
		// nulls the field.
		final CdbSessionManager dispatcher = this.dispatcher;
		if (dispatcher != null) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					dispatcher.stopService(clientName, serviceId);
				}
			}).start();
		}
	}

	/**
	 * subscribe an object 
	 * 
	 * @param clientName
	 * @param serviceId
	 * @param objectKey
	 */
	public void sendServiceStatus(final String clientName, final int serviceId, final int objectKey) {
		// Like the other dispatcher calls here, this runs on a new thread. The caller returns at
		// once, and no order is kept between successive calls.
		if (dispatcher != null) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					dispatcher.subscribeObject(clientName, serviceId, objectKey);
				}
			}).start();
		}
	}

	/**
	 * 
	 * @param clientName
	 * @param serviceId
	 * @param objectId
	 * @param flag
	 */
	public void registerService(final String clientName, final int serviceId, final int objectId, final int flag) {
		
		Log.d(CdbServiceManager.logTag, "registerService, " + clientName + ", " + serviceId);
		if (dispatcher != null) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					dispatcher.registerToService(clientName,serviceId, objectId, flag);
				}
			}).start();
		}
	}
	
	/**
	 * Sender update an object msg to the server
	 * 
	 * @param clientName
	 * @param serviceId
	 * @param objectId
	 * @param bundleObj
	 */
	public void sendServiceData(final String clientName, final int serviceId, final int objectId, final Bundle bundleObj) {

		if (dispatcher != null) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					dispatcher.setObject(clientName,serviceId, objectId, bundleObj);
				}
			}).start();
		}
	}
	
	@Override
	/**
	 * All payload use this callback to send msg
	 */
	public boolean sendServicePayload(short serviceId, byte commandId,
			ByteBuffer payload) {
		boolean returnValue = false;
		Log.d(logTag, "sendServicePayload");
		// The channel is null after cleanUp, so sends then return false.
		if (null != this.channel) {
			synchronized (this) {
				/*
				 * If current CDB service cannot communicate with the client
				 * normally, then don't send any message.
				 */
				if (this.suspended) {
					Log.d(logTag, "sendServicePayload Ends");
					return false;
				}
			}
			// Only services with a ServiceEntry, started by startService and not yet removed, may
			// send; otherwise the method returns false without writing.
			if (this.isServiceRegistered(serviceId, null)) {
				ByteBuffer packet = this.buildServicePacket(serviceId,
						commandId, payload);
				try {
					this.channel.write(packet.array(), 0, packet.capacity());
					returnValue = true;
				} catch (IOException e) {
					Log.d(logTag, "IOException occurs in sendServicePayload");
					e.printStackTrace();
				} catch (MlsException e) {
					Log.d(logTag, "MirrorLinkServerException occurs in sendServicePayload");
					e.printStackTrace();
				}
			}
		}
		Log.d(logTag, "sendServicePayload Ends");
		return returnValue;
	}
	
	//-------------------internal---------------------------------------

	/**
	 * After receiving the payload message, this function will be called, which
	 * will figure out the final receiver.
	 * 
	 * @param serviceId
	 * @param length
	 */
	public void processServicePayload(short serviceId, int length)
			throws MlsException, IOException {
		Log.d(logTag, "processServicePayload : " + serviceId + " " + length);
		ByteBuffer payload  = null;
		if (null != this.channel) {
			// The command id and the full payload are read before any check, so the stream sits at
			// the next message whatever reply follows.
			byte commandId = this.channel.readByte();
			if (length == 0) {
				Log.d(logTag, "Empty Payload");
			} else {
				// Read the payload data
				payload = ByteBuffer.allocate(length);
				this.channel.read(payload.array());
			}
			// An unknown service id replies 517. A command id that differs from the client's
			// advertised access flags replies 518 and stops the service. A missing ServiceEntry
			// replies 258. Only a known, matching, started service with a non-empty payload
			// reaches the dispatcher.
			ServiceDescription descr = this.dispatcher.getServiceDescription(serviceId);
			if (descr == null) {
				this.sendServiceResponse(serviceId, (short) 517);
			} else if (descr.accessFlags != commandId) {
				this.sendServiceResponse(serviceId, (short) 518);
				this.stopService(serviceId);
			} else {
				synchronized (this.serviceEntries) {
					if ((-1 == this.indexOfService(serviceId))) {
						this.sendServiceResponse(serviceId, (short) 258);
						return;
					}
				}
				if (payload != null) {
					// Hand the payload to the dispatcher.
					this.dispatcher.onMessageReceived(serviceId,
							payload);
				}
			}
		}
	}

	/**
	 * it is used to suspend or resume CDB service
	 * @param enable
	 */
	public void setSuspended(boolean enable) {
		synchronized (this) {
			this.suspended = enable;
		}
	}

	public boolean processServicesSupported() throws MlsException,
			IOException {
		boolean returnValue = false;
		Log.d(logTag, "processServicesSupported");
		if (null != this.channel) {
			// Masked so the 16-bit size reads unsigned: 0x8000 gives 32768, not a negative size.
			int CDBMessageSize = this.channel.readShort() & 0xFFFF;
			ByteBuffer payLoad = ByteBuffer.allocate(CDBMessageSize);
			this.channel.read(payLoad.array());
			byte CDBMajorVersion = payLoad.get();
			byte CDBMinorVersion = payLoad.get();
			Log.d(logTag, "CDB Source Version " + CDBMajorVersion + "." + CDBMinorVersion);
			short ServicesCount = payLoad.getShort();
			// A client that reports no services suspends the session, and the method returns false
			// without sending a reply.
			if (ServicesCount == 0) {
				synchronized (this) {
					this.suspended = true;
				}
			} else {
				// Accepts major version 1 with minor up to 1. Any other version gets response 521
				// on service id 0 and suspends the session.
				if (((CDBMajorVersion >= 1) && (CDBMajorVersion <= 1))
						&& CDBMinorVersion <= 1) {
					// Get the list of services supported by the MirrorLinkClient
					List<ServiceDescription> serviceDescrList = new ArrayList<ServiceDescription>();
					for (int i = 0; i < ServicesCount; i++) { 
						ServiceDescription CDBService = new ServiceDescription();
						// Each record: id (2 bytes), then major, minor, security and access (1
						// byte each), then a name-length byte and the name.
						CDBService.serviceId = payLoad.getShort();
						CDBService.versionMajor = payLoad.get();
						CDBService.versionMinor = payLoad.get();
						CDBService.securityFlags = payLoad.get();
						CDBService.accessFlags = payLoad.get();
						byte CDBSeverNamLength = payLoad.get();
						// The length byte is signed; records whose length is below 1 are not added
						// to the list.
						if (CDBSeverNamLength >= 1) {
							byte[] CDBSeverName = new byte[CDBSeverNamLength];
							payLoad.get(CDBSeverName);
							// Decoded with the platform default charset.
							CDBService.serviceName = new String(CDBSeverName);
							serviceDescrList.add(CDBService);
							Log.d(logTag, "Service Id is " + CDBService.serviceId + ", ServiceName is "
									+ CDBService.serviceName + "(v" + CDBService.versionMajor + "." + CDBService.versionMinor + "), " + " AccessControl is  " + CDBService.accessFlags);
						}
					}
					// Add the list of service description to the internal
					// database
					this.dispatcher.addServiceDescriptionList(serviceDescrList);
					returnValue = true;
					Log.d(logTag, "processServicesSupported Ends");
				} else {
					Log.d(logTag, "Wrong CDB version major is " + CDBMajorVersion + "minor is  " + CDBMinorVersion);
					this.sendServiceResponse((short) 0, (short) 521);
					synchronized (this) {
						this.suspended = true;
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * Handles a service response sent by the client.
	 */
	public boolean processServiceResponse2(short serviceId, short responseCode) {
		// Returns false only for the codes that suspend the session; every other code, known or
		// not, gives true.
		boolean returnValue = true;
		Log.d(logTag, "processServiceResponse(): value is " + responseCode);
		switch (responseCode) {
		case 1:
		case 16:
		case 513:
		case 519:
		case 522:

			synchronized (this.serviceEntries) {
				ServiceEntry entry = this.findServiceEntry(serviceId);
				// Responses for a missing, already confirmed or timed-out entry are ignored. An
				// accepted response cancels the pending start timer first.
				if (entry == null || entry.confirmed
						|| entry.startTimedOut || entry.ackTimedOut) {
					break;
				}
				if (entry.startTimer != null) {
					entry.startTimer.cancel();
					entry.startTimer = null;
				} 
				// 1 cancels the ack timer, marks the entry confirmed and reports a started
				// service. 513, 519 and 522 drop the entry and report a failed start. 16 arms a
				// fresh 5-second start timer and leaves the 120-second ack timer running.
				if (responseCode == 1) {
					if (entry.ackTimer != null) {
						entry.ackTimer.cancel();
						entry.ackTimer = null;
					}
					entry.confirmed = true;
					dispatcher.onServiceStarted(serviceId, true);
				} else if (responseCode == 513
						|| responseCode == 519
						|| responseCode == 522) { 
					entry.ackTimer.cancel();
					serviceEntries.remove(entry);
					dispatcher.onServiceStarted(serviceId, false);
				} else if (responseCode == 16) {
					// A new task is needed because a cancelled TimerTask cannot be scheduled
					// again.
					entry.startTimer = new ServiceTimeoutTask(serviceId, true);
					timer.schedule(entry.startTimer, 5000);
				} 
			}	
			break;
		case 2:
			synchronized (this.serviceEntries) {
				ServiceEntry entry = this.findServiceEntry(serviceId);
				if (entry != null) {
					// Clearing confirmation lets a later response 1 be accepted again.
					entry.confirmed = false;
				}
			}
			break;

		case 514:
		case 520:
		case 521:
			// 514, 520 and 521 block every later start, stop and payload send.
			synchronized (this) {
				this.suspended = true;
			}
			returnValue = false;
			break;

		case 515: 
		case 516:
			synchronized (this.serviceEntries) {
				int i = this.indexOfService(serviceId);
				if (-1 == i) {
					break;
				}
				// A timer that fires after the entry is removed finds no entry and returns. 515
				// then reports the termination with true, 516 with false.
				this.serviceEntries.remove(i);
			}
			if (responseCode == 515) {
				dispatcher.onServiceTerminated(serviceId ,true);
			} else {
				dispatcher.onServiceTerminated(serviceId ,false);
			}
			break;

		case 523:
			// 523 sends a stop like a local stop, then reports a failed termination to the
			// dispatcher.
			this.stopService(serviceId);
			dispatcher.onServiceTerminated(serviceId, false);
			break;

		default:
			break;
		}

		Log.d(logTag,"processServiceResponse Ends");
		return returnValue;

	}
	
	@Override
	public boolean startService(short serviceId, byte accessControl,
			byte majorVersion, boolean withName, String serviceName) {

		// Returns false when suspended, when the channel is null, when the id (or the name, with
		// withName) is already in use, or when the write fails. No entry is recorded unless the
		// request was written. withName only changes the duplicate check; the request bytes are
		// the same.
		boolean returnValue = false;
		ByteBuffer payload = null;
		Log.d(logTag, "startService \n" + "serviceId : " + serviceId + "\n"
				+ "serviceName : " + serviceName);
		if (null != this.channel) {
			synchronized (this) {
				if (this.suspended) {
					Log.d(logTag, "startService Ends");
					return false;
				}
			}
			if (withName) {
				if (!this.isServiceRegistered(serviceId, serviceName)) {
					// 8 bytes: dataType, length 4, service id, access control, major version.
					payload = ByteBuffer.allocate(8);
					payload.putShort((short) 0xB103); // dataType

					payload.putShort((short) 4); // length

					payload.putShort(serviceId); // serviceId

					payload.put(accessControl); // access Control

					payload.put(majorVersion); // major Version

					Log.d(logTag, "socket is :" + this.channel);
					try {
						this.channel
								.write(payload.array(), 0, payload.capacity());
			
					} catch (IOException e) {
						Log.d(logTag, "IOException occurs in startService");
						e.printStackTrace();
						Log.d(logTag, "startService Ends");
						return false;
					} catch (MlsException e) {
						Log.d(logTag,"MirrorLinkServerException occurs in startService");
						e.printStackTrace();
						Log.d(logTag, "startService Ends");
						return false;
					}
					ServiceEntry entry = new ServiceEntry();
					entry.serviceId = serviceId;
					entry.serviceName = serviceName;
					entry.startTimer = new ServiceTimeoutTask(serviceId, true);
					entry.ackTimer = new ServiceTimeoutTask(serviceId, false);
					// The start response must arrive within 5 seconds and confirmation within 120.
					// Whichever task fires first stops the service and reports a failed
					// termination.
					timer.schedule(entry.startTimer, 5000L);
					timer.schedule(entry.ackTimer, 120000L);

					synchronized (this.serviceEntries) {
						this.serviceEntries.add(entry);
					}
					returnValue = true;
				}
			} else {
				if (!this.isServiceRegistered(serviceId, null)) {
					payload = ByteBuffer.allocate(8);
					payload.putShort((short) 0xB103); // dataType

					payload.putShort((short) 4); // length

					payload.putShort(serviceId); // serviceId

					payload.put(accessControl); // access Control

					payload.put(majorVersion); // major Version

					Log.d(logTag, "socket is :" + this.channel);
					try {
						this.channel
								.write(payload.array(), 0, payload.capacity());

					} catch (IOException e) {
						Log.d(logTag, "IOException occurs in startService");
						e.printStackTrace();
						Log.d(logTag, "startService Ends");
						return false;
					} catch (MlsException e) {
						Log.d(logTag, "MirrorLinkServerException occurs in startService");
						e.printStackTrace();
						Log.d(logTag, "startService Ends");
						return false;
					}
					ServiceEntry entry = new ServiceEntry();
					entry.serviceId = serviceId;
					entry.serviceName = serviceName;
					entry.startTimer = new ServiceTimeoutTask(serviceId, true);
					entry.ackTimer = new ServiceTimeoutTask(serviceId, false);
					timer.schedule(entry.startTimer, 5000L);
					timer.schedule(entry.ackTimer, 120000L);

					synchronized (this.serviceEntries) {
						this.serviceEntries.add(entry);
					}
					returnValue = true;
				}
			}
		}
		Log.d(logTag, "startService Ends");
		return returnValue;
	}
	
	@Override
	public boolean stopService(short serviceId) {
		// Requires a registered service. It writes a 6-byte stop request, then removes the entry
		// and cancels both tasks. Returns true only when the write succeeded.
		boolean returnValue = false;
		ByteBuffer payload = null;
		Log.d(logTag, "stopService");
		if (null != this.channel) {
			synchronized (this) {
				if (this.suspended) {
					Log.d(logTag, "stopService Ends");
					return false;
				}
			}
			if (this.isServiceRegistered(serviceId, null)) {
				payload = ByteBuffer.allocate(6);
				payload.putShort((short) 0xB104); // dataType

				payload.putShort((short) 2); // length

				payload.putShort(serviceId); // serviceId

				try {
					this.channel.write(payload.array(), 0, payload.capacity());
				} catch (IOException e) {
					Log.d(logTag, "IOException occurs in stopService");
					e.printStackTrace();
					Log.d(logTag, "stopService Ends");
					return false;
				} catch (MlsException e) {
					Log.d(logTag,"MirrorLinkServerException occurs in stopService");
					e.printStackTrace();
					Log.d(logTag, "stopService Ends");
					return false;
				}
				synchronized (this.serviceEntries) {
					int i = this.indexOfService(serviceId);
					if (-1 != i) {
						ServiceEntry entry = this.serviceEntries.remove(i);
						if (entry.startTimer != null) {
							entry.startTimer.cancel();
						}
						if (entry.ackTimer != null) {
							entry.ackTimer.cancel();
						}
					}
				}
				returnValue = true;
			}
			
		}
		Log.d(logTag, "stopService Ends");
		return returnValue;
	}

	/*
	 * The timer task is used to check if there are any errors within in a given
	 * amount of time
	 */
	private class ServiceTimeoutTask extends TimerTask {
		short serviceId = 0;
		/**
		 * True for the 5-second start task and false for the 120-second ack task; it selects which
		 * timed-out flag run sets.
		 */
		boolean startTimer = false;

		public ServiceTimeoutTask(short serviceId, boolean startTimer) {
			this.serviceId = serviceId;
			this.startTimer = startTimer;
		}

		@Override
		public void run() {
			if (null == CdbServiceManager.this.serviceEntries) {
				return;
			} else {
				synchronized (CdbServiceManager.this.serviceEntries) {
					Log.d(logTag, "startTimeoutTask timer expired");
					int i = indexOfService(this.serviceId);
					if (-1 == i) {
						return; // already stopped, receive service response
								// before timeout
					} else {
						ServiceEntry entry = (CdbServiceManager.this.serviceEntries
								.get(i));
						// If stopService returns early because the session is suspended, the entry
						// stays. This flag then makes processServiceResponse2 ignore later start
						// responses for it.
						if (startTimer) {
							entry.startTimedOut = true;
						} else {
							entry.ackTimedOut = true;
						}
						CdbServiceManager.this.stopService(this.serviceId);
						CdbServiceManager.this.dispatcher.onServiceTerminated(this.serviceId ,false);
					}
				}
			}
		}
	}

	/**
	 * Start state of one service; confirmed, startTimedOut and ackTimedOut decide whether
	 * processServiceResponse2 still acts on a start response.
	 */
	private class ServiceEntry {
		private short serviceId = 0;
		private String serviceName = null;
		private TimerTask startTimer = null;
		private TimerTask ackTimer = null;
		private boolean startTimedOut = false;
		private boolean ackTimedOut = false;
		private boolean confirmed = false;
	}

	/**
	 * Unregisters the Bluetooth listener, disposes the dispatcher, cancels every entry's tasks,
	 * then the Timer itself. Afterwards the channel and dispatcher are null: sends, starts and
	 * stops return false, and the thread-spawning methods do nothing.
	 */
	public void cleanUp() {
		Log.d(logTag,"cleanUp");
		if (null != this.session) {
			this.session.unregister();
		}
		if (null != this.dispatcher) {
			this.dispatcher.dispose();
			
		}
		if (null != this.serviceEntries) {
			synchronized (this.serviceEntries) {
				for (ServiceEntry entry:this.serviceEntries) {
					if (entry.startTimer != null) {
						entry.startTimer.cancel();
						
					}
					if (entry.ackTimer != null) {
						entry.ackTimer.cancel();
					}
				}
				this.serviceEntries.clear();
			}
			this.serviceEntries = null;
		}
		this.channel = null;
		
		if (null != this.timer) {
			this.timer.cancel();
			this.timer = null;
		}
		this.dispatcher = null;
	}

	
	/**
	 * Unregister current service object
	 * @param className
	 * @param serviceId
	 * @param eventKey
	 */
	public void unregisterService(final String className, final int serviceId, final int eventKey) {

		if (dispatcher != null) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					dispatcher.unsubscribeObject(className, serviceId, eventKey);
				}
			}).start();
		}
		
	}
	
	/**
	 * notify the client to do the callback function
	 * @param clientName
	 * @param serviceId
	 * @param objectId
	 */
	public void notifyServiceUpdate (final String clientName, final int serviceId, final int objectId) {
		
		if(dispatcher  != null) {
			new Thread (new Runnable() {

				@Override
				public void run() {
					dispatcher.getObject(clientName, serviceId, objectId);
					
				}
				
			}).start();
		}
	}

	
}
