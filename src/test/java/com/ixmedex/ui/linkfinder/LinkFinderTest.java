/*
 * Tests the link finder from two sides: queuesTheTickedLinksOfAPage goes through the manager with
 * a list page and the dialog it opens, while selectAllFollowsTheRows drives a LinkTableModel
 * directly with two empty descriptors. setUp builds the pages once: l1 links an mp3, l2 a wav, and
 * list links l1, dead.html, which is never created, and l2.
 */
package com.ixmedex.ui.linkfinder;

import static com.ixmedex.TestApp.queued;
import static com.ixmedex.TestApp.waitFor;
import static com.ixmedex.TestApp.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmedex.TestApp;
import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.utils.Localization;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The links of a playlist page, chosen in the link finder. */
public class LinkFinderTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.manager();
        TestApp.page("l1.html", "Linked One", "<a href=\"tagged.mp3\">x</a>");
        TestApp.page("l2.html", "Linked Two", "<a href=\"plain.wav\">x</a>");
        TestApp.page("list.html", "List", "<a href=\"l1.html\">1</a><a href=\"dead.html\">2</a><a href=\"l2.html\">3</a>");
    }

    @Test
    public void queuesTheTickedLinksOfAPage() throws Exception {
        TestApp.manager().addUrl(web + "list.html");
        LinkFinderDialog dialog = TestApp.window(LinkFinderDialog.class);
        // Only two rows are awaited for three links, so the link to the missing page is expected
        // to be dropped, leaving Linked Two in row 1; unticking it in column 0 must clear the
        // select-all box.
        waitFor(() -> dialog.model.getRowCount() == 2 && "Linked Two".equals(dialog.model.getValueAt(1, 2)), 20000);
        TestApp.onEdt(() -> dialog.model.setValueAt(false, 1, 0));
        assertFalse(dialog.selectAllBox.isSelected());
        TestApp.click(dialog, Localization.translate("dialog.button.apply"));

        waitFor(() -> queued(web + "l1.html") != null, 20000);
        assertEquals("Linked One", queued(web + "l1.html").getDescriptor().getTitle());
        // The pause gives a wrongly queued l2 or list page time to show up before their absence is
        // checked.
        Thread.sleep(500);
        assertNull(queued(web + "l2.html"));
        assertNull(queued(web + "list.html"));
    }

    @Test
    public void selectAllFollowsTheRows() {
        List<DownloadDescriptor> links = new ArrayList<>();
        links.add(new DownloadDescriptor());
        links.add(new DownloadDescriptor());
        LinkTableModel model = new LinkTableModel(links);
        List<Object> heard = new ArrayList<>();
        model.addSelectionListener(heard::add);

        model.setValueAt(false, 0, 0);
        model.setValueAt(true, 0, 0);
        assertEquals(List.of(false, true), heard);
        assertEquals(2, model.getSelectedDescriptors().size());
        // With no row ticked, getSelectedDescriptors gives null rather than an empty list, and
        // ticking one row makes it non-null again; only column 0, the tick box, is editable.
        model.setAllSelected(false);
        assertNull(model.getSelectedDescriptors());
        model.setValueAt(true, 1, 0);
        assertNotNull(model.getSelectedDescriptors());
        assertTrue(model.isCellEditable(0, 0));
        assertFalse(model.isCellEditable(0, 2));
    }
}
