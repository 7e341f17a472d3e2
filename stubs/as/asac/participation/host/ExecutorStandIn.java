/*
 * Stand-in for the portal's PortalExecutorManager: one real single-threaded executor (the
 * portal's own NoticeableThreadPoolExecutor) per name, on daemon threads, so actionable dynamic
 * queries run their actions as in the portal.
 */
package as.asac.participation.host;

import com.liferay.petra.concurrent.NoticeableExecutorService;
import com.liferay.petra.concurrent.NoticeableThreadPoolExecutor;
import com.liferay.petra.concurrent.ThreadPoolHandlerAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorStandIn {

	public NoticeableExecutorService getPortalExecutor(String name) {
		return _executors.computeIfAbsent(
			name,
			key -> new NoticeableThreadPoolExecutor(
				1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
				runnable -> {
					Thread thread = new Thread(runnable, key);

					thread.setDaemon(true);

					return thread;
				},
				new ThreadPoolExecutor.AbortPolicy(),
				new ThreadPoolHandlerAdapter()));
	}

	private final Map<String, NoticeableExecutorService> _executors =
		new ConcurrentHashMap<>();

}
