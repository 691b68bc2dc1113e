package zalmeno.crypto.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import zalmeno.aruba.cms.client.SampleData;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.TextInput;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program through EnrollMain on fresh sample data in a new work folder, and drives its
 * windows through the UI stand-in. One per test class (each test class runs in its own JVM).
 */
public final class Wizard {

    public final File work;

    private Wizard(File work) {
        this.work = work;
    }

    /**
     * Writes the sample data (dated now) into a new work folder, points the program at it and starts it.
     */
    public static Wizard start(String... args) throws Exception {
        Wizard wizard = prepare();
        wizard.open(args);
        return wizard;
    }

    /**
     * Starts the program (again) on this work folder, as EnrollMain does.
     */
    public void open(String... args) throws Exception {
        EnrollMain.main(args);
        waitUntil(() -> !View.getOpenViews().isEmpty());
    }

    /**
     * Writes the sample data and sets the program's folders, without starting it.
     */
    public static Wizard prepare() throws IOException {
        File work = Files.createTempDirectory("enroll-work").toFile();
        SampleData.write(work, new Date());
        System.setProperty("enroll.workFolder", work.getPath());
        System.setProperty("enroll.cards", new File(work, "cards").getPath());
        System.setProperty("enroll.cms", new File(work, "cms.json").getPath());
        System.setProperty("enroll.sogei.renewdatelimit", "4102444800000");
        return new Wizard(work);
    }

    /**
     * @return the newest open window
     */
    public View view() {
        List<View> views = View.getOpenViews();
        return views.get(views.size() - 1);
    }

    /**
     * Waits until the newest window holds a displayed element with that id.
     */
    public DOMElement element(String id) {
        waitUntil(() -> {
            DOMElement element = View.getOpenViews().isEmpty() ? null : view().getElement(id);
            return element != null && element.isDisplayed();
        });
        return view().getElement(id);
    }

    /**
     * Clicks the element once the panel drawing it has given it its click listener.
     */
    public void click(String id) {
        DOMElement element = element(id);
        waitUntil(element::hasClickListener);
        element.click();
    }

    public void type(String id, String text) {
        ((TextInput) element(id)).setText(text);
    }

    /**
     * Waits until the element's text contains the given text.
     */
    public void waitForText(String id, String text) {
        waitUntil(() -> {
            DOMElement element = View.getOpenViews().isEmpty() ? null : view().getElement(id);
            return element != null && element.isDisplayed() && element.getInnerHTML().contains(text);
        });
    }

    /**
     * @return the last code the services sent to that contact (otp.txt)
     */
    public String code(String contact) throws IOException {
        String code = null;
        for (String line : Files.readAllLines(new File(work, "otp.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(contact + " ")) {
                code = line.substring(contact.length() + 1).trim();
            }
        }
        return code;
    }

    /**
     * @return a JSON file of the work folder (a card file, the service records), as it is now
     */
    public JsonObject json(String path) throws IOException {
        return JsonParser.parseString(Files.readString(new File(work, path).toPath())).getAsJsonObject();
    }

    public void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail(e);
            }
        }
    }
}
