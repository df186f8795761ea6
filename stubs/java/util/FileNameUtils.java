package util;

/**
 * Stand-in for the vendor's file name helper that UpdatePartConfig calls (outside code, not served
 * by any registry): the type of a file is the text after the last dot of its name.
 */
public class FileNameUtils {
    public static String getFileType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
