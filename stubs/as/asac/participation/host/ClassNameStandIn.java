/*
 * Stand-in for the portal's ClassNameLocalService: one id per class name, given on first use and
 * the same for the life of the host. Ids start above 100000, apart from the counter's and the
 * tests' primary keys, so a class name id is never mistaken for a primary key.
 */
package as.asac.participation.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ClassNameStandIn {

	public long getClassNameId(Class<?> clazz) {
		return _classNameIds.computeIfAbsent(
			clazz.getName(), key -> _counter.incrementAndGet());
	}

	private final Map<String, Long> _classNameIds = new ConcurrentHashMap<>();
	private final AtomicLong _counter = new AtomicLong(100000);

}
