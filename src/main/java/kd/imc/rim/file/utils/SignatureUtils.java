/*
 * Decides whether an invoice file still carries intact signatures. For a PDF, every signature
 * dictionary needs a four-number byte range and a detached CMS signature that verifies with a
 * certificate embedded in it. At least one signature must reach the end of the file, apart from
 * trailing whitespace. An OFD is unpacked through ConvertSupport.openOfd and checked by ofdrw's
 * OFDValidator, using a container that tries several signature formats in turn. Any exception on
 * either path results in false.
 */
package kd.imc.rim.file.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;
import org.ofdrw.core.signatures.SigType;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.sign.verify.OFDValidator;
import org.ofdrw.sign.verify.SignedDataValidateContainer;
import org.ofdrw.sign.verify.container.GBT35275ValidateContainer;
import org.ofdrw.sign.verify.container.SESV1ValidateContainer;
import org.ofdrw.sign.verify.container.SESV4ValidateContainer;
import org.ofdrw.sign.verify.exceptions.InvalidSignedValueException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 电子发票文件的签名校验：源文件带完好的数字签名，改动过或没有签名的不是源文件。
 */
public class SignatureUtils {

    private static final Log LOGGER = LogFactory.getLog(SignatureUtils.class);

    /**
     * One BouncyCastle provider instance is passed to each verifier builder rather than being
     * registered globally.
     */
    private static final Provider BC = new BouncyCastleProvider();

    private SignatureUtils() {
    }

    /**
     * 文件是否为带完好签名的源文件：pdf 的每个签名都通过校验且最后的签名覆盖到文件末尾；ofd 的每个签名/签章都通过校验
     * （签名值与受保护文件的摘要）。其他类型、没有签名或无法读取的为 false。
     */
    public static Boolean isOriginal(byte[] bytes, String fileType) {
        if (bytes == null || bytes.length == 0 || fileType == null) {
            // The shown paths always return a non-null Boolean.
            return Boolean.FALSE;
        }
        String type = fileType.toLowerCase(Locale.ROOT);
        try {
            if ("pdf".equals(type)) {
                return pdfSigned(bytes);
            }
            if ("ofd".equals(type)) {
                return ofdSigned(bytes);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.info("签名校验失败：" + e.getMessage());
        }
        return Boolean.FALSE;
    }

    private static boolean pdfSigned(byte[] bytes) throws IOException {
        try (PDDocument doc = PDDocument.load(bytes)) {
            List<PDSignature> signatures = doc.getSignatureDictionaries();
            if (signatures.isEmpty()) {
                return false;
            }
            boolean coversFile = false;
            for (PDSignature signature : signatures) {
                // A PDF byte range is [start1, length1, start2, length2]; the signed content is
                // those two spans joined, leaving out the signature hole between them.
                int[] range = signature.getByteRange();
                if (range == null || range.length != 4 || !cmsValid(signature.getContents(bytes), signature.getSignedContent(bytes))) {
                    return false;
                }
                // range[2] + range[3] is the offset just past the second span. For example, {0,
                // 840, 960, 11040} ends at 12000, so a 12002-byte file ending in "\r\n" counts as
                // covered. The |= means a single covering signature is enough; earlier signatures
                // need not reach the end.
                coversFile |= onlyWhitespaceFrom(bytes, range[2] + range[3]);
            }
            return coversFile;
        }
    }

    private static boolean onlyWhitespaceFrom(byte[] bytes, int end) {
        // An end beyond the file length claims bytes that do not exist, so it is treated as not
        // covering.
        if (end > bytes.length) {
            return false;
        }
        for (int i = end; i < bytes.length; i++) {
            // Bytes are widened to int, so bytes with the high bit set are negative and never
            // count as whitespace.
            if (!Character.isWhitespace(bytes[i])) {
                return false;
            }
        }
        return true;
    }

    /** 分离式 PKCS#7 签名：每个签名者用所带证书校验被签内容 */
    @SuppressWarnings("unchecked")
    private static boolean cmsValid(byte[] cms, byte[] signedContent) {
        try {
            // The signed content is supplied separately because the PDF signature is detached and
            // holds no content of its own.
            CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(signedContent), cms);
            Store<X509CertificateHolder> certs = signedData.getCertificates();
            Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
            if (signers.isEmpty()) {
                return false;
            }
            for (SignerInformation signer : signers) {
                // Only the first certificate matching the signer's identifier is used for
                // verification.
                Collection<X509CertificateHolder> matches = certs.getMatches(signer.getSID());
                if (matches.isEmpty()
                        || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(matches.iterator().next()))) {
                    return false;
                }
            }
            return true;
        } catch (CMSException | OperatorCreationException | CertificateException | RuntimeException e) {
            LOGGER.info("PDF签名校验不通过：" + e.getMessage());
            return false;
        }
    }

    private static boolean ofdSigned(byte[] bytes) throws IOException {
        try (OFDReader reader = ConvertSupport.openOfd(bytes)) {
            // An OFD without signatures returns false before any validation runs.
            if (!reader.hasSignature()) {
                return false;
            }
            OFDValidator validator = new OFDValidator(reader);
            validator.setValidator(new AnyValidateContainer());
            // exeValidate reports a failed signature by throwing, so reaching the return means
            // every signature passed.
            validator.exeValidate();
            return true;
        } catch (GeneralSecurityException e) {
            LOGGER.info("OFD签名校验不通过：" + e.getMessage());
            return false;
        }
    }

    /** 按签名类型依次尝试各格式：电子签章（SES V4、V1）、数字签名（GB/T 35275） */
    private static class AnyValidateContainer implements SignedDataValidateContainer {
        @Override
        public void validate(SigType type, String alg, byte[] tbsContent, byte[] signedValue)
                throws InvalidSignedValueException, IOException, GeneralSecurityException {
            // Seals try SES V4, then V1. Digital signatures try GB/T 35275 first and then fall
            // back to the two seal formats. The first container that returns without throwing
            // accepts the signature.
            List<SignedDataValidateContainer> containers = type == SigType.Seal
                    ? Arrays.asList(new SESV4ValidateContainer(), new SESV1ValidateContainer())
                    : Arrays.asList(new GBT35275ValidateContainer(), new SESV4ValidateContainer(), new SESV1ValidateContainer());
            Exception last = null;
            for (SignedDataValidateContainer container : containers) {
                try {
                    container.validate(type, alg, tbsContent, signedValue);
                    return;
                } catch (Exception e) {
                    last = e;
                }
            }
            // Only the last container's message goes into the thrown exception.
            throw new InvalidSignedValueException("signature not valid: " + (last == null ? "" : last.getMessage()));
        }
    }
}
