package zalmeno.crypto.gui.pdf.loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Esecutore su cui vengono generate le immagini delle pagine pdf per il visualizzatore.
 */
public final class PdfLoaderServer {

	private static ExecutorService executor;

	private PdfLoaderServer() {
	}

	/**
	 * Avvia l'esecutore (un thread daemon); le pagine vengono generate una alla volta, nell'ordine richiesto.
	 */
	public static synchronized void start() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(r -> {
				final Thread t = new Thread(r, "PdfLoaderServer");
				t.setDaemon(true);
				return t;
			});
		}
	}

	/**
	 * Ferma l'esecutore, interrompendo la generazione in corso.
	 */
	public static synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * Accoda un lavoro; l'esecutore deve essere stato avviato con {@link #start()}.
	 */
	static synchronized Future<?> submit(final Runnable job) {
		return executor.submit(job);
	}
}
