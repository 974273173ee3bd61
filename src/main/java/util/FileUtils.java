/*
 * File helpers: recursive delete and copy, renaming, UTF-8 text and raw-resource reading and
 * writing, and one normal form for blob paths. copyDirectory walks the source tree and hands each
 * plain file to copyFile, so the overwrite flag is applied per file, not per directory. The read
 * helpers either throw IOException or wrap it in UncheckedIOException.
 */
package util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static void deleteRecursive(File file) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion at that point.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // This runs after the children are gone, since a directory that still holds entries cannot
        // be deleted. A failed delete only returns false and is not reported.
        file.delete();
    }

    /**
     * Copies the file, creating the target's parent directories. An existing target is kept
     * unless overwrite is set.
     */
    public static void copyFile(File source, File target, boolean overwrite) throws IOException {
        if (target.exists() && !overwrite) {
            return;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // REPLACE_EXISTING is needed for the overwrite case, because Files.copy fails on an
        // existing target without it.
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyDirectory(File source, File target, boolean overwrite) throws IOException {
        // The target directory is created even when the source has no entries or cannot be listed.
        target.mkdirs();
        File[] children = source.listFiles();
        if (children != null) {
            for (File child : children) {
                File childTarget = new File(target, child.getName());
                if (child.isDirectory()) {
                    copyDirectory(child, childTarget, overwrite);
                } else {
                    copyFile(child, childTarget, overwrite);
                }
            }
        }
    }

    /**
     * Renames the file to its name without the given part, replacing a file of that name.
     */
    public static void removeFromName(File file, String part) throws IOException {
        // Every occurrence of part is removed from the name, so "a.tmp.txt" with ".tmp" becomes
        // "a.txt". The file stays in the same directory.
        File target = new File(file.getParentFile(), file.getName().replace(part, ""));
        Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static byte[] readBytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    public static String readFile(String path) {
        try {
            return new String(readBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public static void writeFile(String text, File file) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String readRawResource(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One form for a blob path: forward slashes, no empty segments, no leading or trailing
     * slash. null stays null.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder normalized = new StringBuilder();
        // Trimming applies once to the whole path, so spaces inside segments are kept. Take a
        // space, a backslash, a//b/, and a space: trimming and replacing give /a//b/, the split
        // gives "", "a", "", "b", and the result is "a/b".
        for (String segment : path.trim().replace('\\', '/').split("/")) {
            if (!segment.isEmpty()) {
                if (normalized.length() > 0) {
                    normalized.append('/');
                }
                normalized.append(segment);
            }
        }
        // A path made only of slashes or blanks yields the empty string, not null.
        return normalized.toString();
    }
}
