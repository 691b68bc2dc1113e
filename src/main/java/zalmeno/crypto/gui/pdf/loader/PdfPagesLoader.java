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
 * Renders a PDF's pages as PNG images on the {@link PdfLoaderServer} executor.
 */
public final class PdfPagesLoader {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /** Page resolution: an A4 page is 794 pixels wide. */
    private static final float DPI = 96f;

    private static final List<Future<?>> loads = new ArrayList<>();

    private PdfPagesLoader() {
    }

    /**
     * Queues the rendering of the file's pages.
     * @param pdf the PDF file
     * @param onPage receives, on the executor's thread and in order, each page's index and PNG image
     */
    public static synchronized void load(File pdf, BiConsumer<Integer, byte[]> onPage) {
        loads.add(PdfLoaderServer.submit(() -> render(pdf, onPage)));
    }

    private static void render(File pdf, BiConsumer<Integer, byte[]> onPage) {
        // read through a stream, not a channel, so that closing the viewer (which interrupts this thread) only stops the loop
        try (FileInputStream in = new FileInputStream(pdf); PDDocument document = Loader.loadPDF(in.readAllBytes())) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages() && !Thread.currentThread().isInterrupted(); i++) {
                BufferedImage image = renderer.renderImageWithDPI(i, DPI);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                onPage.accept(i, png.toByteArray());
            }
        } catch (IOException e) {
            logger.error("Errore nella generazione delle pagine di " + pdf.getAbsolutePath(), e);
        }
    }

    /**
     * Cancels the queued and running renderings.
     */
    public static synchronized void shutDown() {
        for (Future<?> load : loads) {
            load.cancel(true);
        }
        loads.clear();
    }
}
