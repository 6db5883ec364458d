/*
 * Static helpers that write byte arrays to files, read them back, and delete a directory's files
 * by name prefix. Errors are reported through ErrorHelper and not thrown. readFile signals failure
 * with null and writeToUniqueFile with an empty name. The other write helpers give the caller no
 * sign of failure.
 */
package com.calvitia.positioning.core.database;

import com.calvitia.positioning.core.utils.helpers.ErrorHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseFileManager {

    private static DatabaseFileManager instance;

    public static synchronized DatabaseFileManager getInstance() {
        if (instance == null) {
            instance = new DatabaseFileManager();
        }

        return instance;
    }

    private DatabaseFileManager() {
    }

    /**
     * Old files are deleted before the write, so the new file survives even if its own name starts
     * with the prefix. A path with no parent skips the cleanup, and an empty prefix clears the
     * whole directory.
     */
    public static void writeToFileAndCleanOldVersionFiles(String fileName, byte[] data, String filesPrefixToDelete) {
        final String dirName = new File(fileName).getParent();
        if (dirName != null) {
            cleanFilesWithHeader(dirName, filesPrefixToDelete);
        }

        final File f = new File(fileName);
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(data);
            os.close();
        } catch (Exception e) {
            ErrorHelper.getError(e);
        }
    }

    public static void writeToFile(String fileName, byte[] data) {

        final File f = new File(fileName);
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(data);
            os.close();
        } catch (Exception e) {
            ErrorHelper.getError(e);
        }
    }

    public static byte[] readFile(String fileName) {
        File f = new File(fileName);
        // A missing file reports length 0, but opening it then throws, so the result is null.
        int size = (int) f.length();
        byte[] bytes = new byte[size];
        try (InputStream is = new FileInputStream(f)) {
            is.read(bytes);
            is.close();
        } catch (Exception e) {
            ErrorHelper.getError(e);
            bytes = null;
        }

        return bytes;
    }

    /**
     * The empty prefix matches every name, so all direct entries are deleted before the directory
     * itself is removed and recreated.
     */
    public static void cleanDir(String dirName) {
        final File f = new File(dirName);
        cleanFilesWithHeader(dirName, "");
        f.delete();
        f.mkdir();
    }

    public static void cleanFilesWithHeader(String dirName, String filesPrefixToDelete) {
        final File f = new File(dirName);
        final File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(filesPrefixToDelete)) {
                    file.delete();
                }
            }
        }
    }

    private static String randomString(int length) {

        final StringBuilder sb = new StringBuilder();
        final String dict = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        while(length != 0) {
            // Math.random() is below 1, so the index stays within 0 to 35.
            sb.append(dict.charAt((int)(Math.random()*dict.length())));
            length--;
        }
        return sb.toString();
    }

    /**
     * The path is dirName, prefix and 16 random characters joined directly, so dirName must end
     * with a separator. New names are drawn until one does not exist yet. Returns the full path,
     * or an empty string if the write fails.
     */
    static String writeToUniqueFile(String dirName, byte[] data, String fileNamePrefix) {

        String name = dirName + fileNamePrefix + randomString(16);
        File f = new File(name);
        while (f.exists()) {
            name = dirName + fileNamePrefix + randomString(16);
            f = new File(name);
        }

        try (OutputStream os = new FileOutputStream(f)) {
            os.write(data);
            os.close();
        } catch (Exception e) {
            ErrorHelper.getError(e);
            name = "";
        }

        return name;
    }
}
