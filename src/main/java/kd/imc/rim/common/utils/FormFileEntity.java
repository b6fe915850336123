/*
 * Carries one file through recognition as a plain mutable bean: its URL, its name, its lower-case
 * type and a hash that the caller sets separately. Nothing here computes the hash.
 */
package kd.imc.rim.common.utils;

/**
 * A file handed to recognition: where it is, its name and type, and the hash that keys its
 * recognition result (the hash of the file, or of one page of it).
 */
public class FormFileEntity {
    private String fileUrl;
    private String fileName;
    private String fileType;
    private String fileHash;

    public FormFileEntity() {
    }

    /** the file at the URL; its type is the name's extension in lower case */
    public FormFileEntity(String fileUrl, String fileName) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        // Example: "scan.PDF" gives "pdf". A name with no extension, or a null name, leaves the
        // type null rather than "", unlike FileUtils.getFileType.
        String ext = org.apache.commons.io.FilenameUtils.getExtension(fileName);
        this.fileType = StringUtils.isEmpty(ext) ? null : ext.toLowerCase();
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }
}
