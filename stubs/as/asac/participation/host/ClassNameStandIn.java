/*
 * Stand-in for the portal's ClassNameLocalService and the Portal's getClassNameId: one id per
 * class name, given on first use and the same for the life of the host. Ids start above 100000,
 * apart from the counter's and the tests' primary keys, so a class name id is never mistaken for
 * a primary key.
 */
package as.asac.participation.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ClassNameStandIn {

	public String getClassName(long classNameId) {
		for (Map.Entry<String, Long> entry : _classNameIds.entrySet()) {
			if (entry.getValue() == classNameId) {
				return entry.getKey();
			}
		}

		return null;
	}

	public long getClassNameId(Class<?> clazz) {
		return getClassNameId(clazz.getName());
	}

	public long getClassNameId(String className) {
		return _classNameIds.computeIfAbsent(
			className, key -> _counter.incrementAndGet());
	}

	private final Map<String, Long> _classNameIds = new ConcurrentHashMap<>();
	private final AtomicLong _counter = new AtomicLong(100000);

}
