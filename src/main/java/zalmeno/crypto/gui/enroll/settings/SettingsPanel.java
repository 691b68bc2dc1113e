/*
 * Builds and runs a settings dialog with two categories: proxy settings and enrollment log level.
 * It draws every control in one pass of draw, loads current values from the properties instance
 * returned by ClientProperties.getInstance(), and then attaches change handlers. The handlers keep
 * private boolean flags in step with the radio choices. The save button turns those flags and the
 * text fields into property writes, saves them, re-initializes the renewal and self-provisioning
 * components with the new network configuration, and closes the panel. Closing removes the DOM
 * tree and shows the predecessor panel, if there is one.
 */
package zalmeno.crypto.gui.enroll.settings;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.EnrollConstants;
import zalmeno.crypto.gui.enroll.functionality.Renew;
import zalmeno.crypto.gui.enroll.functionality.SelfProvisioning;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.NetworkProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.crypto.gui.utils.guielements.CGRevealPasswordButton;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.logging.LoggerLevel;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

/**
 * A traversable panel opened from a predecessor panel, which it shows again when it closes.
 */
public class SettingsPanel extends CGTraversablePanel
{
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    // DOM elements
    private DivContainer mainContainer;
    /**
     * Navigation button that leaves without calling save(). Any log-level value already set by a
     * radio handler still stays in the properties instance.
     */
    private Button cancelButton;
    private Button saveButton;
    /**
     * The three proxy-mode radios share one group name, so only one mode can be checked at a time.
     */
    private CGRadioButton noProxyRadio;
    private CGRadioButton systemProxyRadio;
    private CGRadioButton manualProxyRadio;
    /**
     * Proxy-type radios; the chosen type is written to the properties only when the mode is
     * manual.
     */
    private CGRadioButton httpProxyRadio;
    private CGRadioButton socks4ProxyRadio;
    private CGRadioButton socks5ProxyRadio;
    private CGRadioButton ntlmProxyRadio;
    /**
     * Host and port text is written back exactly as typed; no parsing or range check is done on
     * the port here.
     */
    private TextInput hostInput;
    private TextInput portInput;
    private TextInput userNameInput;
    private PasswordInput passwordInput;

    /**
     * The view passed to draw, kept so later calls act on the same window.
     */
    private View view;

    /**
     * Mode flags read by the save handler. The draw branches and the change handlers keep them so
     * that at most one is true, and the save handler tests them in the order no proxy, automatic,
     * manual.
     */
    private boolean noProxySelected = false;
    private boolean automaticProxySelected = false;
    private boolean manualProxySelected = false;

    /**
     * Type flags, at most one true. If the stored type matches none of the four known values, all
     * stay false until the user picks a radio.
     */
    private boolean httpProxyTypeSelected = false;
    private boolean socks4ProxyTypeSelected = false;
    private boolean socks5ProxyTypeSelected = false;
    private boolean ntlmProxyTypeSelected = false;

    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    /**
     * Log-level radios. Their handlers write the level into the properties right away instead of
     * waiting for the save button.
     */
    private CGRadioButton loggerOffRadio, loggerInfoRadio, loggerDebugRadio;

    /**
     * Exports the log through GUIUtils.saveCryptLog. It is disabled while the level is NONE.
     */
    private Button sendLogButton;

    private DivContainer sendLogDescription;

    protected DOMElement parent;
    /**
     * Banner asking for an application restart. It is shown whenever a log-level radio changes and
     * hidden again by its close image.
     */
    private DivContainer restartAppContainer, restartAppText;
    private Image restartAppWarningImage, restartAppCloseImage;

    private DivContainer advancedConfigContainer, proxyConfigContainer;
    private DivContainer advancedCategory, advancedContentContainer, proxyCategory, contentContainer, contentMainContainer;
    private DivContainer infoContainer, categoriesContainer, categoriesMainContainer;

    public SettingsPanel(CGTraversablePanel predecessor, BaseController controller)
    {
        // Construction only stores the predecessor and controller; no DOM exists until draw is
        // called.
        super(predecessor, controller);
    }

    @Override
    public void draw(DOMElement container, View view)
    {
        // Delegates to the string overload, so both overloads build the same tree under the
        // container's id.
        this.draw(container.getId(), view);
    }

