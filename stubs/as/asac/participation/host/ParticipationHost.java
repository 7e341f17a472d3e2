/*
 * Stand-in for the Liferay Portal host, which cannot be had here. It plays the portal's part
 * and no more: an in-memory HSQLDB holding the module's tables, Hibernate with the portal's own
 * ORM glue and dynamic query factories, an in-process Apache Felix OSGi registry, the host
 * services the module calls (stand-ins in this folder), and this module's DS components created
 * from the bundle's own OSGI-INF descriptors. Settings come from system properties:
 * participation.db.name (default "participation"), participation.tunnel.port (default 0, a free
 * port) and, for the start command, participation.users.
 */
package as.asac.participation.host;

import as.asac.participation.service.persistence.impl.constants.participationPersistenceConstants;

import com.liferay.asset.kernel.service.AssetCategoryLocalService;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.petra.executor.PortalExecutorManager;
import com.liferay.portal.dao.db.DBManagerImpl;
import com.liferay.portal.dao.orm.hibernate.DynamicQueryFactoryImpl;
import com.liferay.portal.dao.orm.hibernate.HSQLDialect;
import com.liferay.portal.dao.orm.hibernate.OrderFactoryImpl;
import com.liferay.portal.dao.orm.hibernate.ProjectionFactoryImpl;
import com.liferay.portal.dao.orm.hibernate.PropertyFactoryImpl;
import com.liferay.portal.dao.orm.hibernate.RestrictionsFactoryImpl;
import com.liferay.portal.dao.orm.hibernate.SessionFactoryImpl;
import com.liferay.portal.kernel.configuration.Configuration;
import com.liferay.portal.kernel.dao.db.DB;
import com.liferay.portal.kernel.dao.db.DBManagerUtil;
import com.liferay.portal.kernel.dao.db.DBType;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.EntityCache;
import com.liferay.portal.kernel.dao.orm.FinderCache;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.dao.orm.ProjectionFactoryUtil;
import com.liferay.portal.kernel.dao.orm.PropertyFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.dao.orm.SessionFactory;
import com.liferay.portal.kernel.encryptor.Encryptor;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepository;
import com.liferay.portal.kernel.security.auth.tunnel.TunnelAuthenticationManagerUtil;
import com.liferay.portal.kernel.security.permission.PermissionThreadLocal;
import com.liferay.portal.kernel.service.ClassNameLocalService;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ClassNameService;
import com.liferay.portal.kernel.service.ResourceLocalService;
import com.liferay.portal.kernel.service.ResourcePermissionLocalService;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.service.UserService;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalClassLoaderUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.spring.hibernate.GlobalEventListenerIntegrator;
import com.liferay.portal.spring.hibernate.MVCCEventListenerIntegrator;
import com.liferay.portal.util.PropsImpl;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Manifest;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.framework.FrameworkFactory;

import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.engine.spi.SessionFactoryImplementor;

