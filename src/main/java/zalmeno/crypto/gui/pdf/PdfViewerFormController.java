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
 * Finestra che mostra le pagine dei pdf da firmare con i pulsanti richiesti; il pulsante premuto
 * chiude la finestra e resta disponibile con {@link #getResultButton()}.
 * Le pagine sono generate da {@link PdfPagesLoader}, quindi {@code PdfLoaderServer} deve essere avviato.
 */
public class PdfViewerFormController extends BaseController {

	private static final String PAGE = "/zalmeno/crypto/gui/pdf/PdfViewer.html";

	private static final String CONTAINER_ID = "pdfViewerContainer";

	private final List<FileToSign> files;

	private final List<PdfViewerButtonType> buttons;

	private final boolean showFileNames;

	private volatile PdfViewerButtonType resultButton;

	/**
	 * @param parent il controller padre, o null.
	 * @param files i file da mostrare.
	 * @param buttons i pulsanti, nell'ordine in cui vengono mostrati.
	 * @param showFileNames se true il nome di ogni file precede le sue pagine.
	 */
	public PdfViewerFormController(final BaseController parent, final List<FileToSign> files,
			final List<PdfViewerButtonType> buttons, final boolean showFileNames) {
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
		final DivContainer mainContainer = new DivContainer("pdfViewer_mainContainer", CONTAINER_ID, view);
		mainContainer.addClass("pdfViewer_mainContainer");

		final DivContainer toolbar = new DivContainer("pdfViewer_toolbar", mainContainer, view);
		toolbar.addClass("pdfViewer_toolbar");
		for (final PdfViewerButtonType type : buttons) {
			final Button button = new Button("pdfViewer_" + type.name().toLowerCase() + "_button", toolbar, view,
					type::getLabel);
			button.addClass(PdfViewerButtonType.SIGN.equals(type) ? "cg-button" : "cg-button-secondary");
			button.onClick(e -> {
				resultButton = type;
				view.close();
			});
		}

		final DivContainer pages = new DivContainer("pdfViewer_pages", mainContainer, view);
		pages.addClass("pdfViewer_pages");
		for (int i = 0; i < files.size(); i++) {
			final FileToSign file = files.get(i);
			final DivContainer fileContainer = new DivContainer("pdfViewer_file_" + i, pages, view);
			if (showFileNames) {
				new Paragraph("pdfViewer_file_" + i + "_name", fileContainer, view, file::getName)
						.addClass("pdfViewer_fileName");
			}
			final String pageIdPrefix = "pdfViewer_file_" + i + "_page_";
			PdfPagesLoader.load(file.getFile(), (page, png) -> {
				final Image image = new Image(pageIdPrefix + page, fileContainer, view);
				image.addClass("pdfViewer_page");
				image.setSource("data:image/png;base64," + Base64.getEncoder().encodeToString(png));
			});
		}
		view.stopBuffering();
	}

	/**
	 * @return il pulsante che ha chiuso la finestra, null se e' stata chiusa altrimenti
	 */
	public PdfViewerButtonType getResultButton() {
		return resultButton;
	}

	/**
	 * @return i file mostrati
	 */
	public List<FileToSign> getFileToSign() {
		return files;
	}
}
