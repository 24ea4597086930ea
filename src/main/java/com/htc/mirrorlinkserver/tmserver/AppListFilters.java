package com.htc.mirrorlinkserver.tmserver;

import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ApplicationRegistry;
import com.htc.mirrorlinkserver.model.ContentGroup;

import java.util.List;

public class AppListFilters {

	/**
	 * Returns null for a null registry or profile, a null or empty app list, or a null filter
	 * result. An empty filtered list still gives a non-null, empty registry.
	 */
	public static ApplicationRegistry filterAppsByProfile(ApplicationRegistry fullAppRegistry, String profile) {

		ApplicationRegistry appRegistry = null;

		if ((fullAppRegistry == null) || (profile == null)) {
			return appRegistry;
		}

		List<Application> fullAppList = fullAppRegistry.getApplications();

		// If the list is empty or null, just return null

		if ((fullAppList == null) || (fullAppList.isEmpty())) {
			return appRegistry;
		}

		// Let the AppListFilter filter the apps and then assign the filter apps list to appRegistry

		AppListFilter appListFilter = new AppListFilter();
		List<Application> filteredAppList = appListFilter.filterApps(profile, fullAppList);

		if (filteredAppList != null) {

			appRegistry = new ApplicationRegistry();
			appRegistry.addApplications(filteredAppList);

		}

		return appRegistry;

	}

	/**
	 * A null group is never allowed. The filter is passed to AppCertFilter unchecked, even when it
	 * is null.
	 */
	public static boolean matchesAppFilter(ContentGroup group, String filter) {

		if (group == null) {
			return false;
		}

		AppCertFilter filterCert = new AppCertFilter();
		return filterCert.isAllowed(group, filter);

	}

	/**
	 * Follows the same null rules as filterAppsByProfile, with AppCertFilter doing the selection.
	 */
	public static ApplicationRegistry filterAppsByStatus(ApplicationRegistry fullAppRegistry, String filter) {

		ApplicationRegistry appRegistry = null;

		if ((fullAppRegistry == null) || (filter == null)) {
			return appRegistry;
		}

		List<Application> fullAppList = fullAppRegistry.getApplications();

		// If the list is empty or null, just return null

		if ((fullAppList == null) || (fullAppList.isEmpty())) {
			return appRegistry;
		}

		// Let the AppCertFilter filter the apps and then assign the filter apps list to appRegistry

		AppCertFilter filterCert = new AppCertFilter();
		List<Application> filteredAppList = filterCert.getFilteredApplicationList(filter, fullAppList);

		if (filteredAppList != null) {

			appRegistry = new ApplicationRegistry();
			appRegistry.addApplications(filteredAppList);

		}

		return appRegistry;

	}

}
