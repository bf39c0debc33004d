package com.ixmedex.ui.dialog;

import com.ixmedex.ui.MainWindow;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.Localization;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * Base dialog used as a superclass of all customized dialogs. The structure of
 * every dialog consists of three parts. The left part, called "icon part", is
 * used to display an optional icon related to the currently shown contents.
 * The middle part, called "contents part", displays the content. The bottom
 * part, called "button part" displays buttons according to the flags passed to
 * the dialog.
 */
public abstract class BaseDialog extends JDialog implements ActionListener
{
    /**
     * Ok button.
     */
    public static final int OK_BUTTON = 1;
    
    /**
     * Cancel button.
     */
    public static final int CANCEL_BUTTON = 2;

    /**
     * Yes button.
     */
    public static final int YES_BUTTON = 4;
    
    /**
     * No button.
     */
    public static final int NO_BUTTON = 8;

    /**
     * Save button.
     */
    public static final int SAVE_BUTTON = 16;
    
    /**
     * Yes button with a countdown.
     */
    public static final int YES_COUNTDOWN = 32;
    
    /**
     * Ok button with a countdown.
     */
    public static final int OK_COUNTDOWN = 64;
    
    /**
     * Ok button.
     */
    private JButton okButton;
    
    /**
     * Cancel button.
     */
    private JButton cancelButton;
    
    /**
     * Yes button.
     */
    private JButton yesButton;
    
    /**
     * No button.
     */
    private JButton noButton;
    
    /**
     * Save button.
     */
    private JButton saveButton;

    /**
     * Icon used in the dialog.
     */
    private ImageIcon icon;
    
    /**
     * Button bit flags.
     */
    private final int buttonFlags;
    
    /**
     * Result of the dialog's closing.
     */
    int result;
    
    /**
     * Owner of this dialog.
     */
    private Component owner;
    
    /**
     * Timer object used by any button with a countdown.
     */
    Timer timer;
    
    /**
     * Countdown value.
     */
    int countdown;
    
    /**
     * Default constructor.
     * @param title Title shown in the window's bar.
     * @param icon Icon part icon. If you pass NULL, no icon part will be shown.
     * @param buttonFlags Button flag bits.
     */
    public BaseDialog(String title, ImageIcon icon, int buttonFlags)
    {
        // Chains through the private constructor, which ends with a null owner and countdown -1,
        // so the dialog is placed relative to the main window.
        this(null, title, icon, buttonFlags);
    }

    /**
     * Constructor without a countdown.
     * @param owner Not used; the dialog is placed relative to the main window.
     * @param title Title shown in the window's bar.
     * @param icon Icon part icon. If you pass NULL, no icon part will be shown.
     * @param buttonFlags Button flag bits.
     */
    private BaseDialog(Component owner, String title, ImageIcon icon, int buttonFlags)
    {
        // The owner argument is dropped here; the countdown is only read when a countdown flag is
        // set.
        this(null, title, icon, buttonFlags, -1);
    }
    
    /**
     * Full constructor that supports countdowns.
     * @param owner Parent of the dialog.
     * @param title Title shown in the window's bar.
     * @param icon Icon part icon. If you pass NULL, no icon part will be shown.
     * @param buttonFlags Button flag bits.
     * @param countdownSeconds Countdown seconds.
     */
    public BaseDialog(Component owner, String title, ImageIcon icon, int buttonFlags, int countdownSeconds)
    {
        this.setTitle(title);
        // Flags are combined with |, e.g. SAVE_BUTTON | CANCEL_BUTTON = 18; each set bit adds one
        // button in init().
        this.buttonFlags = buttonFlags;
        this.icon = icon;
        this.owner = owner;
        // Countdown is in seconds.
        this.countdown = countdownSeconds;
    }
    
