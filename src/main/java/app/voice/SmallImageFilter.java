/*
 * Filters file listings by an exact, case-sensitive suffix, so files named with "_SMALL.JPG" are
 * rejected.
 */
package app.voice;

import java.io.File;
import java.io.FileFilter;

/**
 * 只接受文件名以「_small.jpg」结尾的普通文件（缩略图）。
 */
public final class SmallImageFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        return file.isFile() && file.getName().endsWith("_small.jpg");
    }
}
