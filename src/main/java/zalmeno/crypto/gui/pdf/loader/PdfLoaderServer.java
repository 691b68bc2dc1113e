package zalmeno.crypto.gui.pdf.loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Executor that renders the PDF page images for the viewer.
 */
public final class PdfLoaderServer {

    private static ExecutorService executor;

    private PdfLoaderServer() {
    }

    /**
     * Starts the executor (one daemon thread); pages are rendered one at a time, in the order requested.
     */
    public static synchronized void start() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "PdfLoaderServer");
                t.setDaemon(true);
                return t;
            });
        }
    }

    /**
     * Stops the executor, interrupting the rendering in progress.
     */
    public static synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Queues a job; the executor must have been started with {@link #start()}.
     */
    static synchronized Future<?> submit(Runnable job) {
        return executor.submit(job);
    }
}
