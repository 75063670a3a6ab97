/*
 * Filters and prints pipeline messages: each report call compares the message's verbosity rank
 * with the current threshold's rank and, if it is high enough, builds the message text and sends
 * it to the current printer. The printer and threshold are mutable state that can be replaced at
 * any time, and the level-named methods all funnel into report.
 */
package ro.dalvetec.xml.transformer.xproc.calabash3.messages;

import com.xmlcalabash.api.MessageReporter;
import com.xmlcalabash.io.MessagePrinter;
import com.xmlcalabash.util.Report;
import com.xmlcalabash.util.Verbosity;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public class CalabashMessageReporter implements MessageReporter {

    private MessagePrinter printer;
    /**
     * Defaults to INFO, so DEBUG and TRACE messages are dropped until the threshold is lowered.
     */
    private Verbosity threshold = Verbosity.INFO;
    // Rank of each verbosity; messages ranked below the threshold's rank are dropped.
    private static Map<Verbosity, Integer> levels = new HashMap<Verbosity, Integer>();

    static {
        levels.put(Verbosity.ERROR, 5);
        levels.put(Verbosity.WARN, 4);
        levels.put(Verbosity.INFO, 3);
        levels.put(Verbosity.DEBUG, 2);
        levels.put(Verbosity.TRACE, 1);
    }

    public CalabashMessageReporter(MessagePrinter printer) {
        this.printer = printer;
    }

    @NotNull
    @Override
    public MessagePrinter getMessagePrinter() {
        return printer;
    }

    @NotNull
    @Override
    public Verbosity getThreshold() {
        return threshold;
    }

    @Override
    public void setThreshold(@NotNull Verbosity verbosity, boolean applyDownstream) {
        this.threshold = verbosity;
    }

    @Override
    public void setMessagePrinter(@NotNull MessagePrinter messagePrinter) {
        this.printer = messagePrinter;
    }

    /**
     * Level-named shortcuts; each one delegates to report with its fixed verbosity.
     */
    public void error(@NotNull Function0<? extends Report> message) {
        this.report(Verbosity.ERROR, message);
    }

    public void warn(@NotNull Function0<? extends Report> message) {
        this.report(Verbosity.WARN, message);
    }

    public void info(@NotNull Function0<? extends Report> message) {
        this.report(Verbosity.INFO, message);
    }

    public void debug(@NotNull Function0<? extends Report> message) {
        this.report(Verbosity.DEBUG, message);
    }

    public void trace(@NotNull Function0<? extends Report> message) {
        this.report(Verbosity.TRACE, message);
    }

    @Override
    public void report(@NotNull Verbosity verbosity, @NotNull Function0<? extends Report> message) {
        // For example, with threshold WARN (rank 4), an INFO message (rank 3) fails 3 >= 4 and is
        // dropped, while an ERROR message (rank 5) prints.
        if (levels.get(verbosity) >= levels.get(this.threshold)) {
            // The supplier and the report's message function are invoked only here, so no text is
            // built for filtered messages.
            this.printer.println(message.invoke().getMessage().invoke());
        }
    }
}
