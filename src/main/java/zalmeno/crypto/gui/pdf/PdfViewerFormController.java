package zalmeno.crypto.gui.pdf;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.pdf.loader.PdfPagesLoader;
import zalmeno.crypto.gui.pdf.utils.PdfViewerButtonType;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;

/**
 * Window showing the pages of the PDFs to sign with the given buttons; the button pressed closes the
 * window and is kept for {@link #getResultButton()}.
 * The pages are rendered by {@link PdfPagesLoader}, so {@code PdfLoaderServer} must be started.
 */
public class PdfViewerFormController extends BaseController {

    private static final String PAGE = "/zalmeno/crypto/gui/pdf/PdfViewer.html";

    private static final String CONTAINER_ID = "pdfViewerContainer";

    private final List<FileToSign> files;

    private final List<PdfViewerButtonType> buttons;

    private final boolean showFileNames;

    private volatile PdfViewerButtonType resultButton;

    /**
     * @param parent the parent controller, or null
     * @param files the files to show
     * @param buttons the buttons, in display order
     * @param showFileNames when true each file's name precedes its pages
     */
    public PdfViewerFormController(BaseController parent, List<FileToSign> files,
            List<PdfViewerButtonType> buttons, boolean showFileNames) {
        super(PAGE, new ArrayList<>(), parent);
        this.files = files;
        this.buttons = buttons;
        this.showFileNames = showFileNames;
    }

    @Override
    protected void documentOnLoad() {
        view.setWindowDimension(960, 720);
        view.centerOnScreen();
        view.startBuffering();
        DivContainer mainContainer = new DivContainer("pdfViewer_mainContainer", CONTAINER_ID, view);
        mainContainer.addClass("pdfViewer_mainContainer");

        DivContainer toolbar = new DivContainer("pdfViewer_toolbar", mainContainer, view);
        toolbar.addClass("pdfViewer_toolbar");
        for (PdfViewerButtonType type : buttons) {
            Button button = new Button("pdfViewer_" + type.name().toLowerCase() + "_button", toolbar, view,
                    type::getLabel);
            button.addClass(PdfViewerButtonType.SIGN.equals(type) ? "cg-button" : "cg-button-secondary");
            button.onClick(e -> {
                resultButton = type;
                view.close();
            });
        }

        DivContainer pages = new DivContainer("pdfViewer_pages", mainContainer, view);
        pages.addClass("pdfViewer_pages");
        for (int i = 0; i < files.size(); i++) {
            FileToSign file = files.get(i);
            DivContainer fileContainer = new DivContainer("pdfViewer_file_" + i, pages, view);
            if (showFileNames) {
                new Paragraph("pdfViewer_file_" + i + "_name", fileContainer, view, file::getName)
                        .addClass("pdfViewer_fileName");
            }
            String pageIdPrefix = "pdfViewer_file_" + i + "_page_";
            PdfPagesLoader.load(file.getFile(), (page, png) -> {
                Image image = new Image(pageIdPrefix + page, fileContainer, view);
                image.addClass("pdfViewer_page");
                image.setSource("data:image/png;base64," + Base64.getEncoder().encodeToString(png));
            });
        }
        view.stopBuffering();
    }

    /**
     * @return the button that closed the window, or null when it was closed otherwise
     */
    public PdfViewerButtonType getResultButton() {
        return resultButton;
    }

    /**
     * @return the files shown
     */
    public List<FileToSign> getFileToSign() {
        return files;
    }
}
