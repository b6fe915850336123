// Stand-in for the host platform (not the real platform): where the file services come from.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService SERVICE = new FileService();

    public static FileService getAttachmentFileService() {
        return SERVICE;
    }

    public static FileService getImageFileService() {
        return SERVICE;
    }
}
