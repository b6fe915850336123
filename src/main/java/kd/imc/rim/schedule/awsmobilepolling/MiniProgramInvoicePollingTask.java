/*
 * Long-polls a remote message endpoint for invoices for each configured tenant key, saves each
 * invoice, links it to users found by phone number, and acknowledges the batch. execute holds a
 * distributed lock, reads a comma-separated key list from config, and loops in rounds. Each round
 * calls processTenantPolling per key: directly when there is one key, otherwise on a shared
 * five-thread pool. pollInvoiceData passes non-empty batches to processInvoiceData, which saves
 * each item and sends a receipt only if none failed. The boolean returned means keep polling; it
 * is false only for a missing token or an empty response body.
 */
package kd.imc.rim.schedule.awsmobilepolling;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description : 小程序发票长轮询定时任务，多租户时多线程并发处理
 */
public class MiniProgramInvoicePollingTask extends AbstractTask {
	private static final Log LOGGER = LogFactory.getLog(MiniProgramInvoicePollingTask.class);

	/**
	 * 租户轮询线程池
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(5);

	private static final String RIM_CONFIG_TYPE = "rim_config";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOGGER.info("小程序发票轮询任务执行开始...");

		// 添加分布式锁
		try (DLock lock = DLock.create("MiniProgramInvoicePollingTask", "MiniProgramInvoicePollingTask")) {
			// tryLock does not wait, so an execution that finds the lock held only logs and
			// returns instead of polling the same keys a second time.
			if (lock.tryLock()) {
				try {
					// 获取约定的租户参数
					String tenantNoStr = ImcConfigUtil.getValue(RIM_CONFIG_TYPE, "mini_program_polling_tenant", "");
					
					if (StringUtils.isEmpty(tenantNoStr)) {
						LOGGER.info("未配置对应与aws约定的租户固定key...");
						return;
					}
					// Blank entries are dropped after trimming, so for example " a, ,b" yields the
					// keys a and b.
					String[] tenantNos = tenantNoStr.split(",");

					// 获取所有有效的租户固定key
					List<String> validTenants = new ArrayList<>(8);
					for (String tenant : tenantNos) {
						String trimmedTenant = tenant.trim();
						if (StringUtils.isNotEmpty(trimmedTenant)) {
							validTenants.add(trimmedTenant);
						}
					}
					
					LOGGER.info("开始处理租户数量: {}", validTenants.size());
					
					if (validTenants.isEmpty()) {
						LOGGER.info("没有有效的租户配置");
						return;
					}

					// 持续执行，直到所有约定的租户固定key都返回false
					while (true) {
						// The stop flag is read again before every round, so setting it ends
						// polling after the current round; an HTTP call already in flight still
						// runs to completion.
						if (stopRun()) {
							LOGGER.info("强制终止长轮询");
							return;
						}
						
						// 单个租户则不用线程池
						if (validTenants.size() == 1){
							// A single key runs on the scheduler's own thread, and the loop ends
							// as soon as that key returns false.
							String tenantNo = validTenants.get(0);
							LOGGER.info("约定的租户固定key: {}", tenantNo);
							boolean isSuccess = processTenantPolling(tenantNo);
							if (!isSuccess) {
								break;
							}
						} else {
							// 多租户时将每个租户提交到线程池处理，然后等待所有结果
							@SuppressWarnings("unchecked")
							CompletableFuture<Boolean>[] futures = new CompletableFuture[validTenants.size()];
							
							for (int i = 0; i < validTenants.size(); i++) {
								String tenantNo = validTenants.get(i);
								// The lambda captures the per-iteration local tenantNo, so each
								// future polls its own key.
								futures[i] = CompletableFuture.supplyAsync(() -> {
									try {
										return processTenantPolling(tenantNo);
									} catch (Exception e) {
										LOGGER.info("处理约定的租户固定key {} 轮询任务异常: {}", tenantNo, e.getMessage(), e);
										// An exception counts as true, the same as in
										// processTenantPolling, so a failing key keeps the loop
										// alive.
										return true;
									}
								}, executor);
							}
							
							// 等待所有任务完成
							CompletableFuture.allOf(futures).join();
							
							// 检查结果，如果全部返回false则结束
							boolean allFalse = true;
							// A single true keeps the loop running, and the next round polls every
							// key again. For example, if A returns false and B returns true, A is
							// still polled in the next round.
							for (CompletableFuture<Boolean> future : futures) {
								try {
									if (future.get()) {
										allFalse = false;
										break;
									}
								} catch (Exception e) {
									LOGGER.info("获取约定的租户固定key处理结果异常: {}", e.getMessage(), e);
									allFalse = false;
									break;
								}
							}
							
							if (allFalse) {
								LOGGER.info("所有约定的租户固定key轮询均返回false，退出循环");
								break;
							}
						}
					}
				} catch (Exception e) {
					// Any exception ends the task normally. The finally block logs the end, and
					// try-with-resources releases the lock.
					LOGGER.info("小程序发票轮询任务执行异常: {}", e.getMessage(), e);
				} finally {
					LOGGER.info("小程序发票轮询任务执行结束");
				}
			} else {
				LOGGER.info("MiniProgramInvoicePollingTask-Lock");
			}
		}
	}

	private boolean stopRun(){
		// Any value other than "1", including the default "0" when the setting is absent, lets
		// polling continue.
		return "1".equals(ImcConfigUtil.getValue(RIM_CONFIG_TYPE, "mini_program_polling_stop", "0"));
	}

	
	private boolean processTenantPolling(String tenantNo) {
		LOGGER.info("开始处理租户 {} 的发票轮询任务", tenantNo);
		
		try {
			// 获取access_token
			String accessToken = getAccessToken();
			if (StringUtils.isEmpty(accessToken)) {
				LOGGER.info("约定的租户固定key {} 获取access_token失败，跳过处理", tenantNo);
				return false;
			}
			
			// 执行长轮询
			return pollInvoiceData(tenantNo, accessToken);
		} catch (Exception e) {
			LOGGER.info("处理约定的租户固定key {} 轮询任务异常: {}", tenantNo, e.getMessage(), e);
			return true; // 异常情况下继续轮询
		}
	}
	
	/**
	 * 执行长轮询获取发票数据
	 * 
	 * @param tenantNo 租户编号
	 * @param accessToken access_token
	 * @return 是否继续轮询 true-继续 false-停止
	 */
	private boolean pollInvoiceData(String tenantNo, String accessToken) {
		try {
			
			// 使用AwsFpyService构建轮询请求数据
			AwsFpyService service = AwsFpyService.newInstance();
			
			// 使用AwsFpyService获取base URL
			String pollUrl = service.getUrl("msg_polling", accessToken) + "&key=" + tenantNo;
			
			// The tenant key is appended as the key query parameter to the msg_polling URL that
			// the service builds with the token.
			LOGGER.info("约定的租户固定key {} 开始长轮询", tenantNo);
			
			// 执行长轮询请求
			String response = HttpUtil.doGet(pollUrl, null);
			
			if (StringUtils.isNotEmpty(response)) {
				// The expected body is an object whose data field holds the invoice array under
				// data and the batch identifier under msgId.
				JSONObject result = JSONObject.parseObject(response);
				
				JSONObject data = result.getJSONObject("data");
				JSONArray invoiceData = new JSONArray();
				String msgId = "";
				
				// A missing or empty outer data object leaves invoiceData empty and msgId "", so
				// nothing is saved or acknowledged.
				if (data == null || (data != null && data.isEmpty())) {
					// 本次轮询无新数据
				} else {
					invoiceData = data.getJSONArray("data");
					msgId = data.getString("msgId");
				}
				if (invoiceData == null || (invoiceData != null && invoiceData.isEmpty())) {
					LOGGER.info("约定的租户固定key {} 本次轮询无新数据", tenantNo);
				} else {
					LOGGER.info("约定的租户固定key {} 获取到发票数据，数量: {}", tenantNo, invoiceData.size());
					// 处理发票数据
					processInvoiceData(tenantNo, invoiceData, accessToken, msgId);
				}
				// Returns true even when no invoices arrived, so an empty long-poll answer keeps
				// polling. Only an empty body reaches the false below.
				return true;
			} else {
				LOGGER.info("约定的租户固定key {} 轮询接口返回空结果", tenantNo);
			}
			
			return false;
		} catch (Exception e) {
			LOGGER.info("约定的租户固定key {} 执行长轮询异常: {}", tenantNo, e.getMessage(), e);
			return true; // 异常情况下继续轮询
		}
	}
	
