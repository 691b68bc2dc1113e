/*
 * Shows the first step of the CNS admin key renewal flow: a window with a warning icon, a title,
 * four localized conditions in a tree, a closing label, and Next and Close buttons. draw must run
 * before show, hide or sendMessage, because it stores the element id and view and builds the main
 * container that those methods use. Pressing Next logs the acceptance, removes this panel's
 * container and draws a CnsAdmKeyDocumentPanel into the same element with the same renew data and
 * controller. A showSettings message hides the panel and draws a SettingsPanel in its place.
 */
package zalmeno.crypto.gui.enroll.cnsadmkey.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.cnsadmkey.data.CnsRenewData;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.Tree;
import zalmeno.desktop.dom.TreeNode;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

public class CnsAdmKeyDisclaimerPanel extends CGTraversablePanel
{

    private final static EllipsLogger		logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static final I18N	i18n = I18N.getInstance( "zalmeno/crypto/gui/enroll/i18n/i18n" );

    /**
     * Root of everything draw builds. It stays null until draw runs, and removing it in the accept
     * handler is what clears this step from the window before the next panel draws.
     */
    private DivContainer mainContainer;
    
    /**
     * Stored by draw so the accept handler and sendMessage can draw the next panel into the same
     * element.
     */
    private String elementId;
    
    private View	view;
    
    private final Listener acceptListener;

    /**
     * Becomes true once the user accepts and is checked both outside and inside the lock, so
     * further clicks return without drawing another panel.
     */
    private boolean accepting = false;

