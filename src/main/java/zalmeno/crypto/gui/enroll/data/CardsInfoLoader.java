/*
 * Loads the locally stored card information from a JSON file in the work folder on one background
 * thread, and writes it back with Gson. load submits loadFromFile once and keeps the resulting
 * Future in static state, getCardsInfo waits on that Future, and saveToFile writes synchronously
 * on the caller's thread. load must run before getCardsInfo, since the Future stays null until
 * then.
 */
package zalmeno.crypto.gui.enroll.data;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * CardsInfoLoader
 *
 *
 */
public class CardsInfoLoader {

    /**
     * Logger
     */
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * The json cards info file
     */
    private static final File CARDS_INFO_JSON = new File(ClientProperties.getInstance().get(AppProperties.WORK_FOLDER) + File.separator + EnrollConstants.CARDS_INFO_JSON);
    /**
     * THe executor service
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(r -> new Thread(r, "CardsInfoLoader"));

    /**
     * cardsInfoLoader
     */
    private static Future<CardsInfo> cardsInfoLoader;

    /**
     * load
     */
    public static void load() {
        // Only the first call submits; the executor is shut down right after it, so a second
        // submit would be rejected.
        if (cardsInfoLoader != null) {
            return;
        }

        cardsInfoLoader = EXECUTOR_SERVICE.submit(CardsInfoLoader::loadFromFile);

        EXECUTOR_SERVICE.shutdown();
    }

    /**
     * getCardsInfo
     *
     * @return the json cards info loaded, or an empty custom json
     *
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static CardsInfo getCardsInfo() throws ExecutionException, InterruptedException {
        // Polls every 300 ms; a load that completes at 700 ms is seen after three sleeps, at about
        // 900 ms.
        while (!cardsInfoLoader.isDone()) {
            Thread.sleep(300);
        }
        // Malformed JSON makes Gson throw an unchecked exception that loadFromFile does not catch,
        // so it arrives here wrapped in ExecutionException.
        return cardsInfoLoader.get();
    }

    /**
     * saveToFile
     *
     * @param cardsInfo to save
     */
    public static void saveToFile(CardsInfo cardsInfo) {
        // FileWriter replaces the whole file; failures are only logged, so callers cannot tell
        // that a save failed.
        try (FileWriter writer = new FileWriter(CARDS_INFO_JSON)) {
            Gson gson = new Gson();

            gson.toJson(cardsInfo, writer);
            writer.flush();

        } catch (IOException | JsonIOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * loadFromFile
     *
     * @return the json file
     */
    private static CardsInfo loadFromFile() {
        CardsInfo cardsInfo;
        if (CARDS_INFO_JSON.exists()) {
            Gson gson = new Gson();
            try (FileReader reader = new FileReader(CARDS_INFO_JSON)) {
                // Gson returns null for an empty file, which falls through to the empty info
                // below.
                if ((cardsInfo = gson.fromJson(reader, CardsInfo.class)) != null) {
                    return cardsInfo;
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return generateEmptyInfo();
    }

    /**
     * generateEmptyInfo
     *
     * @return an empty cards information
     */
    private static CardsInfo generateEmptyInfo() {
        CardsInfo cardsInfo = new CardsInfo();
        cardsInfo.setCardsInfo(new ArrayList<>());

        return cardsInfo;
    }
}
