/*
 * Tag states of a download; getIcon maps each to one of four 13x13 icons, loaded once when the
 * enum class is initialised.
 */
package com.ixmedex.download.tag;

import com.ixmedex.utils.IconLoader;

import javax.swing.ImageIcon;

public enum TagState {
	UNDEFINED,
	TAGGED,
	AUTOTAGGED,
	TITLE_TAGGED,
	NOT_AUTOTAGGED;
	
	private static final ImageIcon taggedIcon = IconLoader.getScaledIcon("res/icons/green_tag.gif", 13, 13);
	private static final ImageIcon notAutotaggedIcon = IconLoader.getScaledIcon("res/icons/red_tag.gif", 13, 13);
	private static final ImageIcon titleTaggedIcon = IconLoader.getScaledIcon("res/icons/yellow_tag.gif", 13, 13);
	private static final ImageIcon defaultIcon = IconLoader.getScaledIcon("res/icons/grey_tag.gif", 13, 13);
	
	public static ImageIcon getIcon(TagState state) {
		// TAGGED and AUTOTAGGED share the green icon and UNDEFINED falls to the grey default. A
		// null state throws NullPointerException from the switch.
		switch(state) {
		case TAGGED:
		case AUTOTAGGED:
			return taggedIcon;
		case NOT_AUTOTAGGED:
			return notAutotaggedIcon;
		case TITLE_TAGGED:
			return titleTaggedIcon;
		default:
			return defaultIcon;
		}
	}
}
