/*
 * Immutable holder of the three file-service addresses a conversion produced. All fields are set
 * once in the constructor and only read afterwards, and toString prints them with null shown as
 * the text null.
 */
package kd.imc.rim.file.model;

/**
 * 文件转换结果：转换出的 PDF、原图和快照在文件服务中的地址（没有的为 null）
 */
public class FileConvertResult {
    private final String pdfUrl;
    private final String imageUrl;
    private final String snapshotUrl;

    public FileConvertResult(String pdfUrl, String imageUrl, String snapshotUrl) {
        this.pdfUrl = pdfUrl;
        this.imageUrl = imageUrl;
        this.snapshotUrl = snapshotUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    @Override
    public String toString() {
        return "FileConvertResult{pdfUrl=" + pdfUrl + ", imageUrl=" + imageUrl + ", snapshotUrl=" + snapshotUrl + '}';
    }
}