    @Override
    public void draw(String container, View view)
    {
        // The view is stored before anything else because the close path and the handlers depend
        // on elements created in it.
        this.view = view;
        ((CGTraversablePanelController) controller).setContent(this);
        view.setWindowDimension(690, 690);
        view.centerOnScreen();
        view.startBuffering();
        // Title and labels are literal strings here, while the logger section uses i18n keys.
        controller.setTitle("Preferenze");
        mainContainer = new DivContainer("settingsPanel_mainContainer", container, view);

        infoContainer = new DivContainer("settingsPanel_infoContainer", mainContainer, view);
        infoContainer.addClass("settingsPanel_infoContainer");

        categoriesMainContainer = new DivContainer("settingsPanel_categoriesMainContainer", infoContainer, view);
        new Paragraph("settingsPanel_categories_label", categoriesMainContainer, view, () -> "Categorie:");
        categoriesContainer = new DivContainer("settingsPanel_categoriesContainer", categoriesMainContainer, view);

        // The proxy category starts in its "_clicked" class and the advanced category in its plain
        // class, matching the PROXY branch of selectCategory, so the proxy page is selected by
        // default.
        proxyCategory = new DivContainer("settingsPanel_proxyCategory_clicked", categoriesContainer, view);
        proxyCategory.addClass("settingsPanel_proxyCategory_clicked");
        // Clicking a category swaps CSS classes and toggles which content container is visible.
        proxyCategory.onClick(e -> {
            selectCategory("PROXY");
        });
        new DivContainer("settingsPanel_proxyCategoryLabelDummy", proxyCategory, view);
        new Paragraph("settingsPanel_proxyCategory_label", proxyCategory, view, () -> "Proxy");

        contentMainContainer = new DivContainer("settingsPanel_contentMainContainer", infoContainer, view);
        contentContainer = new DivContainer("settingsPanel_contentContainer", contentMainContainer, view);
        // The proxy page is visible at start and the advanced page is hidden, in line with the
        // initial category classes.
        contentContainer.setVisible(true);

        advancedCategory = new DivContainer("settingsPanel_advancedCategory", categoriesContainer, view);
        advancedCategory.addClass("settingsPanel_advancedCategory");
        advancedCategory.onClick(e -> {
            selectCategory("ADVANCED");
        });
        new DivContainer("settingsPanel_advancedCategoryLabelDummy", advancedCategory, view);
        new Paragraph("settingsPanel_advancedCategory_label", advancedCategory, view, () -> "Advanced");

        advancedContentContainer = new DivContainer("settingsPanel_advancedContentContainer", contentMainContainer, view);
        advancedContentContainer.setVisible(false);
        advancedConfigContainer = new DivContainer("settingsPanel_advancedConfigurationContainer", advancedContentContainer, view);
        Paragraph advancedConfigTitle = new Paragraph("settingsPanel_advancedConfigurationTitle", advancedConfigContainer, view, () -> "Logger");
        advancedConfigTitle.addClass("settingsPanel_sectionTitle");
        DivContainer advancedConfigSeparator = new DivContainer("settingsPanel_advancedConfigurationSeparator", advancedConfigContainer, view);
        advancedConfigSeparator.addClass("settingsPanel_titleSeparator");
        String advancedConfigRadioGroupName = "advancedConfiguration";

        loggerOffRadio = new CGRadioButton("settingsPanel_noAdvanced_radioButton", advancedConfigContainer, view, i18n.get("settings_advancedpanel_logger_off"), advancedConfigRadioGroupName);
        loggerOffRadio.addClass("settingsPanel_radioButton");
        // First handlers only show the restart banner. Further handlers registered later in this
        // method also persist the chosen level.
        loggerOffRadio.onChange(() -> restartAppContainer.setVisible(true));

        loggerInfoRadio = new CGRadioButton("settingsPanel_standardAdvanced_radioButton", advancedConfigContainer, view, i18n.get("settings_advancedpanel_logger_info"), advancedConfigRadioGroupName);
        loggerInfoRadio.addClass("settingsPanel_radioButton");
        loggerInfoRadio.onChange(() -> restartAppContainer.setVisible(true));

        loggerDebugRadio = new CGRadioButton("settingsPanel_debugAdvanced_radioButton", advancedConfigContainer, view, i18n.get("settings_advancedpanel_logger_debug"), advancedConfigRadioGroupName);
        loggerDebugRadio.addClass("settingsPanel_radioButton");
        loggerDebugRadio.onChange(() -> restartAppContainer.setVisible(true));

        sendLogButton = new Button("settings_avanzate_download_log_button", advancedConfigContainer, view, () -> i18n.get("settings_advancedpanel_logger_send_logger_button"));
        sendLogButton.addClass("cg-button-secondary");
        sendLogButton.addClass("settings_avanzate_send_logger_button");
        sendLogButton.addClass("margin_top");

        sendLogDescription = new DivContainer("settings_avanzate_send_logger_description", advancedConfigContainer, view);
        sendLogDescription.setInnerHTML(i18n.get("settings_advancedpanel_logger_send_logger_description"));
        sendLogDescription.addClass("margin_top");
        sendLogDescription.addClass("settings_avanzate_send_logger_description");

        // The banner lives inside the advanced content container, so it is only seen on the
        // advanced page.
        restartAppContainer = new DivContainer("settings_restart_app_div", advancedContentContainer, view);
        restartAppContainer.addClass("settings_restart_app_div_advanced");

        restartAppCloseImage = new Image("settings_restart_app_div_close", restartAppContainer, view);
        restartAppCloseImage.addClass("settings_restart_app_div_close_advanced");
        // Closing the banner only hides it; the level already set is kept.
        restartAppCloseImage.onClick((event) -> restartAppContainer.setVisible(false));
        restartAppCloseImage.setSource(ImageHandler.retrieveBase64Image("close.svg"));

        restartAppWarningImage = new Image("settings_restart_app_div_image", restartAppContainer, view);
        restartAppWarningImage.addClass("settings_restart_app_div_image_advanced");
        restartAppWarningImage.setSource(ImageHandler.retrieveBase64Image("warning.svg"));

        restartAppText = new DivContainer("settings_restart_app_div_txt", restartAppContainer, view);
        restartAppText.addClass("settings_restart_app_div_txt");
        restartAppText.setInnerHTML(i18n.get("settings_restart_app_div_txt"));

        // Hidden after construction so it appears only after a log-level change.
        restartAppContainer.setVisible(false);
        // An IOException while exporting the log is only logged; the user sees no error from this
        // handler.
        sendLogButton.onClick((event) -> {
            try
            {
                GUIUtils.saveCryptLog(logger, view);
            }
            catch (IOException e)
            {
                logger.error(e.getMessage(), e);
            }
        });

        view.stopBuffering();

        ClientProperties properties = ClientProperties.getInstance();
        // A missing level defaults to DEBUG. Any value other than INFO or NONE also ends in the
        // DEBUG branch, so exactly one log radio is checked.
        String currentLogLevel = properties.get(NetworkProperties.LOG_LEVEL_ENROLL, LoggerLevel.DEBUG.name());
        if (LoggerLevel.INFO.name().equals(currentLogLevel))
        {
            loggerInfoRadio.check(false);
            sendLogButton.setDisable(false);
        }
        else if (LoggerLevel.NONE.name().equals(currentLogLevel))
        {
            loggerOffRadio.check(false);
            // With logging off there is nothing to export, so the export button is disabled. The
            // DEBUG and INFO branches enable it.
            sendLogButton.setDisable(true);
        }
        else
        {
            loggerDebugRadio.check(false);
            sendLogButton.setDisable(false);
        }

        // These persisting handlers are attached only after the initial radio was checked above,
        // so loading the current level does not write it back through them. Each sets the level
        // with USER priority and updates the export button the same way as the load branches.
        loggerDebugRadio.onChange(() -> {
            restartAppContainer.setVisible(true);
            ClientProperties.getInstance().set(NetworkProperties.LOG_LEVEL_ENROLL, LoggerLevel.DEBUG.name(), ClientProperties.Priority.USER);
            sendLogButton.setDisable(false);
        });
        loggerInfoRadio.onChange(() -> {
            restartAppContainer.setVisible(true);
            ClientProperties.getInstance().set(NetworkProperties.LOG_LEVEL_ENROLL, LoggerLevel.INFO.name(), ClientProperties.Priority.USER);
            sendLogButton.setDisable(false);
        });
        loggerOffRadio.onChange(() -> {
            restartAppContainer.setVisible(true);
            ClientProperties.getInstance().set(NetworkProperties.LOG_LEVEL_ENROLL, LoggerLevel.NONE.name(), ClientProperties.Priority.USER);
            sendLogButton.setDisable(true);
        });

        proxyConfigContainer = new DivContainer("settingsPanel_proxyConfigurationContainer", contentContainer, view);
        Paragraph proxyConfigTitle = new Paragraph("settingsPanel_proxyConfigurationTitle", proxyConfigContainer, view, () -> "Proxy generico");
        proxyConfigTitle.addClass("settingsPanel_sectionTitle");
        DivContainer proxyConfigSeparator = new DivContainer("settingsPanel_proxyConfigurationSeparator", proxyConfigContainer, view);
        proxyConfigSeparator.addClass("settingsPanel_titleSeparator");
        // Separate group names keep the mode radios and the type radios independent of each other.
        String proxyConfigRadioGroupName = "proxyConfiguration";
        noProxyRadio = new CGRadioButton("settingsPanel_noProxy_radioButton", proxyConfigContainer, view, "Nessun Proxy", proxyConfigRadioGroupName);
        systemProxyRadio = new CGRadioButton("settingsPanel_systemConfigurationProxy_radioButton", proxyConfigContainer, view, "Usa configurazione di sistema", proxyConfigRadioGroupName);
        manualProxyRadio = new CGRadioButton("settingsPanel_manualConfigurationProxy_radioButton", proxyConfigContainer, view, "Configurazione manuale", proxyConfigRadioGroupName);
        noProxyRadio.addClass("settingsPanel_radioButton");
        systemProxyRadio.addClass("settingsPanel_radioButton");
        manualProxyRadio.addClass("settingsPanel_radioButton");

        // Holds type, host/port and credentials. It is visible only in manual mode.
        DivContainer proxyInfoContainer = new DivContainer("settingsPanel_proxyInfoContainer", proxyConfigContainer, view);
        DivContainer proxyTypeContainer = new DivContainer("settingsPanel_proxyTypeContainer", proxyInfoContainer, view);
        Paragraph proxyTypeTitle = new Paragraph("settingsPanel_proxyTypeTitle", proxyTypeContainer, view, () -> "Tipo");
        proxyTypeTitle.addClass("settingsPanel_sectionTitle");
        DivContainer proxyTypeSeparator = new DivContainer("settingsPanel_proxyTypeSeparator", proxyTypeContainer, view);
        proxyTypeSeparator.addClass("settingsPanel_titleSeparator");
        String proxyInfoContainerRadioGroupName = "proxyType";
        httpProxyRadio = new CGRadioButton("settingsPanel_httpProxy_radioButton", proxyTypeContainer, view, "HTTP", proxyInfoContainerRadioGroupName);
        socks4ProxyRadio = new CGRadioButton("settingsPanel_socks4Proxy_radioButton", proxyTypeContainer, view, "SOCKS4", proxyInfoContainerRadioGroupName);
        socks5ProxyRadio = new CGRadioButton("settingsPanel_socks5Proxy_radioButton", proxyTypeContainer, view, "SOCKS5", proxyInfoContainerRadioGroupName);
        ntlmProxyRadio = new CGRadioButton("settingsPanel_ntlmProxy_radioButton", proxyTypeContainer, view, "NTLM", proxyInfoContainerRadioGroupName);
        httpProxyRadio.addClass("settingsPanel_radioButton");
        socks4ProxyRadio.addClass("settingsPanel_radioButton");
        socks5ProxyRadio.addClass("settingsPanel_radioButton");
        ntlmProxyRadio.addClass("settingsPanel_radioButton");

        DivContainer proxyDataContainer = new DivContainer("settingsPanel_proxyDataContainer", proxyInfoContainer, view);
        new Paragraph("settingsPanel_host_label", proxyDataContainer, view, () -> "Host");
        hostInput = new TextInput("settingsPanel_host_input", proxyDataContainer, view);
        new Paragraph("settingsPanel_port_label", proxyDataContainer, view, () -> "Porta");
        portInput = new TextInput("settingsPanel_port_input", proxyDataContainer, view);
        hostInput.addClass("cg-textInput");
        portInput.addClass("cg-textInput");
        hostInput.addClass("settingsPanel_textInput");
        portInput.addClass("settingsPanel_textInput");
        hostInput.addClass("settingsPanel_textInput_long");
        portInput.addClass("settingsPanel_textInput_short");

        DivContainer userCredentialsContainer = new DivContainer("settingsPanel_userCredentialsContainer", proxyInfoContainer, view);
        Paragraph userCredentialsTitle = new Paragraph("settingsPanel_userCredentialsTitle", userCredentialsContainer, view, () -> "Credenziali d'accesso");
        userCredentialsTitle.addClass("settingsPanel_sectionTitle");
        DivContainer userCredentialsSeparator = new DivContainer("settingsPanel_userCredentialsSeparator", userCredentialsContainer, view);
        userCredentialsSeparator.addClass("settingsPanel_titleSeparator");
        new Paragraph("settingsPanel_userName_label", userCredentialsContainer, view, () -> "Nome utente");
        userNameInput = new TextInput("settingsPanel_userName_input", userCredentialsContainer, view);
        new Paragraph("settingsPanel_userPassword_label", userCredentialsContainer, view, () -> "Password");

        DivContainer userPasswordInputContainer = new DivContainer("settingsPanel_passwordContainer", userCredentialsContainer, view);
        // The relative container with a fixed 38px height gives the absolutely positioned inner
        // field a box to sit in, since an absolute child adds no height of its own.
        userPasswordInputContainer.setStyle("position", "relative");
        userPasswordInputContainer.setStyle("height", "38px");
        DivContainer inputField = new DivContainer("settingsPanel_passwordInternalContainer", userPasswordInputContainer, view);
        inputField.setStyle("position", "absolute");
        passwordInput = new PasswordInput("settingsPanel_userPassword_input", inputField, view);

        userNameInput.addClass("cg-textInput");
        passwordInput.addClass("cg-textInput");
        userNameInput.addClass("settingsPanel_textInput");
        passwordInput.addClass("settingsPanel_textInput");
        userNameInput.addClass("settingsPanel_textInput_long");
        passwordInput.addClass("settingsPanel_textInput_long");

        // Attached to the password input inside the absolutely positioned wrapper, so the
        // show/hide control shares that wrapper.
        new CGRevealPasswordButton("userPasswordInput_HideIcon", passwordInput, inputField, view, "enroll_showHideIcon");

        // Mode defaults to "noProxy". An unknown stored value also falls to the no-proxy branch.
        // For example, "manual" checks the manual radio, sets manualProxySelected, shows the info
        // container and fills host and port from the stored values, with "" when absent.
        String proxy_generic_mode = properties.get(NetworkProperties.PROXY_GENERIC_MODE, "noProxy");
        if ("automatic".equals(proxy_generic_mode))
        {
            systemProxyRadio.check(true);
            automaticProxySelected = true;
            proxyInfoContainer.setVisible(false);
        }
        else if ("manual".equals(proxy_generic_mode))
        {
            manualProxyRadio.check(true);
            manualProxySelected = true;
            proxyInfoContainer.setVisible(true);

            hostInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_HOST, ""));
            portInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_PORT, ""));
        }
        else
        {
            noProxyRadio.check(true);
            noProxySelected = true;
            proxyInfoContainer.setVisible(false);
        }

        // Type defaults to "http". HTTP, SOCKS4 and SOCKS5 show the credentials block filled from
        // the stored user and password. NTLM hides it and blanks both fields. Any other value
        // checks no type radio.
        String proxy_generic_type = properties.get(NetworkProperties.PROXY_GENERIC_TYPE, "http");
        if ("http".equals(proxy_generic_type))
        {
            httpProxyRadio.check(true);
            httpProxyTypeSelected = true;
            userCredentialsContainer.setVisible(true);

            userNameInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_USER, ""));
            passwordInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_PSW, ""));
        }
        else if ("socks4".equals(proxy_generic_type))
        {
            socks4ProxyRadio.check(true);
            socks4ProxyTypeSelected = true;
            userCredentialsContainer.setVisible(true);

            userNameInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_USER, ""));
            passwordInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_PSW, ""));
        }
        else if ("socks5".equals(proxy_generic_type))
        {
            socks5ProxyRadio.check(true);
            socks5ProxyTypeSelected = true;
            userCredentialsContainer.setVisible(true);

            userNameInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_USER, ""));
            passwordInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_PSW, ""));
        }
        else if ("ntlm".equals(proxy_generic_type))
        {
            ntlmProxyRadio.check(true);
            ntlmProxyTypeSelected = true;
            userCredentialsContainer.setVisible(false);

            userNameInput.setText("");
            passwordInput.setText("");
        }

        // Each mode handler acts only when its radio has become checked, so a change event on a
        // radio that is being cleared does nothing. The checked handler sets its own flag and
        // clears the other two.
        noProxyRadio.onChange(() -> {
            if (noProxyRadio.isChecked())
            {
                noProxySelected = true;
                manualProxySelected = false;
                automaticProxySelected = false;
                proxyInfoContainer.setVisible(false);
            }
        });
        // Choosing manual reloads host and port from the stored properties. Text typed earlier and
        // not saved is replaced when the user leaves manual mode and comes back.
        manualProxyRadio.onChange(() -> {
            if (manualProxyRadio.isChecked())
            {
                noProxySelected = false;
                manualProxySelected = true;
                automaticProxySelected = false;

                hostInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_HOST, ""));
                portInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_PORT, ""));

                proxyInfoContainer.setVisible(true);
            }
        });
        systemProxyRadio.onChange(() -> {
            if (systemProxyRadio.isChecked())
            {
                noProxySelected = false;
                manualProxySelected = false;
                automaticProxySelected = true;
                proxyInfoContainer.setVisible(false);
            }
        });

        // Selecting a credential-bearing type reloads user and password from the stored
        // properties. This replaces any unsaved edits and also refills the fields after NTLM had
        // blanked them at load.
        httpProxyRadio.onChange(() -> {
            if (httpProxyRadio.isChecked())
            {
                ntlmProxyTypeSelected = false;
                socks5ProxyTypeSelected = false;
                socks4ProxyTypeSelected = false;
                httpProxyTypeSelected = true;

                userNameInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_USER, ""));
                passwordInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_PSW, ""));

                userCredentialsContainer.setVisible(true);
            }
        });
        socks4ProxyRadio.onChange(() -> {
            if (socks4ProxyRadio.isChecked())
            {
                ntlmProxyTypeSelected = false;
                socks5ProxyTypeSelected = false;
                socks4ProxyTypeSelected = true;
                httpProxyTypeSelected = false;

                userNameInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_USER, ""));
                passwordInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_PSW, ""));

                userCredentialsContainer.setVisible(true);
            }
        });

        socks5ProxyRadio.onChange(() -> {
            if (socks5ProxyRadio.isChecked())
            {
                ntlmProxyTypeSelected = false;
                socks5ProxyTypeSelected = true;
                socks4ProxyTypeSelected = false;
                httpProxyTypeSelected = false;

                userNameInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_USER, ""));
                passwordInput.setText(properties.get(NetworkProperties.PROXY_GENERIC_PSW, ""));

                userCredentialsContainer.setVisible(true);
            }
        });
        // NTLM only hides the credentials block. The field text is kept in the inputs, but the
        // save handler does not write it while NTLM is selected.
        ntlmProxyRadio.onChange(() -> {
            if (ntlmProxyRadio.isChecked())
            {
                ntlmProxyTypeSelected = true;
                socks5ProxyTypeSelected = false;
                socks4ProxyTypeSelected = false;
                httpProxyTypeSelected = false;

                userCredentialsContainer.setVisible(false);
            }
        });


        cancelButton = new Button("settingsPanel_cancel_button", mainContainer, view, () -> "INDIETRO");
        cancelButton.addClass("cg-button-secondary");
        cancelButton.addClass("panel_navigation_button");
        cancelButton.addClass("previous_button");
        // Back closes without saving the proxy flags or calling save().
        cancelButton.onClick((e) -> this.close());

        saveButton = new Button("settingsPanel_save_button", mainContainer, view, () -> "SALVA");
        saveButton.addClass("cg-button");
        saveButton.addClass("panel_navigation_button");
        saveButton.addClass("next_button");
        // The writes follow the flags. No proxy or automatic writes only the mode. Manual also
        // writes host, port and type. For NTLM it writes only the type. For the other types it
        // writes user and password and then the matching type. If no type flag is true, user and
        // password are still written but no type value is.
        saveButton.onClick((event) -> {
            ClientProperties currentClientProperties = ClientProperties.getInstance();

            if (noProxySelected)
            {
                currentClientProperties.set(NetworkProperties.PROXY_GENERIC_MODE, "noProxy", ClientProperties.Priority.USER);
            }
            else if (automaticProxySelected)
            {
                currentClientProperties.set(NetworkProperties.PROXY_GENERIC_MODE, "automatic", ClientProperties.Priority.USER);
            }
            else if (manualProxySelected)
            {
                currentClientProperties.set(NetworkProperties.PROXY_GENERIC_MODE, "manual", ClientProperties.Priority.USER);
                currentClientProperties.set(NetworkProperties.PROXY_GENERIC_HOST, hostInput.getText(), ClientProperties.Priority.USER);
                currentClientProperties.set(NetworkProperties.PROXY_GENERIC_PORT, portInput.getText(), ClientProperties.Priority.USER);

                if (ntlmProxyTypeSelected)
                {
                    currentClientProperties.set(NetworkProperties.PROXY_GENERIC_TYPE, "ntlm", ClientProperties.Priority.USER);
                }
                else
                {
                    currentClientProperties.set(NetworkProperties.PROXY_GENERIC_USER, userNameInput.getText(), ClientProperties.Priority.USER);
                    currentClientProperties.set(NetworkProperties.PROXY_GENERIC_PSW, passwordInput.getText(), ClientProperties.Priority.USER);

                    if (httpProxyTypeSelected)
                    {
                        currentClientProperties.set(NetworkProperties.PROXY_GENERIC_TYPE, "http", ClientProperties.Priority.USER);
                    }
                    else if (socks4ProxyTypeSelected)
                    {
                        currentClientProperties.set(NetworkProperties.PROXY_GENERIC_TYPE, "socks4", ClientProperties.Priority.USER);
                    }
                    else if (socks5ProxyTypeSelected)
                    {
                        currentClientProperties.set(NetworkProperties.PROXY_GENERIC_TYPE, "socks5", ClientProperties.Priority.USER);
                    }
                }
            }

            try
            {
                // Save runs first, so that both components are re-initialized from the
                // configuration that was just set and saved.
                currentClientProperties.save();
                Renew.initialize(currentClientProperties.getNetworkConfig(), EnrollConstants.CMS_USER, EnrollConstants.CMS_PASSWORD);
                SelfProvisioning.initialize(currentClientProperties.getNetworkConfig(), EnrollConstants.CMS_USER, EnrollConstants.CMS_PASSWORD);
            }
            catch (IOException | KeyStoreException | NoSuchAlgorithmException e)
            {
                logger.error(e.getMessage(), e);
            }

            this.close();
        });

        // Ends the buffering started at the top of the method, after the proxy section and the
        // navigation buttons have been added.
        view.stopBuffering();
    }

    @Override
    public void show()
    {
        ((CGTraversablePanelController) controller).setContent(this);
        mainContainer.setVisible(true);
    }

    @Override
    public void hide()
    {
        // Hiding keeps the DOM and all field values, so a later show restores the same state.
        mainContainer.setVisible(false);
    }

    @Override
    public void sendMessage(Message message)
    {

    }

    private void close()
    {
        // The radio buttons are removed one by one before their ancestor container. The log-level
        // radios are not in this list.
        noProxyRadio.remove();
        systemProxyRadio.remove();
        manualProxyRadio.remove();
        httpProxyRadio.remove();
        socks4ProxyRadio.remove();
        socks5ProxyRadio.remove();
        ntlmProxyRadio.remove();
        mainContainer.remove();
        // A panel opened without a predecessor just disappears; nothing else is shown.
        if (predecessor != null)
        {
            predecessor.show();
        }
    }

    /**
     * Unrecognized category names change nothing.
     */
    private void selectCategory(String category)
    {
        if (category.equals("ADVANCED"))
        {
            // Each branch removes one state class from each category and adds the opposite state
            // class, then swaps which content container is visible. For example, ADVANCED gives
            // the advanced category "settingsPanel_advancedCategory_clicked" and the proxy
            // category "settingsPanel_proxyCategory".
            proxyCategory.removeClass("settingsPanel_proxyCategory_clicked");
            advancedCategory.removeClass("settingsPanel_advancedCategory");

            advancedCategory.addClass("settingsPanel_advancedCategory_clicked");
            proxyCategory.addClass("settingsPanel_proxyCategory");

            contentContainer.setVisible(false);
            advancedContentContainer.setVisible(true);
        }
        else if (category.equals("PROXY"))
        {
            advancedContentContainer.setVisible(false);
            contentContainer.setVisible(true);

            // Only these two classes are removed, so selecting PROXY while it is already selected
            // adds its "_clicked" class again without removing it first.
            proxyCategory.removeClass("settingsPanel_proxyCategory");
            advancedCategory.removeClass("settingsPanel_advancedCategory_clicked");

            advancedCategory.addClass("settingsPanel_advancedCategory");
            proxyCategory.addClass("settingsPanel_proxyCategory_clicked");
        }
    }
}
