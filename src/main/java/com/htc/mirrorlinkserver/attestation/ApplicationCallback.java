package com.htc.mirrorlinkserver.attestation;

import java.util.List;

/**
 * DapServer calls onServerStopped from its worker thread after its sockets are closed.
 */
public interface ApplicationCallback {

	/**
	 * List applications with packagename
	 */
	List<String> listApplications(String packageName, final int profileId);

	/**
	 * Server stopped
	 */
	void onServerStopped(final int profileId);
}
