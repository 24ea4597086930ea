/*
 * Keeps server profiles in a table keyed by profile id, each guarded by its own fair ReentrantLock
 * at the same index in a list. loadProfiles must run first. Until it does, or after clearProfiles,
 * both fields are null, no lock is found, and getProfile and setProfile return null. Reads and
 * writes take the per-profile lock with a one-second timeout and touch the table under the
 * manager's monitor. setProfile stores a filtered copy built by copyProfile, not the given object.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

import com.htc.mirrorlinkserver.model.IconInfo;
import com.htc.mirrorlinkserver.model.Version;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.jupnp.model.action.ActionException;

public class ProfileManager {
	private final String TAG = "[MirrorLinkServer]" + ProfileManager.class.getSimpleName();
	private Hashtable<Integer, ApplicationInfo2> profiles = null;
	private ArrayList<ReentrantLock> profileLocks = null;

	/**
	 * Returns the profile stored for the given id.
	 * 
	 * @param profileId the id of the profile to retrieve
	 * @return the stored profile, or null
	 */
	public ApplicationInfo2 getProfile(int profileId) {
		ApplicationInfo2 profile = null;
		ReentrantLock lock = getProfileLock(profileId);

		boolean lockSuccess = false;
		if (lock == null) {
			Log.e(TAG, "Invalid profile lock");
			Log.e(TAG, "Error in acquiring profile lock");
			return profile;
		} else {
			try {
				// Waits at most one second. A timeout is only logged after the read below, which
				// still runs under the monitor.
				lockSuccess = lock.tryLock(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e(TAG, "Error in acquiring profile lock");
				return profile;
			}
		}

		synchronized (this) {
			// An empty or absent table gives null, as does an id with no entry.
			if (profiles != null && profiles.size() != 0) {
				profile = profiles.get(profileId);
			}
			if (lockSuccess) {
				lock.unlock();
			}
		}

		if (!lockSuccess) {
			Log.e(TAG, "Error in acquiring profile lock");
		}

		return profile;
	}

	private ReentrantLock getProfileLock(int profileId) {
		ArrayList<ReentrantLock> locks = this.profileLocks;
		// Ids outside 0 to size minus 1, or a missing list, give null, which callers treat as an
		// invalid profile. With the single profile loadProfiles makes, only id 0 resolves.
		if (locks == null || profileId < 0 || profileId >= locks.size()) {
			return null;
		}
		return locks.get(profileId);
	}

	/**
	 * Builds a new profile from the source field by field, filtering some values on the way. The
	 * write baud is taken only if rangeValidator accepts it for this id. With no validator, or no
	 * source SerialConfig, the new profile's own remoting value stays. The source's protection
	 * list is handed over by reference through setProtections.
	 */
	private ApplicationInfo2 copyProfile(ApplicationInfo2 sourceProfile, int profileId,
			RangeValidator rangeValidator) {
		ApplicationInfo2 copiedProfile = new ApplicationInfo2();

		// ClientProfile Elements
		String clientID = sourceProfile.getName();
		String friendlyName = sourceProfile.getVariant();
		String manufacturer = sourceProfile.getProviderName();
		String modelName = sourceProfile.getProviderUrl();
		String modelNumber = sourceProfile.getDescription();

		copiedProfile.setName(clientID);
		copiedProfile.setVariant(friendlyName);
		copiedProfile.setProviderName(manufacturer);
		copiedProfile.setProviderUrl(modelName);
		copiedProfile.setDescription(modelNumber);

		// Connectivity Elements
		Connectivity sourceConnectivity = sourceProfile.getDisplayInfo();
		Connectivity copiedConnectivity = copiedProfile.getDisplayInfo();

		String bdAddr = sourceConnectivity.getBdAddr();
		boolean startConnection = sourceConnectivity.isStartConnection();
		String macAddr = sourceConnectivity.getMacAddr();
		String ssid = sourceConnectivity.getSsid();
		String roles = sourceConnectivity.getRoles();
		ArrayList<PairParcel> protectionList = sourceConnectivity.getProtections();

		copiedConnectivity.setBdAddr(bdAddr);
		copiedConnectivity.setStartConnection(startConnection);
		copiedConnectivity.setMacAddr(macAddr);
		copiedConnectivity.setRoles(roles);
		copiedConnectivity.setSsid(ssid);
		copiedConnectivity.setProtections(protectionList);

		// Remoting info
		SerialConfig sourceSerialConfig = sourceProfile.getRemotingInfo();

		if (sourceSerialConfig != null) {
			if (rangeValidator != null) {
				int newWriteBaud = sourceSerialConfig.getWriteBaud();
				Log.d(TAG, "received Payload len is  " + newWriteBaud);

				if (rangeValidator.isValid(profileId, newWriteBaud)) {
					copiedProfile.getRemotingInfo().setWriteBaud(newWriteBaud);
					Log.d(TAG, "setting Payload len is success");
				} else {
					// Falls back to the value stored for this id, so a rejected update leaves the
					// write baud unchanged.
					int oldWriteBaud = this.profiles.get(profileId).getRemotingInfo().getWriteBaud();
					copiedProfile.getRemotingInfo().setWriteBaud(oldWriteBaud);
				}
			}
		}

		// QualityConfig
		QualityConfig appCategory = sourceProfile.getAppCategory();
		if (appCategory != null) {
			copiedProfile.getAppCategory().setEnabled(appCategory.isEnabled());
			copiedProfile.getAppCategory().setThreadCount(appCategory.getThreadCount());
			copiedProfile.getAppCategory().setTimeoutSeconds(appCategory.getTimeoutSeconds());
			copiedProfile.getAppCategory().setRetryDelay(appCategory.getRetryDelay());
			copiedProfile.getAppCategory().setQualityPercent(appCategory.getQualityPercent());
		}

		// Version
		Version appCertificate = sourceProfile.getAppCertificate();

		if (appCertificate != null) {
			if (copiedProfile.getAppCertificate() == null) {
				copiedProfile.setAppCertificate(new Version());
			}

			Version target = copiedProfile.getAppCertificate();
			int major = appCertificate.getMajor();
			int minor = appCertificate.getMinor();

			// Check for major Version
			if (1 == major) {
				target.setMajor(major);
			}

			// Check for minor Version
			if (minor <= 2) {
				target.setMinor(minor);
			}
		}

		IconInfo icon = sourceProfile.getIcon();
		copiedProfile.setIcon(icon);

		copiedProfile.setProfiles(sourceProfile.getProfiles());
		copiedProfile.setAllowedProfileIds(sourceProfile.getAllowedProfileIds());
		copiedProfile.setEnabled(sourceProfile.isEnabled());

		return copiedProfile;
	}

	/**
	 * Sets the profile.
	 * 
	 * @param profileId the id of the profile to modify
	 * @param sourceClientProfile the source profile to update with
	 * @param rangeValidator range validator
	 * @return the profile class for that particular profileId
	 */
	public ApplicationInfo2 setProfile(int profileId, ApplicationInfo2 sourceClientProfile,
			RangeValidator rangeValidator) throws ActionException {
		ReentrantLock lock = getProfileLock(profileId);
		ApplicationInfo2 clientProfile = null;
		boolean lockSuccess = false;

		// A bad id, an unloaded manager or a null source returns null without storing or throwing.
		if (lock == null || sourceClientProfile == null) {
			Log.e(TAG, "Invalid profile lock or source client profile");
			return clientProfile;
		} else {
			try {
				lockSuccess = lock.tryLock(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (!lockSuccess) {
				Log.e(TAG, "Error in acquiring profile lock");
				// A lock held elsewhere for over one second, or an interrupted wait, is reported
				// to the caller as RES_BUSY.
				throw new ActionException(ServiceError.RES_BUSY.getCode(), ServiceError.RES_BUSY.getMessage());
			}
		}

		try {
			// copyProfile runs under the lock and may read the stored entry for this id. The table
			// entry is replaced only after the copy is built.
			clientProfile = copyProfile(sourceClientProfile, profileId, rangeValidator);

			synchronized (this) {
				profiles.put(profileId, clientProfile);
			}
		} finally {
			// Releases the lock even when copyProfile throws. The lock is known to be held here
			// because a failed tryLock has already thrown.
			if (lock != null) {
				lock.unlock();
			}
		}

		return clientProfile;
	}

	/**
	 * Loads the server profiles and locks.
	 * 
	 * @return true if successful
	 */
	public boolean loadProfiles() {
		boolean status = false;

		if (this.profiles != null) {
			Log.e(TAG, "Multiple calls to loadProfiles.");
		} else {
			this.profiles = new Hashtable<Integer, ApplicationInfo2>();
			this.profileLocks = new ArrayList<ReentrantLock>();
			// Creates exactly one profile, id 0, with a fair lock, so waiting threads get it in
			// arrival order.
			int allowedProfiles = 1;
			int i = 0;

			for (; i < allowedProfiles; i++) {
				ApplicationInfo2 profile = new ApplicationInfo2();
				ReentrantLock lock = new ReentrantLock(true);
				this.profiles.put(i, profile);
				this.profileLocks.add(lock);
			}

			if (allowedProfiles == i) {
				status = true;
			}
		}

		// Status is true only when the loop built every profile; otherwise clearProfiles sets both
		// fields back to null.
		if (!status) {
			clearProfiles();
		}

		return status;
	}

	/**
	 * Removes the loaded profiles and locks.
	 */
	public void clearProfiles() {
		// Takes the monitor used around table reads and writes. Afterwards getProfileLock finds no
		// list, so every id is refused.
		synchronized (this) {
			if (profiles != null) {
				profiles.clear();
				profiles = null;
			}

			if (profileLocks != null) {
				profileLocks.clear();
				profileLocks = null;
			}
		}
	}
}
