/*
 * Form logic for the tax pool sync configuration bill. On a new record it defaults the header org
 * to the current request org, and it assigns a bill number to any record whose key is not yet
 * positive. It limits the taxpayer_org picker to the orgs the user holds permission on. When an
 * entry row's taxpayer_org changes, it fills that row's taxpayer name and tax number from the
 * org's company information, and it rejects orgs that have no tax number.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 抵扣结存同步配置
 *
 */
public class TaxPoolSyncCfgBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Passed to UUID.getNumber together with the date prefix when the bill number is generated.
	 */
	private static final String CACHE_KEY = "TaxPoolSyncCfgBillPluginNumber";

	private static final String ORG = "org";

	private static final String BF_TAXNO = "bf_taxNo";

	private static final String TAXNO = "taxNo";


	/**
	 * Runs only because registerListener attaches it to taxpayer_org. Without all-org permission,
	 * an id-in filter restricts the picker list to the permitted orgs. With all-org permission, no
	 * filter is added.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		//查询我能管理的组织
		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_tax_pool_sync_cfg", "47150e89000000ac");
		if(!hasPermOrgResult.hasAllOrgPerm()) {
			QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
			ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
		}
	}

	/**
	 * Attaching the listener here is what makes beforeF7Select fire for the taxpayer_org field.
	 */
	public void registerListener(EventObject e) {
		BasedataEdit base = (BasedataEdit) getView().getControl("taxpayer_org");
		base.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Long orgId = RequestContext.get().getOrgId();
		this.getModel().setValue(ORG, orgId);
	}

	@Override
	public void afterBindData(EventObject e) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		if(dataEntity != null) {
			Long pkValue = (Long) dataEntity.getPkValue();
			// A key of zero or below marks an unsaved bill. Only such bills get a fresh number, so
			// a saved bill keeps its existing billno.
			if(pkValue != null && pkValue <= 0) {
				setNumber();
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String name = e.getProperty().getName();
		if ("taxpayer_org".equals(name)) {

			ChangeData[] changeData = e.getChangeSet();
			if (changeData != null && changeData.length > 0) {
				// Only the first change is used, and its row index picks the entry row to fill. A
				// cleared org (null new value) leaves that row's name and tax number as they were.
				ChangeData changeDatum = changeData[0];
				int rowIndex = changeDatum.getRowIndex();
				DynamicObject newValue = (DynamicObject) changeDatum.getNewValue();

				if (newValue != null) {
					setOrgTaxNo(newValue, rowIndex);
				}
			}
		}
	}

	/**
	 * The org id drives the company lookup. An empty tax number throws before anything is written,
	 * so the row's name and tax number stay unchanged and the user sees the localized message.
	 * Otherwise both values go into the same row.
	 */
	private void setOrgTaxNo(DynamicObject org, int rowIndex){
		long orgId = org.getLong("id");
		Map<String, String> nameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
		if (StringUtils.isEmpty(nameAndTaxNo.get(TAXNO))) {
			throw new KDBizException(ResManager.loadKDString("当前组织企业信息为空，请重新选择", "TaxPoolSyncCfgBillPlugin_1", "imc-rim-formplugin", new Object[0]));
		}

		this.getModel().setValue("taxpayer_name", nameAndTaxNo.get("name"), rowIndex);
		String taxNo = nameAndTaxNo.get(TAXNO);
		this.getModel().setValue("taxpayer_tax_no", taxNo, rowIndex);
	}

	/**
	 * The prefix is the fixed string followed by today's eight-digit yyyyMMdd date. UUID.getNumber
	 * then derives the billno from that prefix, the cache key and this view's entity id.
	 */
	private void setNumber() {
		String df = "FPYTAXPOOL";
		String numberPre = df+DateUtils.format(new Date(), "yyyyMMdd");
		String number = UUID.getNumber(numberPre, CACHE_KEY, this.getView().getEntityId(),"billno");
		this.getModel().setValue("billno", number);
	}
}