    /**
     * Initializes the dialog's layout. This method should be called in the
     * child's constructor after the textual elements have been set up.
     */
    protected final void init()
    {
        // Dispose the dialog when it is closed
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        // Set the layout
        this.setLayout(new MigLayout("", "[][grow]", "[grow]"));
        // Together with setVisible(true) below, this makes init() block until dispose();
        // subclasses must assign every field createContentPanel() reads before calling init().
        this.setModal(true);
        
        // If the icon part is needed, add its label
        if (this.icon != null)
        {
            JLabel iconLabel = new JLabel(this.icon);
            this.getContentPane().add(iconLabel, "cell 0 0,aligny top,gapright 10,gapleft 5, gaptop 5, gapbottom 5");
        }
        
        // Add the content panel and a separator on top of the button area
        this.add(this.createContentPanel(), "cell 1 0,grow");
        // The separator fills row 1 across both columns; all buttons go into column 1 of row 2.
        this.add(new JSeparator(SwingConstants.HORIZONTAL), "cell 0 1,spanx,growx");
        
        // Set up buttons according to flags passed to this object
        if ((this.buttonFlags & OK_BUTTON) != 0)
        {
            this.okButton = new JButton(Localization.translate("dialog.button.ok"), IconLoader.load("res/icons/check.png"));
            this.okButton.addActionListener(this);
            // Every button shares cell "1 2", so they line up in the order added: OK, Save, Yes,
            // No, Cancel.
            this.add(this.okButton, "cell 1 2,alignx right");
        }
        if ((this.buttonFlags & OK_COUNTDOWN) != 0)
        {
            this.okButton = new JButton(String.format("%s (%d sec)", Localization.translate("dialog.button.ok"), this.countdown));
            this.okButton.addActionListener(this);
            this.add(this.okButton, "cell 1 2,alignx right");
            // Started before setVisible(true), because that call blocks on a modal dialog and
            // nothing after it runs until the dialog closes.
            this.startCountdown(this.okButton, Localization.translate("dialog.button.ok"), OK_BUTTON);
        }
        if ((this.buttonFlags & SAVE_BUTTON) != 0)
        {
            this.saveButton = new JButton(Localization.translate("dialog.button.save"), IconLoader.load("res/icons/check.png"));
            this.saveButton.addActionListener(this);
            this.add(this.saveButton, "cell 1 2,alignx right");
        }
        if ((this.buttonFlags & YES_BUTTON) != 0)
        {
            this.yesButton = new JButton(Localization.translate("dialog.button.yes"));
            this.yesButton.addActionListener(this);
            this.add(this.yesButton, "cell 1 2,alignx right");
        }
        if ((this.buttonFlags & YES_COUNTDOWN) != 0)
        {
            this.yesButton = new JButton(String.format("%s (%d sec)", Localization.translate("dialog.button.yes"), this.countdown));
            this.yesButton.addActionListener(this);
            this.add(this.yesButton, "cell 1 2,alignx right");
            this.startCountdown(this.yesButton, Localization.translate("dialog.button.yes"), YES_BUTTON);
        }
        if ((this.buttonFlags & NO_BUTTON) != 0)
        {
            this.noButton = new JButton(Localization.translate("dialog.button.no"));
            this.noButton.addActionListener(this);
            this.add(this.noButton, "cell 1 2,alignx right");
        }
        if ((this.buttonFlags & CANCEL_BUTTON) != 0)
        {
            this.cancelButton = new JButton(Localization.translate("dialog.button.cancel"), IconLoader.load("res/icons/cancel.png"));
            this.cancelButton.addActionListener(this);
            this.add(this.cancelButton, "cell 1 2,alignx right");
        }

        // All set up, show the dialog
        this.setAlwaysOnTop(true);
        // Invalidated before pack() so the sizes are recomputed for the newly added parts.
        this.invalidate();
        this.pack();
        // Without an owner the dialog is centred on the main window.
        this.setLocationRelativeTo(this.owner == null ? MainWindow.instance : this.owner);
        this.toFront();
        this.setVisible(true);
    }
    
    /**
     * Starts a countdown on a JButton.
     * @param button JButton which will update.
     * @param title Button's title.
     * @param op Operation this countdown will cause when it runs out.
     */
    private void startCountdown(final JButton button, final String title, final int op)
    {
        // Fires every 1000 ms on the event thread and decrements before testing: from 5 the label
        // shows 4, 3, 2, 1, 0, and the dialog closes on the fifth tick; a start value of 0 closes
        // it after the first tick.
        this.timer = new Timer(1000, new ActionListener()
        {
            @Override
            public final void actionPerformed(ActionEvent e)
            {
                button.setText(String.format("%s (%d sec)", title, --countdown));
                if (countdown <= 0)
                {
                    // Stopped before dispose() so the timer does not keep firing on a closed
                    // dialog.
                    timer.stop();
                    // Expiry records the same result as clicking OK or Yes, so callers cannot tell
                    // the two apart.
                    result = op;
                    dispose();
                }
            }
        });
        this.timer.start();
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // A source matching none of the buttons leaves result unchanged.
        if (e.getSource() == this.okButton)
            this.result = OK_BUTTON;
        else if (e.getSource() == this.saveButton)
            this.result = SAVE_BUTTON;
        else if (e.getSource() == this.yesButton)
            this.result = YES_BUTTON;
        else if (e.getSource() == this.noButton)
            this.result = NO_BUTTON;
        else if (e.getSource() == this.cancelButton)
            this.result = CANCEL_BUTTON;
        
        // Any button click closes the dialog.
        this.dispose();
    }

    @Override
    public void dispose()
    {
        // A countdown ends with its dialog, however it is closed, so it cannot overwrite the
        // recorded result later.
        if (this.timer != null)
            this.timer.stop();
        super.dispose();
    }

    /**
     * Creates the content panel shown in the dialog's center part.
     * @return Component that will be displayed in the contents part.
     */
    public abstract JComponent createContentPanel();
    
    /**
     * Returns the resulting operation of this dialog.
     * @return Result of this dialog.
     */
    public final int getResult()
    {
        // Stays 0 when the dialog is closed from the title bar, a value that matches no button
        // flag.
        return this.result;
    }
}
