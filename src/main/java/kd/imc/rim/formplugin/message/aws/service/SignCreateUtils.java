/*
 * Checks request signatures from registered clients: check loads the client configuration by id,
 * joins clientId, clientsecret and timestamp, hashes that with the method chosen by encType and
 * compares the hex result with the supplied sign.
 */
package kd.imc.rim.formplugin.message.aws.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.formplugin.message.aws.constant.ResultCodeEnum;
import kd.imc.rim.formplugin.message.aws.model.AwsApiResult;

import org.apache.commons.codec.digest.DigestUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SignCreateUtils {

    /**
     * MD5加密
     */
    public static final int ENCRYPT_TYPE_MD5 = 0;

    /**
     * sha256加密
     */
    public static final int ENCRYPT_TYPE_SHA256 = 1;

    /**
     * hmac_sha256加密
     */
    public static final int ENCRYPT_TYPE_HMAC_SHA256 = 2;

    /**
     * Any encType other than 1 or 2, including 0, falls back to MD5; clientSecret is used only as
     * the HMAC key for type 2.
     */
    public static String create(int encType, String encryptData, String clientSecret) {
        if (encType == 1) {
            return DigestUtils.sha256Hex(encryptData);
        }
        if (encType == 2) {
            return Sha256HMACUtil.sha256_HMAC(encryptData, clientSecret);
        }
        return MD5.md5Hex(encryptData);
    }

    public static AwsApiResult check(String clientId, String sign, String timestamp, String encType) {
        DynamicObject config = queryClientid(clientId);
        if(config == null) {
            return AwsApiResult.fail(ResultCodeEnum.ERROR_CLIENT_ID);
        }
        String encryptData = clientId + config.getString("clientsecret") + timestamp;
        // encType arrives as text and is turned into an int via BigDecimalUtil.transDecimal, so
        // "1" selects SHA-256 and "2" HMAC-SHA256.
        String afterEncryptData = create(BigDecimalUtil.transDecimal(encType).intValue(), encryptData, config.getString("clientsecret"));
        // A null sign fails; MessageDigest.isEqual compares the UTF-8 bytes exactly, so the hex
        // letter case must match as well.
        if (sign == null || !MessageDigest.isEqual(afterEncryptData.getBytes(StandardCharsets.UTF_8),
                sign.getBytes(StandardCharsets.UTF_8))) {
            return AwsApiResult.fail(ResultCodeEnum.ERROR_SIGN);
        }
        return AwsApiResult.success(null);
    }

    //按客户端编号查询单据状态为C的配置信息
    public static DynamicObject queryClientid(String clientId){
        // Only rows with billstatus "C" count; a null from loadSingle is reported by check as
        // ERROR_CLIENT_ID.
        QFilter filter1 = new QFilter("billstatus", "=", "C");
        QFilter filter2 = new QFilter("billno", "=", clientId);
        return BusinessDataServiceHelper.loadSingle("rim_aws_client", new QFilter[]{filter1, filter2});
    }

}
