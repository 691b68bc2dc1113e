/*
 * Builds an information window showing the running Java version, the operating system name and
 * version, the application version and the build string. The constructor creates the whole element
 * tree in the given view under parentId and wires two close paths: the menu bar's exit button and
 * the back button. Each close path closes the menu bar and then runs whatever callback was
 * registered through onClose(Runnable). remove() detaches the panel by removing its outermost
 * container.
 */
package zalmeno.crypto.gui.enroll.panels;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.desktop.Event;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;

public class InfoPanel extends ClosablePanel {
    private DivContainer mainContainer;
    private DivContainer windowContainer;
    private DivContainer whitePanel;
    private DivContainer firstColumn;
    private DivContainer javaVersionLabel;
    private DivContainer javaVersionValue;
    private DivContainer osLabel;
    private DivContainer osValue;
    private DivContainer secondColumn;
    private DivContainer versionLabel;
    private DivContainer versionValue;
    private DivContainer buildLabel;
    private DivContainer buildValue;
    private CGMenuBar menuBar;
    private Button backButton;

    /**
     * Resource bundle path shared by every instance; it supplies the labels, menu title and button
     * text.
     */
    private static final I18N translations = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    public InfoPanel(String parentId, String version, String build, View view) {
        // Buffering covers the outer containers, the sizing and the menu bar, while the columns,
        // labels and back button are added after stopBuffering.
        view.startBuffering();

        mainContainer = new DivContainer("enroll_infoPanel_mainContainer", parentId, view);
        mainContainer.addClass("enroll_infoPanel_mainContainer");

        DivContainer dummy = new DivContainer("enroll_infoPanel_dummy", mainContainer, view);
        dummy.addClass("dummy");

        windowContainer = new DivContainer("enroll_infoPanel", mainContainer, view);
        windowContainer.addClass("enroll_infoPanel");

        // Sized from the view's inner dimensions as read at construction, so it matches the view
        // at that moment; nothing shown here resizes it later.
        windowContainer.setStyle("width", view.getInnerCurrentWidth() + "px");
        windowContainer.setStyle("height", view.getInnerCurrentHeight() + "px");

        DivContainer windowArea = new DivContainer("enroll_infoPanel_windowArea", windowContainer, view);
        windowArea.addClass("enroll_infoPanel_windowArea");

        // The exit handler reads onClose when clicked, not when built, so a callback registered
        // after construction still runs; the null check lets the panel close without one.
        this.menuBar = CGMenuBar.getMinimalMenuBarBuilder()
            .setAppTitle(translations.get("enroll__menu_bar_info"))
            .setIsMaximizable(false)
            .setIsMinimizable(false)
            .setParent(windowContainer)
            .setView(view)
            .setOnExitClick(event->{menuBar.close();if(onClose != null) {onClose.run();}})
            .build();


        view.stopBuffering();

        whitePanel = new DivContainer("enroll_infoPanel_infoWhiteInnerPanel", windowContainer, view);
        whitePanel.addClass("enroll_infoPanel_infoWhiteInnerPanel");

        firstColumn = new DivContainer("enroll_infoPanel_infoFirstColumn", whitePanel, view);
        firstColumn.addClass("enroll_infoPanel_infoFirstColumn");

        javaVersionLabel = new DivContainer("enroll_infoPanel_infoJavaVersionLabel", firstColumn, view);
        javaVersionLabel.setInnerHTML(translations.get("enroll_infoPanel_infoJavaVersionLabel"));
        javaVersionLabel.addClass("enroll_infoPanel_label");

        javaVersionValue = new DivContainer("enroll_infoPanel_infoJavaVersionValue", firstColumn, view);
        // Read from the running JVM, so it reports the runtime version, not the version used to
        // build the application.
        javaVersionValue.setInnerHTML(System.getProperty("java.version"));

        osLabel = new DivContainer("enroll_infoPanel_infoOSLabel", firstColumn, view);
        osLabel.setInnerHTML(translations.get("enroll_infoPanel_infoOSLabel"));
        osLabel.addClass("enroll_infoPanel_label");

        osValue = new DivContainer("enroll_infoPanel_infoOSValue", firstColumn, view);
        // Name and version are joined with one space.
        osValue.setInnerHTML(System.getProperty("os.name") + " " + System.getProperty("os.version"));

        secondColumn = new DivContainer("enroll_infoPanel_infoSecondColumn", whitePanel, view);
        secondColumn.addClass("enroll_infoPanel_infoSecondColumn");

        versionLabel = new DivContainer("enroll_infoPanel_infoVersionLabel", secondColumn, view);
        versionLabel.addClass("enroll_infoPanel_label");
        versionLabel.setInnerHTML(translations.get("enroll_infoPanel_infoVersionLabel"));

        versionValue = new DivContainer("enroll_infoPanel_infoVersionValue", secondColumn, view);
        // Only the exact string "true" marks a beta; a missing property falls back to "false". For
        // example, version "2.1" with IS_BETA "true" shows "2.1 BETA".
        if (ClientProperties.getInstance().get(AppProperties.IS_BETA, "false").equals("true")) {
            versionValue.setInnerHTML(version + " BETA");
        } else {
            versionValue.setInnerHTML(version);
        }

        buildLabel = new DivContainer("enroll_infoPanel_infoBuildLabel", secondColumn, view);
        buildLabel.setInnerHTML(translations.get("enroll_infoPanel_infoBuildValue"));
        buildLabel.addClass("enroll_infoPanel_label");

        buildValue = new DivContainer("enroll_infoPanel_infoBuildValue", secondColumn, view);
        buildValue.setInnerHTML(build);

        // The label is passed as a supplier, so the text is looked up by the button rather than
        // fixed here.
        backButton = new Button( "enroll_infoPanel_backButton", windowContainer, view,
                ()->translations.get("enroll__previous__button"));
        backButton.addClass("cg-button-secondary");
        backButton.addClass("enroll_infoPanel_backButton");
        // Same close sequence as the menu bar exit, so both paths behave alike.
        backButton.onClick(event->{menuBar.close();if(onClose != null){onClose.run();}});

        // Focus is given to the main container so its key press handler, closeOnEsc from the
        // superclass, receives keys without a click first.
        mainContainer.focus();
        mainContainer.onKeyPress(closeOnEsc);
    }

    @Override
    protected void closeInternal() {

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Can be called any time before a close event, because both handlers read the field when they
     * fire.
     */
    public void onClose(Runnable onClose) {
        this.onClose = onClose;
    }

    public void remove() {
        // The main container is the ancestor of every element built in the constructor, so this
        // removes the whole panel from the view.
        mainContainer.remove();
    }
}
