/*
 * Stand-in for the portal's CounterLocalService: one sequence per name, starting at 1, never
 * repeating a value while the host runs.
 */
package as.asac.participation.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CounterStandIn {

	public long increment(String name) {
		return _counters.computeIfAbsent(
			name, key -> new AtomicLong()
		).incrementAndGet();
	}

	private final Map<String, AtomicLong> _counters = new ConcurrentHashMap<>();

}
