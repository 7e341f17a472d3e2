/*
 * Stand-in for the portal's AssetCategoryLocalService: the categories the host knows, each with
 * an id, a name and titles per locale. The host and tests add categories with addCategory.
 */
package as.asac.participation.host;

import com.liferay.asset.kernel.model.AssetCategory;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CategoryStandIn {

	public AssetCategory addCategory(
		long categoryId, String name, Map<Locale, String> titles) {

		AssetCategory assetCategory = StandIn.of(
			AssetCategory.class, new HostCategory(categoryId, name, titles));

		_categories.put(categoryId, assetCategory);

		return assetCategory;
	}

	public AssetCategory fetchAssetCategory(long categoryId) {
		return _categories.get(categoryId);
	}

	public static class HostCategory {

		public HostCategory(
			long categoryId, String name, Map<Locale, String> titles) {

			_categoryId = categoryId;
			_name = name;
			_titles = Map.copyOf(titles);
		}

		public String getName() {
			return _name;
		}

		public String getTitle(Locale locale) {
			return _titles.get(locale);
		}

		@Override
		public String toString() {
			return "AssetCategory " + _categoryId + " (" + _name + ")";
		}

		private final long _categoryId;
		private final String _name;
		private final Map<Locale, String> _titles;

	}

	private final Map<Long, AssetCategory> _categories =
		new ConcurrentHashMap<>();

}
