/*
 * Shows the privacy-notice step: a warning icon, a title, a checkbox whose label contains a link,
 * and Renew and Close buttons. Renew starts disabled and follows the checkbox state. Clicking the
 * link copies a bundled PDF to a temp file and opens it; if that fails, the panel hides and draws
 * a RenewFailOutcomeCnsPanel. Accepting logs the event, removes this panel's container and draws a
 * PinEntryCnsPanel with the same renew data. draw must run before show, hide or sendMessage,
 * because it sets the view, the element id, the container and the button they use.
 */
package zalmeno.crypto.gui.enroll.cnsadmkey.panels;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.cnsadmkey.data.CnsRenewData;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.ShellOpenEnum;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.util.TmpFileUtils;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.utils.ApplicationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CnsAdmKeyDocumentPanel extends CGTraversablePanel
{

    private final static EllipsLogger		logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static final I18N	i18n = I18N.getInstance( "zalmeno/crypto/gui/enroll/i18n/i18n" );

    private DivContainer mainContainer;

    /**
     * A field rather than a local because the checkbox change handler, registered before the
     * button is created, reaches it through this field when it runs.
     */
    private Button	renewButton;

    private String elementId;
    
    private View	view;
    
    private final Listener acceptListener;

    /**
     * Guards the accept handler against re-entry. It is checked outside and inside the lock.
     */
    private boolean accepting = false;

    /**
     * Static, so the accept handling of every instance of this class shares one monitor.
     */
    private final static Object lock = new Object();

    private final CnsRenewData renewData;

    
    
    
    public CnsAdmKeyDocumentPanel( CGTraversablePanel traversablePanel, CnsRenewData renewData, BaseController controller )
    {
	super( traversablePanel, controller );
	
	this.renewData = renewData;

	/******************************************************************************************************************************
	 * event handlers
	 ******************************************************************************************************************************/
	
	/**
	 * RENEW BUTTON LISTENER
	 */
	acceptListener = event -> {
		if(accepting)
		{
		    return;
		}

		synchronized (lock)
		{
		    // Checked again under the lock, because another click may have set the flag while this
		    // one was waiting.
		    if(accepting)
		    {
			return;
		    }

		    try
		    {
			logger.info( "[Rinnovo] L'utente ha accettato l'informativa privacy" );

			// Set before the container is removed and the PIN panel is drawn, so a click handled
			// meanwhile returns at once.
			accepting = true;

			mainContainer.remove();

			// The constructor takes the controller before renewData, the opposite of the order
			// this panel's constructor uses.
			PinEntryCnsPanel pinPanel = new PinEntryCnsPanel( traversablePanel, controller, renewData );
			pinPanel.draw( elementId, view );
		    }
		    finally
		    {
			// The flag is reset whether or not drawing succeeded, so it only blocks clicks handled
			// while this handler is still running.
			accepting = false;
		    }
		}
	};
    }    
    
    
    
    
    
    @Override
    public void draw( DOMElement element, View view )
    {
	draw( element.getId(), view );
    }
    
    
    
    
    @Override
    public void draw( String elementId, View view )
    {
	this.elementId = elementId;
	this.view = view;
	
	// setta questo pannello come il contenuto della finestra
	((CGTraversablePanelController)this.controller).setContent( this );
	
	// setta le dimensioni della finestra
	view.setWindowDimension( 800, 420 );

	// centra lo schermo
	view.centerOnScreen();
	
	view.startBuffering();
	
	// container principale
	mainContainer = new DivContainer( "cnsAdmkeyDocumentPanel_mainContainer", elementId, view );
	mainContainer.addClass( "enrollContentContainer" );
	
	// warning + disclaimer
	DivContainer 		infoContainer = new DivContainer( "cnsAdmkeyDocumentPanel_infoContainer", mainContainer, view );
	infoContainer.addClass( "enroll_infoContainer" );
	infoContainer.addClass( "cypherDisclaimerPanel_infoContainer" );
	
	// warning
	Image warningImage = new Image( "cnsAdmkeyDocumentPanel_warningImage", infoContainer, view );
	warningImage.addClass( "cypherDisclaimerPanel_warningImage" );
	warningImage.setSource( ImageHandler.retrieveBase64Image( "warning.svg" ) );
	
	// disclaimer container
	DivContainer	disclaimerContainer = new DivContainer( "cnsAdmkeyDocumentPanel_disclaimerContainer", infoContainer, view );
	disclaimerContainer.addClass( "cypherDisclaimerPanel_disclaimerContainer" );
	
	// disclaimer title
	Paragraph disclaimerTitle = new Paragraph( "cnsAdmkeyDocumentPanel_title", disclaimerContainer, view,
		() -> i18n.get( "enroll__document_disclaimer__label_link" ) );
	disclaimerTitle.addClass( "cypherDisclaimerPanel_disclaimerTitle" );

	// Disclaimer label + checkbox
	StringBuilder disclaimerLblText = new StringBuilder();
	// The label is HTML markup. The anchor id inside it is the target of the addClass and
	// addJavaEventListener calls below, so those id strings must match exactly.
	disclaimerLblText.append( "Dichiaro di aver preso visione dell'Informativa Privacy di Example S.p.A. disponibile al seguente" +
		" link <a id=\"cnsAdmkeyDocumentPanel_disclaimerLabel_link\">" )
	  .append( i18n.get( "enroll__document_disclaimer__label_link" ) ).append( "</a>" );

	CGCheckBox disclaimerCB = new CGCheckBox( "cnsAdmkeyDocumentPanel_disclaimer_cb", disclaimerContainer, view, disclaimerLblText.toString() );
	disclaimerCB.addClass( "cnsAdmkeyDocumentPanel_disclaimer_cb" );
	// Checking the box enables Renew and unchecking it disables Renew again.
	disclaimerCB.onChange(() -> renewButton.setDisable( !disclaimerCB.isChecked() ) );
	
	/*
	 * elementi grafici del link
	 */
	DOMElement.addClass( "cnsAdmkeyDocumentPanel_disclaimerLabel_link", "cypherDisclaimerPanel_link", view );
	DOMElement.addClass( "cnsAdmkeyDocumentPanel_disclaimerLabel_link", "cnsAdmkeyDocumentPanel_disclaimerLabel_link", view );
	
	DOMElement.addJavaEventListener( view, "cnsAdmkeyDocumentPanel_disclaimerLabel_link", DOMEvent.CLICK, event -> {
	    // openDocument returns true once the viewer has been launched, and then the click needs no
	    // further handling.
	    if( this.openDocument() )
		// se la finestra con informativa viene aperta non faccio nulla
		return;
	    else
	    {
		// Hidden, not removed, and the fail panel receives this panel itself, unlike the accept
		// path.
		this.hide();

		// passo alla finestra di errore
		RenewFailOutcomeCnsPanel failPanel = new RenewFailOutcomeCnsPanel( this, renewData, controller );
		failPanel.draw( elementId, view );
	    }

	}, true );
	

	/******************************************************************************************************************************
	 * navigation buttons
	 * *****************************************************************************************************************************
	 */
	
	// NEXT BUTTON
	renewButton = new Button( "cnsAdmkeyDocumentPanel_renew_button", mainContainer, view,
		() -> i18n.get( "enroll__renew__button" ) );
	renewButton.addClass( "cg-button" );
	renewButton.addClass( "cypherDisclaimerPanel_navigation_button" );
	renewButton.addClass( "cypherDisclaimerPanel_renew_button" );
	renewButton.onClick( acceptListener );
	// Disabled until the checkbox is checked, so a privacy notice that has not been acknowledged
	// cannot be accepted.
	renewButton.setDisable( true );

	// close button
	Button closeButton = new Button( "cnsAdmkeyDocumentPanel_close_button", mainContainer, view,
		() -> i18n.get( "enroll__close__button" ) );
	closeButton.addClass( "cg-button-secondary" );
	closeButton.addClass( "cypherDisclaimerPanel_navigation_button" );
	closeButton.addClass( "cypherDisclaimerPanel_close_button" );
	closeButton.onClick( event -> view.close() );
	
	view.stopBuffering();
    }

    
    
    
    /**
     * Copies the bundled PDF resource into a new temp file and opens it. On Linux it runs a
     * command from ShellOpenEnum with the path as its only argument, and elsewhere it uses
     * ApplicationUtils. Returns true once the launch call returns; exec does not wait for the
     * viewer.
     */
    @SuppressWarnings( "deprecation" )
    private boolean openDocument()
    {

	try
	{
	    File tmpFile = TmpFileUtils.createTempFile( "Informativa Example", ".pdf" );

	    try (FileOutputStream outFStream = new FileOutputStream( tmpFile ))
	    {

		// getResourceAsStream returns null for a missing resource. The read below then throws a
		// NullPointerException, which the outer catch turns into false.
		try (InputStream fStream = this.getClass().getResourceAsStream( "/zalmeno/crypto/gui/enroll/data/Informativa Actalis.pdf" ))
		{
		    // Copies in 8 KB chunks. For a 20000-byte file the reads return 8192, 8192 and 3616,
		    // then -1, which ends the loop.
		    byte[] buffer = new byte[8192];
		    for(int read; (read = fStream.read( buffer )) > 0;)
		    {
			outFStream.write( buffer, 0, read );
		    }
		}
	    }

	    // apre il pdf
	    if(Platform.isLinux())
		Runtime.getRuntime().exec( new String[] { ShellOpenEnum.XDGOPEN.getCommand(), tmpFile.getAbsolutePath() } );
	    else
		ApplicationUtils.openFileWithDefProgram( tmpFile.getAbsolutePath() );
	}
	catch(Throwable t)
	{
	    // Any Throwable, errors included, is logged and reported as false, which sends the click
	    // handler to the fail panel.
	    logger.error( t.getMessage(), t );
	    return false;
	}

	return true;
    }

    
    
    
    @Override
    public void show()
    {
        // setta questo pannello come il contenuto della finestra
        ((CGTraversablePanelController)this.controller).setContent( this );
        
        // setta le dimensioni della finestra
        view.setWindowDimension( 800, 420 );
        	
        // centra lo schermo
        view.centerOnScreen();
        
        // Reuses the elements built by draw and applies the same 800 x 420 window size.
        mainContainer.setVisible(true);
    }
    
    
    
    
    @Override
    public void hide()
    {
        mainContainer.setVisible(false);
    }
    
    
    
    
    @Override
    public void sendMessage( Message message )
    {
        // Only showSettings is handled; messages of any other type are ignored.
        if( EnrollMessageType.showSettings.equals( message.getType() ) )
        {
            // The panel is hidden rather than removed, so show can restore it after the settings
            // panel.
            this.hide();
            
            SettingsPanel settingsPanel = new SettingsPanel( this, controller );
            settingsPanel.draw( elementId, view );
        }
    }
}