import org.hsqldb.jdbc.JDBCDataSource;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParticipationHost {

	public static void main(String[] args) throws Exception {
		ParticipationHost host = start();

		// Users the host knows from its settings: userId:companyId:screenName[:roleId...],...

		for (String user : System.getProperty(
				"participation.users", ""
			).split(
				","
			)) {

			String[] fields = user.split(":");

			if (fields.length >= 3) {
				long[] roleIds = new long[fields.length - 3];

				for (int i = 0; i < roleIds.length; i++) {
					roleIds[i] = Long.parseLong(fields[i + 3]);
				}

				host.getUsers().addUser(
					Long.parseLong(fields[0]), Long.parseLong(fields[1]),
					fields[2], roleIds);
			}
		}

		System.out.println("Tables created: " + host.getTables());

		for (String util : _SERVICE_UTILS) {
			System.out.println(
				"Deployed: " + util + " -> " +
					Class.forName(
						"as.asac.participation.service." + util
					).getMethod(
						"getService"
					).invoke(
						null
					).getClass(
					).getName());
		}

		System.out.println(
			"Tunnel listening at " + host.getTunnelURL() + "/api/liferay/do");
		System.out.println("Host started; stop it with Ctrl+C.");

		Thread.currentThread().join();
	}

	/**
	 * Boots the host once per JVM and deploys the module into it; later calls return the same
	 * booted host.
	 */
	public static synchronized ParticipationHost start() throws Exception {
		if (_host == null) {
			ParticipationHost host = new ParticipationHost();

			host._boot();

			_host = host;
		}

		return _host;
	}

	public static synchronized Framework framework() {
		if (_framework == null) {
			try {
				Map<String, String> configuration = new HashMap<>();

				configuration.put(
					Constants.FRAMEWORK_STORAGE,
					Files.createTempDirectory(
						"participation-felix"
					).toString());
				configuration.put(
					Constants.FRAMEWORK_STORAGE_CLEAN,
					Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);

				Framework framework = new FrameworkFactory().newFramework(
					configuration);

				framework.start();

				_framework = framework;
			}
			catch (Exception exception) {
				throw new IllegalStateException(exception);
			}
		}

		return _framework;
	}

	public CategoryStandIn getCategories() {
		return _categories;
	}

	public FileRepositoryStandIn getFiles() {
		return _files;
	}

	public List<String> getTables() throws Exception {
		List<String> tables = new ArrayList<>();

		try (Connection connection = _dataSource.getConnection();
			ResultSet resultSet = connection.getMetaData().getTables(
				null, "PUBLIC", "PARTICIPATION_%", null)) {

			while (resultSet.next()) {
				tables.add(resultSet.getString("TABLE_NAME"));
			}
		}

		return tables;
	}

	public PermissionStandIn getPermissions() {
		return _permissions;
	}

	/**
	 * The portal URL that tunnel callers give in their HttpPrincipal.
	 */
	public String getTunnelURL() {
		return _tunnelURL;
	}

	/**
	 * Makes the known user with this id the acting user of the current thread, with a
	 * permission checker as the portal sets one per request; any other id leaves no checker.
	 */
	public void actAs(long userId) {
		User user = _users.fetchUser(userId);

		PermissionThreadLocal.setPermissionChecker(
			(user == null) ? null : _permissions.getPermissionChecker(user));
	}

	public UserStandIn getUsers() {
		return _users;
	}

	private static Field _field(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					return field;
				}
			}
		}

		throw new IllegalArgumentException(clazz + " has no field " + name);
	}

	private static Method _method(
		Class<?> clazz, String name, Class<?> parameterType) {

		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) &&
					((parameterType == null) ||
					 ((method.getParameterCount() == 1) &&
					  method.getParameterTypes()[0].isAssignableFrom(
						  parameterType)))) {

					return method;
				}
			}
		}

		throw new IllegalArgumentException(clazz + " has no method " + name);
	}

	private static String _read(ClassLoader classLoader, String name)
		throws Exception {

		try (InputStream inputStream = classLoader.getResourceAsStream(name)) {
			return new String(
				inputStream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void _boot() throws Exception {
		ClassLoader classLoader = ParticipationHost.class.getClassLoader();

		PortalClassLoaderUtil.setClassLoader(classLoader);
		PropsUtil.setProps(new PropsImpl());

		_bundleContext = framework().getBundleContext();

		_createDatabase(classLoader);
		_createSessionFactory(classLoader);

		new DynamicQueryFactoryUtil().setDynamicQueryFactory(
			new DynamicQueryFactoryImpl());
		new OrderFactoryUtil().setOrderFactory(new OrderFactoryImpl());
		new ProjectionFactoryUtil().setProjectionFactory(
			new ProjectionFactoryImpl());
		new PropertyFactoryUtil().setPropertyFactory(new PropertyFactoryImpl());
		new RestrictionsFactoryUtil().setRestrictionsFactory(
			new RestrictionsFactoryImpl());

		_registerHostServices();

		_deploy(classLoader);

		_tunnelURL = _tunnel.start(
			Integer.getInteger("participation.tunnel.port", 0));
	}

	private void _createDatabase(ClassLoader classLoader) throws Exception {
		JDBCDataSource dataSource = new JDBCDataSource();

		dataSource.setUrl(
			"jdbc:hsqldb:mem:" +
				System.getProperty("participation.db.name", "participation"));
		dataSource.setUser("SA");
		dataSource.setPassword("");

		_dataSource = dataSource;

		DBManagerUtil.setDBManager(new DBManagerImpl());
		DBManagerUtil.setDB(DBType.HYPERSONIC, _dataSource);

		DB db = DBManagerUtil.getDB();

		try (Connection connection = _dataSource.getConnection();
			Statement statement = connection.createStatement()) {

			for (String name : new String[] {"tables.sql", "indexes.sql"}) {
				String sql = db.buildSQL(
					_read(classLoader, "META-INF/sql/" + name));

				for (String line : sql.split(";")) {
					if (!line.isBlank()) {
						statement.execute(line);
					}
				}
			}
		}
	}

	private void _createSessionFactory(ClassLoader classLoader)
		throws Exception {

		org.hibernate.cfg.Configuration configuration =
			new org.hibernate.cfg.Configuration(
				new BootstrapServiceRegistryBuilder().applyClassLoader(
					classLoader
				).applyIntegrator(
					GlobalEventListenerIntegrator.INSTANCE
				).applyIntegrator(
					MVCCEventListenerIntegrator.INSTANCE
				).build());

		try (InputStream inputStream = classLoader.getResourceAsStream(
				"META-INF/module-hbm.xml")) {

			configuration.addInputStream(inputStream);
		}

		// Writes are allowed outside a transaction because the module's services are registered
		// unwrapped here, without the portal's transactional advice that would open a transaction
		// around each service call.
		configuration.setProperty(
			"hibernate.allow_update_outside_transaction", "true");
		configuration.setProperty(
			"hibernate.dialect", HSQLDialect.class.getName());
		configuration.setProperty(
			"hibernate.query.factory_class",
			"org.hibernate.hql.internal.classic.ClassicQueryTranslatorFactory");
		configuration.getProperties().put(
			"hibernate.connection.datasource", _dataSource);

		SessionFactoryImpl sessionFactoryImpl = new SessionFactoryImpl();

		sessionFactoryImpl.setSessionFactoryClassLoader(classLoader);
		sessionFactoryImpl.setSessionFactoryImplementor(
			(SessionFactoryImplementor)configuration.buildSessionFactory());

		_sessionFactory = sessionFactoryImpl;
	}

	/**
	 * Creates each component named in the bundle's Service-Component header as Declarative
	 * Services would, once all its references can be had from the registry: fills the reference
	 * fields and bind methods, calls the activate method, hands an AOP service itself as its
	 * proxy and registers it.
	 */
	private void _deploy(ClassLoader classLoader) throws Exception {
		List<Element> pending = new ArrayList<>();

		for (String descriptor : _serviceComponents(classLoader)) {
			try (InputStream inputStream = classLoader.getResourceAsStream(
					descriptor)) {

				DocumentBuilderFactory documentBuilderFactory =
					DocumentBuilderFactory.newInstance();

				documentBuilderFactory.setNamespaceAware(true);

				Document document =
					documentBuilderFactory.newDocumentBuilder(
					).parse(
						inputStream
					);

				pending.add(document.getDocumentElement());
			}
		}

		// Activation runs in rounds, each taking every component whose references all resolve in
		// the registry, so services registered in one round can satisfy the next; every reference
		// is treated as mandatory and static, and nothing is rebound or deactivated later, unlike
		// DS with optional or dynamic references.
		while (!pending.isEmpty()) {
			List<Element> satisfied = new ArrayList<>();

			for (Element component : pending) {
				if (_satisfied(component)) {
					satisfied.add(component);
				}
			}

			if (satisfied.isEmpty()) {
				throw new IllegalStateException(
					"Unsatisfied references in " +
						pending.get(0).getAttribute("name"));
			}

			for (Element component : satisfied) {
				_activate(classLoader, component);
			}

			pending.removeAll(satisfied);
		}
	}

	private void _activate(ClassLoader classLoader, Element component)
		throws Exception {

		Element implementation = _children(component, "implementation").get(0);

		Class<?> clazz = classLoader.loadClass(
			implementation.getAttribute("class"));

		Object instance = clazz.getConstructor().newInstance();

		Map<String, Object> properties = new TreeMap<>();

		for (Element property : _children(component, "property")) {
			// Only each property's value attribute is read; DS also honours a type attribute,
			// multi-valued body text and properties files, which this host ignores.
			properties.put(
				property.getAttribute("name"), property.getAttribute("value"));
		}

		// DS would also add component.name and component.id to the registered properties; this
		// host adds only the origin bundle name.
		properties.put(
			"origin.bundle.symbolic.name",
			participationPersistenceConstants.BUNDLE_SYMBOLIC_NAME);

		for (Element reference : _children(component, "reference")) {
			Object service = _service(reference);

			if (reference.hasAttribute("field")) {
				Field field = _field(clazz, reference.getAttribute("field"));

				field.setAccessible(true);
				field.set(instance, service);
			}
			else {
				Method method = _method(
					clazz, reference.getAttribute("bind"), service.getClass());

				method.setAccessible(true);
				method.invoke(instance, service);
			}
		}

		// The activate method is invoked with no arguments, whereas DS can pass it the component
		// context, bundle context or properties map.
		if (component.hasAttribute("activate")) {
			_method(
				clazz, component.getAttribute("activate"), null
			).invoke(
				instance
			);
		}

		Set<String> interfaces = new LinkedHashSet<>();

		for (Element provide : _children(component, "provide")) {
			interfaces.add(provide.getAttribute("interface"));
		}

		if (interfaces.remove("com.liferay.portal.aop.AopService")) {

			// The portal's AOP layer wraps an AopService and publishes it under the interfaces
			// it implements; the host publishes the service itself

			_method(
				clazz, "setAopProxy", Object.class
			).invoke(
				instance, instance
			);

			for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
				for (Class<?> serviceInterface : c.getInterfaces()) {
					if (!serviceInterface.getName().equals(
							"com.liferay.portal.aop.AopService")) {

						interfaces.add(serviceInterface.getName());
					}
				}
			}
		}

		_bundleContext.registerService(
			interfaces.toArray(new String[0]), instance,
			new Hashtable<>(properties));
	}

	private List<Element> _children(Element element, String localName) {
		List<Element> children = new ArrayList<>();

		NodeList nodeList = element.getElementsByTagName(localName);

		for (int i = 0; i < nodeList.getLength(); i++) {
			children.add((Element)nodeList.item(i));
		}

		return children;
	}

	private void _register(
		Class<?> serviceInterface, Object service, String... properties) {

		Dictionary<String, Object> dictionary = new Hashtable<>();

		for (int i = 0; i < properties.length; i += 2) {
			dictionary.put(properties[i], properties[i + 1]);
		}

		_bundleContext.registerService(
			serviceInterface.getName(), service, dictionary);
	}

	private void _registerHostServices() {
		String origin = "origin.bundle.symbolic.name";
		String bundleSymbolicName =
			participationPersistenceConstants.BUNDLE_SYMBOLIC_NAME;

		_register(DataSource.class, _dataSource, origin, bundleSymbolicName);
		_register(
			SessionFactory.class, _sessionFactory, origin, bundleSymbolicName);
		// Every member of this Configuration answers null, false or 0, where the portal's module
		// configuration reads its values from the module's service.properties.
		_register(
			Configuration.class, StandIn.empty(Configuration.class), origin,
			bundleSymbolicName, "name", "service");

		// Both caches miss on every lookup and store nothing, so each read goes to the database;
		// the portal's entity and finder caches answer repeated reads from memory.
		_register(EntityCache.class, StandIn.empty(EntityCache.class));
		_register(
			PortalExecutorManager.class,
			StandIn.of(PortalExecutorManager.class, new ExecutorStandIn()));
		_register(FinderCache.class, StandIn.empty(FinderCache.class));

		CounterLocalService counterLocalService = StandIn.of(
			CounterLocalService.class, new CounterStandIn());

		CounterLocalServiceUtil.setService(counterLocalService);
		_register(CounterLocalService.class, counterLocalService);

		UserLocalService userLocalService = StandIn.of(
			UserLocalService.class, _users);

		UserLocalServiceUtil.setService(userLocalService);
		_register(UserLocalService.class, userLocalService);

		AssetCategoryLocalServiceUtil.setService(
			StandIn.of(AssetCategoryLocalService.class, _categories));
		_register(
			PortletFileRepository.class,
			StandIn.of(PortletFileRepository.class, _files));

		ClassNameLocalService classNameLocalService = StandIn.of(
			ClassNameLocalService.class, _classNames);

		ClassNameLocalServiceUtil.setService(classNameLocalService);
		_register(ClassNameLocalService.class, classNameLocalService);
		new PortalUtil().setPortal(StandIn.of(Portal.class, _classNames));
		// This and the UserService below are backed by a bare Object, so any call on either throws
		// UnsupportedOperationException; they only let references to them be satisfied.
		_register(
			ClassNameService.class,
			StandIn.of(ClassNameService.class, new Object()));
		_register(
			ResourceLocalService.class,
			StandIn.of(ResourceLocalService.class, _permissions));
		ResourcePermissionLocalServiceUtil.setService(
			StandIn.of(ResourcePermissionLocalService.class, _permissions));

		_register(Encryptor.class, StandIn.of(Encryptor.class, _tunnel));
		new TunnelAuthenticationManagerUtil().setTunnelAuthenticationManager(
			_tunnel);
		_register(
			UserService.class, StandIn.of(UserService.class, new Object()));
	}

	private boolean _satisfied(Element component) throws Exception {
		for (Element reference : _children(component, "reference")) {
			if (_serviceReference(reference) == null) {
				return false;
			}
		}

		return true;
	}

	private Object _service(Element reference) throws Exception {
		return _bundleContext.getService(_serviceReference(reference));
	}

	private ServiceReference<?> _serviceReference(Element reference)
		throws Exception {

		String target = reference.getAttribute("target");

		ServiceReference<?>[] serviceReferences =
			_bundleContext.getServiceReferences(
				reference.getAttribute("interface"),
				target.isEmpty() ? null : target);

		if (serviceReferences == null) {
			return null;
		}

		// The first reference returned is used, while DS binds the matching service with the
		// highest ranking.
		return serviceReferences[0];
	}

	private Collection<String> _serviceComponents(ClassLoader classLoader)
		throws Exception {

		for (URL url : java.util.Collections.list(
				classLoader.getResources("META-INF/MANIFEST.MF"))) {

			try (InputStream inputStream = url.openStream()) {
				java.util.jar.Attributes attributes = new Manifest(
					inputStream
				).getMainAttributes();

				if (participationPersistenceConstants.BUNDLE_SYMBOLIC_NAME.equals(
						attributes.getValue(Constants.BUNDLE_SYMBOLICNAME))) {

					return List.of(
						attributes.getValue(
							"Service-Component"
						).split(
							","
						));
				}
			}
		}

		throw new IllegalStateException("The module's bundle is not deployed");
	}

	private static final String[] _SERVICE_UTILS = {
		"CallLocalServiceUtil", "CallServiceUtil", "CitizenLocalServiceUtil",
		"DocumentEntryLocalServiceUtil", "LikeLocalServiceUtil",
		"Prop_CatLocalServiceUtil", "ProposalLocalServiceUtil",
		"VoteLocalServiceUtil"
	};

	private static Framework _framework;
	private static ParticipationHost _host;

	private BundleContext _bundleContext;
	private final CategoryStandIn _categories = new CategoryStandIn();
	private final ClassNameStandIn _classNames = new ClassNameStandIn();
	private DataSource _dataSource;
	private final FileRepositoryStandIn _files = new FileRepositoryStandIn();
	private SessionFactory _sessionFactory;
	private final PermissionStandIn _permissions = new PermissionStandIn();
	private final TunnelStandIn _tunnel = new TunnelStandIn(this);
	private String _tunnelURL;
	private final UserStandIn _users = new UserStandIn();

}
