package com.selnenia.usb_boot;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/* Finds and works the client's windows, as a user would. */
final class Ui {

    static <T> T await(Supplier<T> probe, String what) {
        long deadline = System.currentTimeMillis() + 30_000;
        // Polls every 50 ms for 30 s. A null from the probe means "not yet".
        for (T found; System.currentTimeMillis() < deadline; sleep(50)) {
            if ((found = probe.get()) != null) {
                return found;
            }
        }
        // fail throws; the return only satisfies the compiler.
        return fail("not seen: " + what);
    }

    /**
     * Depth first: a match inside a component is found before any later sibling.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            T inner = c instanceof Container ? find((Container) c, type, test) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static <T extends Window> T window(Class<T> type, Predicate<T> test) {
        for (Window w : Window.getWindows()) {
            // Hidden and disposed windows stay in getWindows, so only showing ones count.
            if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) {
                return type.cast(w);
            }
        }
        return null;
    }

    static JframeWindow mainWindow() {
        return await(() -> window(JframeWindow.class, w -> true), "main window");
    }

    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    static void click(String text, Container root) {
        AbstractButton button = await(() -> button(root, text), "button " + text);
        // The click runs later on the event thread, so callers wait for its effect, not for this
        // call.
        SwingUtilities.invokeLater(button::doClick);
    }

    /* Waits for the value in the main window's table of the mapped drive. */
    static void awaitCell(JframeWindow window, int column, String value) {
        // Only row 0 is read; the mapped drive is expected in the first row.
        await(() -> value.equals(window.getModel().getValueAt(0, column)) ? value : null, "table column " + column + ": " + value);
    }

    /* Waits for a message or confirm dialog. */
    static JOptionPane dialog() {
        // Only dialogs that hold a JOptionPane count; other dialogs are passed over.
        JDialog dialog = await(() -> window(JDialog.class, d -> find(d, JOptionPane.class, p -> true) != null), "a dialog");
        return find(dialog, JOptionPane.class, p -> true);
    }

    /* Waits for a dialog, answers it with the option and gives its message. */
    static String answer(int option) {
        JOptionPane pane = dialog();
        sleep(300); // as a user reads it: an answer while the dialog is still opening can leave it blocked
        // Setting the value on the event thread closes the option pane's dialog with that answer.
        SwingUtilities.invokeLater(() -> pane.setValue(option));
        await(() -> pane.isShowing() ? null : pane, "the dialog closing");
        // The message is read once the dialog is closed; String.valueOf turns the Object message
        // into text.
        return String.valueOf(pane.getMessage());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
