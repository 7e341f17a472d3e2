/*
 * Stand-in for the portal's PortletFileRepository: the stored files the host keeps, each a file
 * entry id with a title. The host and tests store files with addFile and look them up with
 * fetchFile.
 */
package as.asac.participation.host;

import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileRepositoryStandIn {

	public void addFile(long fileEntryId, String title) {
		_files.put(fileEntryId, title);
	}

	public void deletePortletFileEntry(long fileEntryId)
		throws NoSuchFileEntryException {

		if (_files.remove(fileEntryId) == null) {
			throw new NoSuchFileEntryException(
				"No FileEntry exists with the primary key " + fileEntryId);
		}
	}

	public String fetchFile(long fileEntryId) {
		return _files.get(fileEntryId);
	}

	private final Map<Long, String> _files = new ConcurrentHashMap<>();

}
