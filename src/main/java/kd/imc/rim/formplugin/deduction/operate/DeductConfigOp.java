/*
 * Save validator for the deduction configuration bill. It checks the filter condition stored as
 * JSON in custom_config_tag by deserializing it into a FilterCondition and building it against the
 * rim_inv_electric entity metadata. An exception while building becomes a fatal error that
 * includes the exception text. Only a save of exactly one record is checked, and an empty tag
 * passes.
 */
package kd.imc.rim.formplugin.deduction.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 抵扣配置保存校验
 *
 */
public class DeductConfigOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(DeductConfigOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			 public void validate() {
				ExtendedDataEntity[] dynamicObjects = this.getDataEntities();
				// Other operations and empty batches return here, and batches of more than one
				// record are skipped at the next check, so only single-record saves are validated.
				if(!"save".equals(this.getOperateType())||dynamicObjects==null||dynamicObjects.length<=0){
					return;
				}
				if(dynamicObjects.length>1){
					return;
				}
				ExtendedDataEntity dataEntity = dynamicObjects[0];
				String filterStr = (String) dataEntity.getValue("custom_config_tag");
				// Deserialization runs before the try block, so an exception thrown here is not
				// turned into a validation message.
				FilterCondition condition=StringUtils.isEmpty(filterStr)?null:(FilterCondition) SerializationUtils.fromJsonString(filterStr,FilterCondition.class);
					try{
						if(condition != null){
							MainEntityType entityType = MetadataServiceHelper.getDataEntityType("rim_inv_electric");
							FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
							// The built filter is discarded. The call matters only for whether the
							// stored condition fits the invoice entity's fields, and it throws if
							// not.
							filterBuilder.buildFilter();
						}
					} catch (Exception exception) {
						addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("电子普通发票：%s。","DeductConfigOp_0", "imc-rim-formplugin", new Object[0]),exception.getMessage()));
					}
			}

			public String getEntityKey() {
				return entityKey;
			}

			@Override
			public void initializeConfiguration() {
				super.initializeConfiguration();
				// Sets the entity key to rim_deduct_config after the base setup; getEntityKey
				// returns this value.
				this.entityKey="rim_deduct_config";
			}

			@Override
			public void initialize() {
				super.initialize();
			}
		});
		super.onAddValidators(e);
	}
}
