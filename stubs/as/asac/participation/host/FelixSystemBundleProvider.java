/*
 * Stand-in for the portal's module framework: hands the system bundle of the host's in-process
 * Apache Felix framework to the portal kernel (SystemBundleUtil), so the generated *ServiceUtil
 * classes find this module's services in a real OSGi registry.
 */
package as.asac.participation.host;

import com.liferay.portal.kernel.module.util.SystemBundleProvider;

import org.osgi.framework.Bundle;

public class FelixSystemBundleProvider implements SystemBundleProvider {

	@Override
	public Bundle getSystemBundle() {
		return ParticipationHost.framework();
	}

	@Override
	public int order() {
		return 100;
	}

}
