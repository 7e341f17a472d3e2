package as.asac.participation.service.impl;

import as.asac.participation.model.Prop_Cat;
import as.asac.participation.service.base.Prop_CatLocalServiceBaseImpl;
import as.asac.participation.service.persistence.Prop_CatPK;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.portal.aop.AopService;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.PropertyFactoryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osgi.service.component.annotations.Component;

/**
 * The implementation of the proposal category local service.
 *
 * <p>
 * All custom service methods should be put in this class. Whenever methods are added, rerun ServiceBuilder to copy their definitions into the {@link as.asac.participation.service.Prop_CatLocalService} interface.
 *
 * <p>
 * This is a local service. Methods of this service will not have security checks based on the propagated JAAS credentials because this service can only be accessed from within the same VM.
 * </p>
 *
 * @see Prop_CatLocalServiceBaseImpl
 */
@Component(property = "model.class.name=as.asac.participation.model.Prop_Cat", service = AopService.class)
public class Prop_CatLocalServiceImpl extends Prop_CatLocalServiceBaseImpl {

	/*
	 * NOTE FOR DEVELOPERS:
	 *
	 * Never reference this class directly. Always use {@link as.asac.participation.service.Prop_CatLocalService} via injection or a {@code org.osgi.util.tracker.ServiceTracker} or use {@link as.asac.participation.service.Prop_CatLocalServiceUtil}.
	 */

	@Override
	public Prop_Cat addProp_Cat(Prop_Cat prop_Cat) {
		return prop_CatPersistence.update(prop_Cat);
	}

	// Asocia una propuesta con una categoría.
	public Prop_Cat addProp_Cat(long proposalId, long assetCategoryId) {
		_log.info("addProp_Cat - proposalId:" + proposalId + ", assetCategoryId: " + assetCategoryId);
		// create() only builds the entity with the composite key. The row is not written until
		// update() runs.
		Prop_Cat prop_Cat = prop_CatPersistence.create(new Prop_CatPK(proposalId, assetCategoryId));
		return prop_CatPersistence.update(prop_Cat);
	}

	// Almacena las categorías existentes de la lista en la entidad de persistencia intermedia de la propuesta.
	public void addProposalCategories(long proposalId, List<Long> assetCategoryIds) {
		// Primero hay que borrar las combinaciones proposalId-assetCategoryId existentes.
		
		_log.info("Eliminiando removeByProposalId");
		prop_CatPersistence.removeByProposalId(proposalId);
		for (long assetCategoryId : assetCategoryIds) {
			AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(assetCategoryId);
			_log.info("assetCategory: " + assetCategory);
			if (Validator.isNotNull(assetCategory)) {
				addProp_Cat(proposalId, assetCategoryId);
			}
		}
	}

	public List<Prop_Cat> getByProposalId(long proposalId) {
		return prop_CatPersistence.findByProposalId(proposalId);
	}

	/**
	 * Returns stored IDs even when their category no longer exists. The name, title and category
	 * lookups skip those entries, so their lists can be shorter.
	 */
	public List<Long> getAssetCategoryIdsByProposalId(long proposalId) {
		List<Prop_Cat> prop_CatList = getByProposalId(proposalId);
		List<Long> assetCategoryIds = new ArrayList<>();

		for (Prop_Cat prop_Cat : prop_CatList) {
			assetCategoryIds.add(prop_Cat.getCategoryId());
		}
		return assetCategoryIds;
	}

	public List<String> getAssetCategoryNamesByProposalId(long proposalId) {
		List<Prop_Cat> prop_CatList = getByProposalId(proposalId);
		List<String> assetCategoryNames = new ArrayList<>();

		for (Prop_Cat prop_Cat : prop_CatList) {
			AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(prop_Cat.getCategoryId());
			if (Validator.isNotNull(assetCategory)) {
				assetCategoryNames.add(assetCategory.getName());
			}
		}
		return assetCategoryNames;
	}

	/**
	 * Titles are localized to the given locale. Categories that can no longer be fetched are
	 * skipped.
	 */
	public List<String> getAssetCategoryTitlesByProposalId(long proposalId, Locale locale) {
		List<Prop_Cat> prop_CatList = getByProposalId(proposalId);
		List<String> assetCategoryTitles = new ArrayList<>();

		for (Prop_Cat prop_Cat : prop_CatList) {
			AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(prop_Cat.getCategoryId());
			if (Validator.isNotNull(assetCategory)) {
				assetCategoryTitles.add(assetCategory.getTitle(locale));
			}
		}
		return assetCategoryTitles;
	}

	public List<AssetCategory> getAssetCategoriesByProposalId(long proposalId) {
		List<Prop_Cat> prop_CatList = getByProposalId(proposalId);
		List<AssetCategory> assetCategories = new ArrayList<>();

		for (Prop_Cat prop_Cat : prop_CatList) {
			AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(prop_Cat.getCategoryId());
			if (Validator.isNotNull(assetCategory)) {
				assetCategories.add(assetCategory);
			}
		}
		return assetCategories;
	}

	@SuppressWarnings("deprecation")
	public List<Prop_Cat> getByProposalIdDQ(long proposalId) {
		DynamicQuery query = prop_CatLocalService.dynamicQuery();
		// The property is addressed through primaryKey because proposalId is part of the composite
		// key, not a direct column of the entity.
		query.add(PropertyFactoryUtil.forName("primaryKey.proposalId").eq(proposalId));
		return prop_CatLocalService.dynamicQuery(query);
	}

	private static final Log _log = LogFactoryUtil.getLog(Prop_CatLocalServiceImpl.class);
}
