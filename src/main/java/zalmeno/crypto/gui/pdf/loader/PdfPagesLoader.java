package zalmeno.crypto.gui.pdf.loader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

/**
 * Genera le immagini PNG delle pagine di un pdf sull'esecutore di {@link PdfLoaderServer}.
 */
public final class PdfPagesLoader {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/** Risoluzione delle pagine: un A4 e' largo 794 pixel. */
	private static final float DPI = 96f;

	private static final List<Future<?>> loads = new ArrayList<>();

	private PdfPagesLoader() {
	}

	/**
	 * Accoda la generazione delle pagine del file.
	 * @param pdf il file pdf.
	 * @param onPage riceve, sul thread dell'esecutore e in ordine, l'indice della pagina e la sua immagine PNG.
	 */
	public static synchronized void load(final File pdf, final BiConsumer<Integer, byte[]> onPage) {
		loads.add(PdfLoaderServer.submit(() -> render(pdf, onPage)));
	}

	private static void render(final File pdf, final BiConsumer<Integer, byte[]> onPage) {
		// read through a stream, not a channel, so that closing the viewer (which interrupts this thread) only stops the loop
		try (FileInputStream in = new FileInputStream(pdf); PDDocument document = Loader.loadPDF(in.readAllBytes())) {
			final PDFRenderer renderer = new PDFRenderer(document);
			for (int i = 0; i < document.getNumberOfPages() && !Thread.currentThread().isInterrupted(); i++) {
				final BufferedImage image = renderer.renderImageWithDPI(i, DPI);
				final ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				onPage.accept(i, png.toByteArray());
			}
		} catch (final IOException e) {
			logger.error("Errore nella generazione delle pagine di " + pdf.getAbsolutePath(), e);
		}
	}

	/**
	 * Annulla le generazioni accodate o in corso.
	 */
	public static synchronized void shutDown() {
		for (final Future<?> load : loads) {
			load.cancel(true);
		}
		loads.clear();
	}
}
