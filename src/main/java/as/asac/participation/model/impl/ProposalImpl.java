package as.asac.participation.model.impl;

import java.util.List;

/**
 * The extended model implementation for the Proposal service. Represents a row in the &quot;participation_Proposal&quot; database table, with each column mapped to a property of this class.
 *
 * <p>
 * Helper methods and all application logic should be put in this class. Whenever methods are added, rerun ServiceBuilder to copy their definitions into the <code>as.asac.participation.model.Proposal</code> interface.
 * </p>
 */
public class ProposalImpl extends ProposalBaseImpl {

	/**
	 * The asset category IDs to link to this proposal when it is added or updated. Not stored in
	 * the proposal's table; null leaves the existing links untouched.
	 */
	public List<Long> getAssetCategoryIds() {
		return _assetCategoryIds;
	}

	public void setAssetCategoryIds(List<Long> assetCategoryIds) {
		_assetCategoryIds = assetCategoryIds;
	}

	private List<Long> _assetCategoryIds;

}
