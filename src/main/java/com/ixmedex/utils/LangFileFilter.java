/*
 * File filter that accepts only names ending in ".lang", case-sensitively.
 */
package com.ixmedex.utils;

import java.io.File;
import java.io.FileFilter;

final class LangFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.getName().endsWith(".lang");
    }
}
