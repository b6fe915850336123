/*
 * Save-time validation for the tax pool sync configuration. Each bill in the operation is checked
 * in stages. First, duplicate tax numbers inside the bill are reported and end that bill's checks.
 * Next, tax numbers already used by other stored bills of the same type are reported. Finally,
 * each tax number is sent with the current org id to the remote configTaxPoolToAws call, and a
 * non-null reply is reported as an error. The remote calls run even when stored duplicates were
 * found.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.AwsFpyOverSeaService;
import kd.imc.rim.common.utils.ListUtils;

/**
 * 抵扣结存同步配置
 *
 */
public class TaxPoolSyncCfgSaveOperationPlugin extends AbstractOperationServicePlugIn {

	/**
	 * Records the raw reply of each failed remote configuration call.
	 */
	private static Log LOGGER = LogFactory.getLog(TaxPoolSyncCfgSaveOperationPlugin.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {

				ExtendedDataEntity[] extDataEntityArr = this.getDataEntities();
				for (ExtendedDataEntity extDataEntity : extDataEntityArr) {
					//1.校验当前数据内部重复校验 重复直接加错误信息退出
					DynamicObject dataEntity = extDataEntity.getDataEntity();
					DynamicObjectCollection userorgs = dataEntity.getDynamicObjectCollection("entryentity");
					// Holds one element per entry row, in row order. This list feeds the in-bill
					// check, the database filter and the remote calls.
					List<String> taxNos = userorgs.stream().map(s -> s.getString("taxpayer_tax_no")).collect(Collectors.toList());
					List<String> repeatList = ListUtils.checkRepeat(taxNos);
					// A non-empty result adds one message per element and skips both the database
					// and the remote stages for this bill.
					if (!CollectionUtils.isEmpty(repeatList)) {
						for (String taxno : repeatList) {
							addMessage(extDataEntity,String.format(ResManager.loadKDString("【纳税人识别号/组织编号】值%s重复，请输入其他值", "TaxPoolSyncCfgSaveOperationPlugin_0", "imc-rim-formplugin", new Object[0]), taxno));
						}
					} else {
						//2.跟已有数据校验是否重复,如保存的组织在库中已经存在配置,则不允许保存
						QFilter qFilter = new QFilter("entryentity.taxpayer_tax_no", "in", taxNos);
						// When the bill has a key, its own stored copy is excluded so that
						// re-saving it does not match itself.
						Object currentId = dataEntity.getPkValue();
						if (currentId != null) {
							qFilter.and("id", "!=", currentId);
						}
						Map<Object, DynamicObject> repeatMap = BusinessDataServiceHelper.loadFromCache(dataEntity.getDynamicObjectType(), qFilter.toArray());
						Set<String> dbRepeatSet = new HashSet<>();
						// The query returns whole bills, so each loaded bill's rows are rechecked
						// and only numbers also in this bill are kept. The set reports a number
						// once even if several bills hold it.
						for (Map.Entry<Object, DynamicObject> entry : repeatMap.entrySet()) {
							DynamicObject temp = entry.getValue();
							DynamicObjectCollection queryUserorgs = temp.getDynamicObjectCollection("entryentity");
							for (DynamicObject orgObj : queryUserorgs) {
								String taxNo = orgObj.getString("taxpayer_tax_no");
								if (taxNos.contains(taxNo)) {
									dbRepeatSet.add(taxNo);
								}
							}
						}
						if (!CollectionUtils.isEmpty(dbRepeatSet)) {
							for (String taxno : dbRepeatSet) {
								addMessage(extDataEntity,String.format(ResManager.loadKDString("【纳税人识别号/组织编号】%s已存在，请重新输入", "TaxPoolSyncCfgSaveOperationPlugin_1", "imc-rim-formplugin", new Object[0]), taxno));
							}
						}
						long orgId = RequestContext.get().getOrgId();
						// One remote call per tax number, in row order. A failure for one number
						// does not stop the calls for the rest.
						for(String taxNo  :taxNos){
							//3.通过调用远程服务对设置的纳税人识别号/组织编号初始化，失败则不允许配置
							String configResp = AwsFpyOverSeaService.newInstance().configTaxPoolToAws(taxNo,orgId);
							// A null reply counts as success. Any other string is logged and
							// quoted as the failure reason in an error message, which blocks the
							// save.
							if(configResp != null){
								LOGGER.info("configToAws fail:{}",configResp);
								addMessage(extDataEntity,String.format(ResManager.loadKDString("【纳税人识别号/组织编号】%1$s，请求远程服务初始化失败，失败原因：%2$s", "TaxPoolSyncCfgSaveOperationPlugin_2", "imc-rim-formplugin", new Object[0]), taxNo,configResp));
							}
						}
					}
				}
			}
		});

	}
}