	/**
	 * 处理发票数据和后续逻辑
	 * 
	 * @param tenantNo 租户编号
	 * @param invoiceData 发票数据数组
	 * @param accessToken access_token
	 * @param msgId 消息ID
	 */
	private void processInvoiceData(String tenantNo, JSONArray invoiceData, String accessToken, String msgId) {
		try {
			// 处理发票数据
			boolean failed = false;
			for (int i = 0; i < invoiceData.size(); i++) {
				JSONObject invoiceItem = invoiceData.getJSONObject(i);
               // One bad invoice does not stop the rest, but it keeps the batch unacknowledged.
               try {
                   handleInvoiceBusinessLogic(tenantNo,invoiceItem);
               } catch (IllegalStateException e) {
                   // handleInvoiceBusinessLogic wraps every failure in IllegalStateException, so
                   // any item that fails sets the flag, and the receipt is withheld.
                   failed = true;
               }
			}
			
			// 处理完成后发送回执确认
			if (!failed && StringUtils.isNotEmpty(msgId)) {
				// 发送回执需要tenantNo
				sendReceiptConfirmation(tenantNo, accessToken, msgId);
			}
			
		} catch (Exception e) {
			// Errors here are only logged; the caller still returns true, so the key is polled
			// again.
			LOGGER.info("约定的租户固定key {} 处理发票数据异常: {}", tenantNo, e.getMessage(), e);
		}
	}
	
