/*
 * Reads, writes and deletes whole text files in the app's private storage, in UTF-8, by file name;
 * read and write errors are printed rather than thrown.
 */
package com.nornelin;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps JSON texts in the app's private files, one file per name.
 */
public class MyJSON {

    public static void saveData(Context context, String data, String fileName) {
        // MODE_PRIVATE replaces any earlier contents instead of appending to them.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Null when the file has never been saved or was cleared.
    public static String getData(Context context, String fileName) {
        try (FileInputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1, so a file of any length is read whole.
            while ((read = in.read(buffer)) != -1) {
                text.write(buffer, 0, read);
            }
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void clearData(Context context, String fileName) {
        // A missing file is no error here, since deleteFile just returns false.
        context.deleteFile(fileName);
    }
}
