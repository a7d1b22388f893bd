package pde.utilities;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An OutputStream that writes each flushed line to a logger at a fixed level. It is used to send
 * System.out and System.err into the log, so it never writes to either of them itself.
 */
public class LoggingOutputStream extends OutputStream {

    private final Logger logger;
    private final Level level;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public synchronized void write(int b) {
        buffer.write(b);
    }

    /**
     * Logs what was written since the last flush; a bare line separator is not logged.
     */
    @Override
    public synchronized void flush() {
        String record = buffer.toString();
        buffer.reset();
        if (record.endsWith(PdeCommons.NEWLINE)) {
            record = record.substring(0, record.length() - PdeCommons.NEWLINE.length());
        }
        if (record.length() > 0) {
            logger.log(level, record);
        }
    }
}
