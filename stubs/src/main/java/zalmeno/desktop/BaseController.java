// Stand-in for the desktop UI toolkit's page controller: owns a page resource and the view that shows it.
package zalmeno.desktop;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.List;

/**
 * Controller of one page. {@link ViewBuilder} shows the page in a new {@link View}, sets
 * {@link #view} and then calls {@link #documentOnLoad()}.
 */
public abstract class BaseController {

    protected final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * The view showing this controller's page, set before documentOnLoad
     */
    protected View view;

    /**
     * Classpath resource of the page (HTML), whose element ids are the view's root containers
     */
    final String page;

    /**
     * @param page             classpath resource of the HTML page
     * @param filters          classpath scripts of the page (not run by the Swing stand-in)
     * @param parentController the parent controller, or null
     */
    public BaseController(String page, List<String> filters, BaseController parentController) {
        this.page = page;
    }

    /**
     * Called once the page is loaded; subclasses build their elements here.
     */
    protected void documentOnLoad() {
    }

    /**
     * Sets the window title.
     */
    public void setTitle(String title) {
        view.title(title);
    }
}