	/**
	 * 处理发票业务逻辑
	 * 
	 * @param invoiceItem 单张发票数据
	 */
	private void handleInvoiceBusinessLogic(String tenantNo,JSONObject invoiceItem) {
		try {
			LOGGER.info("约定的租户固定key {} 处理发票业务逻辑，发票号码: {}", tenantNo, invoiceItem.getString("invoiceNo"));
			
			// 转换发票格式并保存发票数据
			// 解析发票类型
			String invoiceType = invoiceItem.getString("invoiceType");
			String checkStatus = invoiceItem.getString("checkStatus");
			// An invoice type with no save service is skipped without error. That item does not
			// block the receipt for the batch.
			InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType);
			if(saveService != null){
				// 将aws发票类型转换为星瀚箱使用的发票类型
				Long xhInvoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
				Class<?> entityClazz = InputInvoiceTypeEnum.getClazzByCode(xhInvoiceType);
				// The phone list is read from the raw item before invoiceItem is replaced by the
				// result of ConvertFieldUtil.convert.
				List<String> collectorList = (List<String>) invoiceItem.get("userPhoneList");
				// 标识执行保存未验证的发票流程
				boolean saveUncheck = false;
				// 查验 分为已经验真 待验证
				if(InputInvoiceTypeEnum.needCheck(xhInvoiceType)){
					// A checkStatus of "1" is converted with mode "2" and saved normally. Any
					// other status is converted with mode "1", keeps its original checkStatus and
					// is saved through saveUncheckInvoice with source "aws".
					if("1".equals(checkStatus)){
						invoiceItem = ConvertFieldUtil.convert( entityClazz,invoiceItem,"2");
						invoiceItem.put("checkStatus","1");
					} else {
						// 待查验的发票走未验证流程
						saveUncheck = true;
						invoiceItem = ConvertFieldUtil.convert( entityClazz,invoiceItem,"1");
						invoiceItem.put("checkStatus",checkStatus);
					}
				} else {
					// Invoice types that need no check are stored with checkStatus "1" and take
					// the normal save path.
					invoiceItem = ConvertFieldUtil.convert( entityClazz,invoiceItem,"1");
					invoiceItem.put("checkStatus","1");
				}
				invoiceItem.put("needUserRelation","0");
				InvoiceSaveResult result = null;
				if(saveUncheck){
					result = saveService.saveUncheckInvoice(invoiceItem, "aws");
				} else {
					result = saveService.save(invoiceItem);
				}
				Object mainId = result.getMainId();
				// With no phones, the invoice stays saved but unlinked, and the reload and second
				// save are skipped.
				if(collectorList == null || collectorList.isEmpty()){
					return;
				}
				// The saved invoice is reloaded once, every matched user is applied to it, and it
				// is saved once at the end.
				DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle(mainId, "rim_invoice");
				for (int i = 0 ,len = collectorList.size();i < len;i ++) {
					String phone = collectorList.get(i);
					// 通过手机号查询关联的系统用户
					Pair<String, String> userInfo = FpzsMainService.getUser(phone, "3");
					// Phones that resolve to no user, or to a user with an empty id, are skipped.
					if (userInfo != null && !StringUtils.isEmpty(userInfo.getLeft())) {
						saveService.setUserAndOrg(userInfo.getLeft(), RequestContext.get().getOrgId() + "",0L, mainDynamicObject,true);
					}
				}
				SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
				LOGGER.info("约定的租户固定key {} 处理发票业务逻辑完毕，发票号码: {}", tenantNo, invoiceItem.getString("invoiceNo"));
			}
		} catch (Exception e) {
			LOGGER.info("约定的租户固定key {} 处理发票业务逻辑异常: {}", tenantNo, e.getMessage(), e);
			// Logs and then rethrows as IllegalStateException, which is the type
			// processInvoiceData catches to mark the batch as failed.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * 发送回执确认
	 * 
	 * @param tenantNo 租户固定key
	 * @param accessToken access_token
	 * @param msgId 消息ID
	 */
	private void sendReceiptConfirmation(String tenantNo, String accessToken, String msgId) {
		try {
			
			// 使用AwsFpyService构建回执请求URL
			AwsFpyService service = AwsFpyService.newInstance();
			// The receipt URL carries the same key plus the msgId of the batch being acknowledged.
			String receiptUrl = service.getUrl("msg_receipt", accessToken) + "&key=" + tenantNo + "&msgId=" + msgId;
			
			LOGGER.info("租户 {} 发送回执确认，msgId: {}", tenantNo, msgId);
			
			// 发送回执请求
			String response = HttpUtil.doGet(receiptUrl, null);
			
			// The reply is only logged. A failed receipt is not retried and does not change the
			// poll's return value.
			if (StringUtils.isNotEmpty(response)) {
				JSONObject result = JSONObject.parseObject(response);
				LOGGER.info("租户 {} 回执确认结果: {}", tenantNo, result);
			}
			
		} catch (Exception e) {
			LOGGER.info("租户 {} 发送回执确认异常，msgId: {}: {}", tenantNo, msgId, e.getMessage(), e);
		}
	}
	
	/**
	 * 获取access_token
	 * 
	 * @return access_token
	 */
	private String getAccessToken() {
		try {
			// 获取默认组织ID
			Long defaultOrgId = RequestContext.get().getOrgId();
			// 使用AwsFpyService获取access_token
			return AwsFpyService.newInstance().getAccessToken(defaultOrgId);
		} catch (Exception e) {
			// Returns null, which processTenantPolling treats as empty and answers false for this
			// key.
			LOGGER.info("获取access_token异常: {}", e.getMessage(), e);
			return null;
		}
	}
}
