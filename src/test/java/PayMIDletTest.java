/*
 * Drives the payment MIDlet through its screens in a headless emulator and checks what the user
 * would see: titles, alert text, command labels and printed history. Each test begins on a fresh
 * instance at the selection form. waitFor polls for a screen by title, because screen changes land
 * on the emulator's thread. press and labels both read the emulator's command list through
 * commands(). history captures System.out around the History command. alertAfter feeds a made-up
 * transaction record straight into the MIDlet's listener callback, so the payment module is never
 * involved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.payment.TransactionRecord;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Starts PayMIDlet in MicroEmulator, as its Headless launcher does, and drives it as a user would.
public class PayMIDletTest {

    /**
     * Both fields are reset by start before every test and are shared by all helpers.
     */
    private PayMIDlet midlet;
    private DisplayAccess display;

    @Before
    public void start() throws Exception {
        // A second call ends the running MIDlet and starts a new one.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PayMIDlet"});
        // The cast holds only while the launched class name is PayMIDlet.
        midlet = (PayMIDlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitFor("Please Select");
    }

    // setCurrent takes effect on the emulator's own thread, so the screen is awaited.
    private Displayable waitFor(String title) throws InterruptedException {
        // 100 tries at 50 ms each allow about five seconds before the test fails.
        for (int i = 0; i < 100; i++) {
            Displayable current = display.getCurrent();
            // current can be null while the emulator is switching screens.
            if (current != null && title.equals(current.getTitle())) {
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen '" + title + "'; shown: " + display.getCurrent());
    }

    // The current screen's commands, in the order the emulator shows them.
    private Command[] commands() {
        Vector shown = display.getCurrentUI().getCommandsUI();
        Command[] commands = new Command[shown.size()];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = ((CommandUI) shown.elementAt(i)).getCommand();
        }
        return commands;
    }

    private String labels() {
        StringBuilder labels = new StringBuilder();
        for (Command command : commands()) {
            labels.append(command.getLabel()).append(' ');
        }
        return labels.toString().trim();
    }

    private void press(String label) {
        for (Command command : commands()) {
            if (command.getLabel().equals(label)) {
                // The command goes to the screen showing now, as if the user had picked it.
                display.commandAction(command, display.getCurrent());
                return;
            }
        }
        // Listing the labels that are present shows which screen was actually up.
        throw new AssertionError("no command " + label + " among " + labels());
    }

    private ChoiceGroup choice(int item) {
        // Item 0 is the subscription group and item 1 the amount group.
        return (ChoiceGroup) ((Form) display.getCurrent()).get(item);
    }

    // Picks "10 days" and "USD 10.00", presses Next and awaits the confirm screen.
    private Form confirmTenDays() throws InterruptedException {
        choice(0).setSelectedIndex(2, true);
        choice(1).setSelectedIndex(2, true);
        press("Next");
        return (Form) waitFor("Confirm Transaction");
    }

    private String history() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush puts each println in the buffer before System.out is restored.
        System.setOut(new PrintStream(printed, true));
        try {
            press("History");
        } finally {
            // Restoring in finally keeps later output visible even when press throws.
            System.setOut(out);
        }
        // trim drops the trailing line break, so a history that prints nothing compares equal to
        // "".
        return printed.toString().trim();
    }

    private String alertAfter(int state) throws InterruptedException {
        midlet.processed(new TransactionRecord() {
            public int getState() { return state; }
            public int getFeatureID() { return 1; }
            public long getFinishedTimestamp() { return 0; }
        });
        // The alert is awaited first, then the return to the selection form, so the next call
        // starts from that form.
        String text = ((Alert) waitFor("PayMIDlet")).getString();
        waitFor("Please Select");
        return text;
    }

    @Test
    public void startShowsSelectionFormAtPrompts() {
        assertEquals("Select Game Subscription", choice(0).getString(choice(0).getSelectedIndex()));
        assertEquals("Select amount", choice(1).getString(choice(1).getSelectedIndex()));
        assertEquals("Exit Next History", labels());
    }

    @Test
    public void nextWithPromptStillSelectedShowsErrorAndReturns() throws Exception {
        // Only the subscription is changed, which leaves the amount at its prompt.
        choice(0).setSelectedIndex(2, true);
        press("Next");
        assertEquals("Please select both Game Subscription and amount",
                ((Alert) waitFor("Selection Error")).getString());
        waitFor("Please Select");
    }

    @Test
    public void nextShowsConfirmAndBackReturns() throws Exception {
        Form confirm = confirmTenDays();
        String question = ((StringItem) confirm.get(1)).getText();
        assertTrue(question, question.endsWith(" for 10 days?"));
        assertEquals("Back Purchase", labels());
        press("Back");
        waitFor("Please Select");
    }

    @Test
    public void purchaseFailsUnpaidAndHistoryPrintsIt() throws Exception {
        confirmTenDays();
        press("Purchase");
        assertEquals("Transaction failed", ((Alert) waitFor("PayMIDlet")).getString());
        waitFor("Please Select");
        String printed = history();
        // The stamp must be a three-letter day and month, a two-digit day, then hours and minutes.
        assertTrue(printed, printed.matches("Failed -- a Game Subscription of USD 10\\.00 on \\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void paidAndRejectedAlertsAndEmptyHistory() throws Exception {
        // State 0 should report payment and state 2 a rejection.
        assertEquals("Payment successful\r\nThank you", alertAfter(0));
        assertEquals("Payment rejected", alertAfter(2));
        // The module keeps records only inside process(), and these records bypassed it, so the
        // MIDlet has nothing to print.
        assertEquals("", history());
    }

    @Test
    public void exitDestroysMidlet() {
        press("Exit");
        // After Exit, the bridge no longer reports this instance as the current MIDlet.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
