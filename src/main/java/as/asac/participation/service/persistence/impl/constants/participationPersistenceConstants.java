package as.asac.participation.service.persistence.impl.constants;

/**
 * Constants.
 *
 * <p>
 * It is recommended that all {@link BasePersistenceImpl} classes use the exact same bundle symbolic name and origin bundle symbolic name filter.
 * </p>
 *
 */
public class participationPersistenceConstants {
	/**
	 * The bundle symbolic name.
	 */
	public static final String BUNDLE_SYMBOLIC_NAME = "as.asac.participation.service";

	/**
	 * The origin bundle symbolic name filter.
	 */
	public static final String ORIGIN_BUNDLE_SYMBOLIC_NAME_FILTER =
		"(origin.bundle.symbolic.name=" + BUNDLE_SYMBOLIC_NAME + ")";

	/**
	 * The service configuration filter.
	 */
	public static final String SERVICE_CONFIGURATION_FILTER =
		"(&" + ORIGIN_BUNDLE_SYMBOLIC_NAME_FILTER + "(name=service))";

}
