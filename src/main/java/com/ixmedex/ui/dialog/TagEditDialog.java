package com.ixmedex.ui.dialog;

import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.tag.TagType;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.Localization;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog which allows to modify the tags of a downloaded file synchronously.
 * After the dialog is closed (in any way), the caller can pick up the states
 * of the fields and decide what do they want to do (e.g. update the tags).
 */
public final class TagEditDialog extends BaseDialog
{
    /**
     * Descriptor. Only read to fill the fields; captured tag changes must be
     * applied by the object's caller.
     */
    private DownloadDescriptor descriptor;
    
    /**
     * Tag fields, indexed by the ordinal of the tag type.
     */
    JTextField[] tagFields = new JTextField[TagType.values().length];

    /**
     * Creates and shows the dialog.
     */
    public TagEditDialog(DownloadDescriptor descriptor, String title, ImageIcon icon, int buttons)
    {
        // Always Save and Cancel with no icon part; only the title reaches the base dialog, while
        // the icon and buttons arguments are not passed on.
        super(title, null, BaseDialog.SAVE_BUTTON | BaseDialog.CANCEL_BUTTON);
        this.setResizable(false);
        // Must be set before init(), because init() calls createContentPanel(), which reads the
        // descriptor.
        this.descriptor = descriptor;
        // init() shows the dialog modally, so the constructor returns only after it is closed;
        // getTags() can be read right afterwards.
        this.init();
    }

    @Override
    public final JComponent createContentPanel()
    {
        JPanel p = new JPanel();
        p.setPreferredSize(new Dimension(300, 0));
        p.setLayout(new MigLayout("", "[][grow][]", "[]"));
        
        TagType[] types = TagType.values();
        for (int index = 0; index < types.length; index++)
        {
            TagType type = types[index];
            // COMMENT and UNKNOWN get no field, so their tagFields slots stay null; getTags()
            // skips the same two types.
            if (type == TagType.COMMENT || type == TagType.UNKNOWN)
                continue;

            String tag = this.descriptor.getTag(type);
            JTextField field = new JTextField();
            if (tag != null)
                field.setText(tag);
            
            // The grid row equals the tag's ordinal, so row order follows the enum and each
            // skipped type leaves an empty row.
            p.add(new JLabel(Localization.translate(type.toString())), "cell 0 " + index + ",alignx trailing");
            // Rows 0 and 1 leave column 2 free for the swap button; rows from index 2 on span
            // across it.
            p.add(field, "cell 1 " + index + ",growx" + (index >= 2 ? ",spanx" : ""));
            this.tagFields[index] = field;
        }
        
        ImageIcon first = IconLoader.load("res/icons/refresh_grey.png", 40, 40);
        ImageIcon second = IconLoader.load("res/icons/refresh.png", 40, 40);
        final JLabel button = new JLabel();
        button.setIcon(first);
        button.setOpaque(true);
        button.setBackground(Color.WHITE);
        button.addMouseListener(new MouseAdapter()
        {
            @Override
            public final void mouseClicked(MouseEvent e)
            {
                super.mouseClicked(e);
                
                // Swaps the first two fields' texts, which relies on the first two tag types
                // having fields.
                String temp = tagFields[0].getText();
                tagFields[0].setText(tagFields[1].getText());
                tagFields[1].setText(temp);
            }
            @Override
            public final void mouseEntered(MouseEvent e)
            {
                super.mouseEntered(e);
                // Hover switches to the second icon; mouseExited restores the first.
                button.setIcon(second);
                button.repaint();
            }
            @Override
            public final void mouseExited(MouseEvent e)
            {
                super.mouseExited(e);
                button.setIcon(first);
                button.repaint();
            }
        });
        
        button.setBorder(UIManager.getBorder("TextField.border"));
        // Column 2, row 0, one column wide and two rows tall, so the button sits beside the first
        // two fields.
        p.add(button, "cell 2 0 1 2,grow");
        return p;
    }
    
    /**
     * Called after the dialog is closed up.
     * Returns the non-empty values of the tag fields.
     */
    public final Map<TagType, String> getTags()
    {
        HashMap<TagType, String> result = new HashMap<TagType, String>();
        
        TagType[] types = TagType.values();
        for (int index = 0; index < types.length; index++)
        {
            TagType type = types[index];
            if (type == TagType.COMMENT || type == TagType.UNKNOWN)
                continue;
            
            // Uses the same skip rule as createContentPanel(), so no null slot is read here.
            String value = this.tagFields[index].getText();
            // A cleared field is left out of the map rather than mapped to an empty string;
            // whitespace-only text is still kept.
            if (value.equals(""))
                continue;
            
            result.put(type, value);
        }
        
        return result;
    }
}
