/*
 * Opens the enrollment window for the first card the card service reports. It sets system
 * properties for the CMS endpoint, its credentials and SWT rendering, then starts the SWT UI
 * thread. There it builds the controller from an HTML page and one script, and fills a RenewData
 * with the card, a fixed PIN, the first renewal status record and the card's certificates. It then
 * shows a PINCodeAlreadyPresentPanel for the same card in an undecorated, fixed-size window.
 */
package zalmeno.crypto.gui.enroll.test;

import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.renew.GetStatoRinnovoResponse;
import zalmeno.crypto.gui.enroll.ArubaEnrollController;
import zalmeno.crypto.gui.enroll.data.NewActivationData;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.functionality.Renew;
import zalmeno.crypto.gui.enroll.selfprovisioning.panels.PINCodeAlreadyPresentPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.Region;
import zalmeno.desktop.ResUtils;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.swt.SWTView;

import it.actalis.ellips.capi.core.Certificate;
import it.arubapec.ca.pkcs11.card.Card;
import it.arubapec.ca.pkcs11.card.CardService;

import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class TestPinPanel {
	
    public static final String CMS_URL = "https://cms-test.example/cms/rest/1/enroll/";
    
    public static final String CMS_USER = "CMS_USER_PLACEHOLDER";
    
    public static final String CMS_PASSWORD = "CMS_PASSWORD_PLACEHOLDER";
	
	public static void main(String[] args) throws Exception {
		List<Card> lstCard = CardService.getInstance().retrieveCardList();
		// Returning here means no property is set and no UI thread starts; the later
		// lstCard.get(0) relies on the list being non-empty.
		if (lstCard.isEmpty()) {
			System.out.println("no card");
			return;
		}
		// Set before startUIThread, so they are in place when the lambda runs.
		System.setProperty("enroll.cms.testurl", CMS_URL);
		System.setProperty("enroll.cms.user", CMS_USER);
		System.setProperty("enroll.cms.password", CMS_PASSWORD);
		System.setProperty("javax.accessibility.screen_magnifier_present", "false");
		System.setProperty("swt.autoScale", "exact");
	    System.setProperty("zalmeno.swt.ignore.edge", "true");
		SWTView.startUIThread(() -> {
			try {
				// Registered before the controller is created and loads its HTML page.
				Map<String, String> css = new HashMap<>();
				css.put("max-height", "10px");
				css.put("max-width", "10px");
				css.put("min-height", "11px");
				css.put("min-width", "11px");
				ResUtils.setCssVariables(css);
				
				
				
				List<String> scripts = new ArrayList<>();
				scripts.add("/zalmeno/crypto/gui/enroll/panels/Enroll.js");
				ArubaEnrollController model = new ArubaEnrollController("enrollMainContainer", null, "EnrollTest", "/zalmeno/crypto/gui/enroll/panels/Enroll.html", scripts);
			
				GetStatoRinnovoResponse response = new GetStatoRinnovoResponse();
				RenewData data = new RenewData();
				Card card = lstCard.get(0);
				data.setCard(card);			
				data.setPin("12345");	
				// Only the first record is copied, field by field, into a fresh response; an empty
				// list makes get(0) throw IndexOutOfBoundsException, which the catch below does
				// not handle.
				List<GetStatoRinnovoResponse> renews = Renew.getStatoRinnovo(data.getCard());
				response.setIdPraticaRinnovo(renews.get(0).getIdPraticaRinnovo());
				response.setCanaleDiVendita(renews.get(0).getCanaleDiVendita());
				response.setSerialeCarta(renews.get(0).getSerialeCarta());
				response.setTipoRinnovo(renews.get(0).getTipoRinnovo());
				response.setHpdata(renews.get(0).getHpdata());
				response.setPdata(renews.get(0).getPdata());
				data.setCurrentRenew(response);
				Map<String, Certificate> certs = EnrollUtils.getCardCertificates(card);
				boolean cns = false;
				Iterator<Entry<String, Certificate>> certIterator = certs.entrySet().iterator();
				
				// CNS authentication certificates go to the CNS slot, all others are signature certificates
				while(certIterator.hasNext()) {
					Entry<String, Certificate> entry = certIterator.next();
				
						// Any Throwable from isCNSAuthentication, errors included, counts as
						// non-CNS, so that entry is stored as the signature certificate.
						try {
							cns = entry.getValue().isCNSAuthentication();
						} catch (Throwable e) {
							cns = false;
						}

					  // Each matching entry replaces the previous one, so with several
					  // certificates of one kind the last one iterated is kept.
					  if(cns)
						data.setCardCnsCertificate(entry);
					  else {
						data.setCardDsCertificate(entry);
					  }
			
				}
				// The panel receives its own NewActivationData holding only the card.
				NewActivationData activationData = new NewActivationData();
				activationData.setCard(card);
				model.setContent(new PINCodeAlreadyPresentPanel(null, activationData, model));
			     
				View view = (new ViewBuilder(model)).setDecorated(false).setResizable(false).setImage(ImageHandler.retrieveByteArrayImage("icon.png")).setDragArea(new Region(80, 0, 530, 40)).setViewArea(new Region(0, 0, 0, 0)).build();
				view.show();
			} catch (HeadlessException | CMSException e) {
			
				// Only these two exception types are caught and printed; any other exception
				// thrown in the lambda leaves it.
				e.printStackTrace();
			}
		});
	}
}