    /**
     * Static, so the accept handlers of every instance of this class share one monitor.
     */
    private final static Object lock = new Object();
    
    
    
    
    public CnsAdmKeyDisclaimerPanel( CGTraversablePanel traversablePanel, CnsRenewData renewData, BaseController controller )
    {
	super( traversablePanel, controller );
	
	/******************************************************************************************************************************
	 * event handlers
	 ******************************************************************************************************************************/
	
	acceptListener = event -> {
		// Fast path that skips taking the lock once acceptance has already happened.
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
			logger.info( "[Rinnovo] L'utente ha accettato le condizioni di utilizzo del software" );
			
			// Set before the container is removed, so a click handled while the next panel is
			// drawing is ignored.
			accepting = true;
			
			mainContainer.remove();
			
			// The next panel receives the traversable panel that was passed to this constructor,
			// not this panel, together with the same renewData and controller.
			CnsAdmKeyDocumentPanel documentPanel = new CnsAdmKeyDocumentPanel( traversablePanel, renewData, controller );
			documentPanel.draw( elementId, view );
		    }
		    catch(RuntimeException | Error e)
		    {
			// Cleared only if drawing the next panel throws, so the button does not stay ignored
			// for good. After a successful switch it stays set, so a queued second click is dropped.
			accepting = false;
			throw e;
		    }
		}
	};
    }
    
    
    
    
    @Override
    public void draw( DOMElement element, View view )
    {
	// Uses the element's id, so both draw overloads build the same content.
	draw( element.getId(), view );
    }
    
    
    
    
    @Override
    public void draw( String elementId, View view )
    {
	// Kept for later use by the accept handler and by sendMessage.
	this.elementId = elementId;
	this.view = view;
	
	// setta questo pannello come il contenuto della finestra
	((CGTraversablePanelController)this.controller).setContent( this );
	
	// setta le dimensioni della finestra
	view.setWindowDimension( 800, 420 );

	// centra lo schermo
	view.centerOnScreen();
	
	// Every element is created between this call and stopBuffering at the end of the method.
	view.startBuffering();
	
	// container principale
	mainContainer = new DivContainer( "cnsAdmKeyDisclaimerPanel_mainContainer", elementId, view );
	mainContainer.addClass( "enrollContentContainer" );
	
	// warning + disclaimer
	DivContainer 		infoContainer = new DivContainer( "cnsAdmKeyDisclaimerPanel_infoContainer", mainContainer, view );
	infoContainer.addClass( "enroll_infoContainer" );
	infoContainer.addClass( "cypherDisclaimerPanel_infoContainer" );
	
	// warning
	Image warningImage = new Image( "cnsAdmKeyDisclaimerPanel_warningImage", infoContainer, view );
	warningImage.addClass( "cypherDisclaimerPanel_warningImage" );
	warningImage.setSource( ImageHandler.retrieveBase64Image( "warning.svg" ) );
	
	// disclaimer container
	DivContainer	disclaimerContainer = new DivContainer( "cnsAdmKeyDisclaimerPanel_disclaimerContainer", infoContainer, view );
	disclaimerContainer.addClass( "cypherDisclaimerPanel_disclaimerContainer" );
	
	// disclaimer title
	Paragraph disclaimerTitle = new Paragraph( "cnsAdmKeyDisclaimerPanel_title", disclaimerContainer, view,
		() -> i18n.get( "enroll__cnsAdmKey_condition__title" ) );
	disclaimerTitle.addClass( "cypherDisclaimerPanel_disclaimerTitle" );
		
	// conditions tree
	Tree disclaimerTree = new Tree( "cnsAdmKeyDisclaimerPanel_condition_tree", disclaimerContainer, view );
	disclaimerTree.addClass( "cnsAdmKeyDisclaimerPanel_condition_tree" );
	
	// Each node's content is a supplier that wraps one localized condition string in a paragraph
	// tag, so the text is looked up whenever the node invokes the supplier.
	TreeNode node1 = new TreeNode( "cnsAdmKeyDisclaimerPanel_condition_tree_node_1", view, disclaimerTree, () -> {
		StringBuilder message = new StringBuilder();
		message.append( "<p>" ).append( i18n.get( "enroll__cnsAdmKey_condition__1" ) ).append( "</p>" );
		
		return message.toString();
	});
	
	TreeNode node2 = new TreeNode( "cnsAdmKeyDisclaimerPanel_condition_tree_node_2", view, disclaimerTree, () -> {
		StringBuilder message = new StringBuilder();
		message.append( "<p>" ).append( i18n.get( "enroll__cnsAdmKey_condition__2" ) ).append( "</p>" );
		
		return message.toString();
	});
	
	TreeNode node3 = new TreeNode( "cnsAdmKeyDisclaimerPanel_condition_tree_node_3", view, disclaimerTree, () -> {
		StringBuilder message = new StringBuilder();
		message.append( "<p>" ).append( i18n.get( "enroll__cnsAdmKey_condition__3" ) ).append( "</p>" );
		
		return message.toString();
	});
	
	TreeNode node4 = new TreeNode( "cnsAdmKeyDisclaimerPanel_condition_tree_node_4", view, disclaimerTree, () -> {
		StringBuilder message = new StringBuilder();
		message.append( "<p>" ).append( i18n.get( "enroll__cnsAdmKey_condition__4" ) ).append( "</p>" );
		
		return message.toString();
	});
	
	// The nodes are added in the order 1 to 4.
	disclaimerTree.addChild( node1 );
	disclaimerTree.addChild( node2 );
	disclaimerTree.addChild( node3 );
	disclaimerTree.addChild( node4 );
	
	Paragraph disclaimerLbl = new Paragraph( "cnsAdmKeyDisclaimerPanel_disclaimerLabel", disclaimerContainer, view,
		() -> i18n.get("enroll__cnsAdmKey_condition__5") );
	disclaimerLbl.addClass("cnsAdmKeyDisclaimerPanel_disclaimerLabel");
	
	
	/******************************************************************************************************************************
	 * navigation buttons
	 * *****************************************************************************************************************************
	 */
	
	// next button
	Button renewButton = new Button( "cnsAdmKeyDisclaimerPanel_renew_button", mainContainer, view,
		() -> i18n.get( "enroll__next__button" ) );
	renewButton.addClass( "cg-button" );
	renewButton.addClass( "cypherDisclaimerPanel_navigation_button" );
	renewButton.addClass( "cypherDisclaimerPanel_renew_button" );
	// The accept handler created in the constructor; this is the only way forward from this step.
	renewButton.onClick( acceptListener );
	
	// close button
	Button closeButton = new Button( "cnsAdmKeyDisclaimerPanel_close_button", mainContainer, view,
		() -> i18n.get( "enroll__close__button" ) );
	closeButton.addClass( "cg-button-secondary" );
	closeButton.addClass( "cypherDisclaimerPanel_navigation_button" );
	closeButton.addClass( "cypherDisclaimerPanel_close_button" );
	// Close shuts the whole view instead of returning to an earlier panel.
	closeButton.onClick( event -> view.close() );
	
	view.stopBuffering();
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
        
        // Reuses the containers built by draw rather than building them again, and applies the
        // same 800 x 420 window size.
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
            // The panel is hidden rather than removed, so show can make it visible again.
            this.hide();
            
            SettingsPanel settingsPanel = new SettingsPanel( this, controller );
            settingsPanel.draw( elementId, view );
        }
    }
}
