package com.ixmedex.utils;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Images loaded from files under the application directory. A missing file gives an empty icon,
 * so no window fails to open for want of one.
 */
public final class IconLoader {

    private IconLoader() {
    }

    public static ImageIcon loadIcon(final String path) {
        return new ImageIcon(AppUtils.getRelativeToHomeOrAppDirectory(path).getPath());
    }

    public static ImageIcon loadIcon(final String path, final int width, final int height) {
        return new ImageIcon(loadImage(path).getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }

    public static Image loadImage(final String path) {
        return loadIcon(path).getImage();
    }

    public static ImageIcon load(final String path) {
        return loadIcon(path);
    }

    public static ImageIcon load(final String path, final int width, final int height) {
        return loadIcon(path, width, height);
    }

    public static ImageIcon getIcon(final String path) {
        return loadIcon(path);
    }

    public static ImageIcon getScaledIcon(final String path, final int width, final int height) {
        return loadIcon(path, width, height);
    }

    public static Image getImage(final String path) {
        return loadImage(path);
    }
}
