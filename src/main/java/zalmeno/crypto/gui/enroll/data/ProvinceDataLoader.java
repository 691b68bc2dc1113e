/*
 * Loads a DatiProvince object once, on a background thread. load submits loadFromFile to a
 * single-thread executor and keeps its Future in shared static state, and getDatiProvince waits on
 * that Future. Before parsing with Gson, loadFromFile makes sure the JSON file in the work folder
 * exists and matches the copy bundled as a class-path resource. It writes the bundled copy over
 * the file when the file is missing or its SHA-1 digest differs.
 */
package zalmeno.crypto.gui.enroll.data;

import com.google.gson.Gson;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Util;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ProvinceDataLoader
{
	private static final EllipsLogger logger;
	private static final ExecutorService EXECUTOR_SERVICE;
	/**
	 * Shared between load and getDatiProvince; it stays null until the first load call and is
	 * assigned only once.
	 */
	private static Future<DatiProvince> provinceDataLoader;
	
	static
	{
		logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		// A single worker thread named ProvinceDataLoader, so the file checks and the parse run
		// off the caller's thread.
		EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(r -> new Thread(r, "ProvinceDataLoader"));
	}
	
	/**
	 * Only the first call submits work. The executor is shut down right after, so a second submit
	 * would be rejected with RejectedExecutionException; the null check keeps that from happening.
	 */
	public static void load()
	{
		if(provinceDataLoader != null)
			return; // already loading/loaded
		
		// load data
		provinceDataLoader = EXECUTOR_SERVICE.submit(ProvinceDataLoader::loadFromFile);
		EXECUTOR_SERVICE.shutdown(); // it will shutdown only after the running task
	}
	
	/**
	 * Polls every 300 ms until the task finishes, then returns its result, which may be null. Any
	 * exception thrown inside the task comes back wrapped in an ExecutionException. load must have
	 * been called first, because provinceDataLoader is read without a null check.
	 */
	public static DatiProvince getDatiProvince() throws ExecutionException, InterruptedException
	{
		while(!provinceDataLoader.isDone())
			Thread.sleep(300L);
		return provinceDataLoader.get();
	}
	
	private static DatiProvince loadFromFile()
	{
		File file = new File(ClientProperties.getInstance().get(AppProperties.WORK_FOLDER) + File.separator + EnrollConstants.PROVINCE_DATA_JSON);
		
		if(!file.exists()) // attempt to download the file, or load default if failure
		{
			// download returns false, so a missing file is always filled from the bundled
			// resource.
			if(!download(file))
				loadDefault(file);
		}
		else
			checkUpdate(file);	// replace with the bundled file if it differs
		
		Gson gson = new Gson();
		try(InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8")))
		{
			return gson.fromJson(reader, DatiProvince.class);
		}
		catch(IOException e) // should not be here (it have been created above)
		{
			logger.error(e.getMessage(), e);
		}
		
		// Reached when opening or reading the file fails, so getDatiProvince then yields null.
		return null;
	}
	
	private static boolean download(File file)
	{
		// no remote source available: always fails
		return false;
	}
	
	/**
	 * Hashes both streams with SHA-1. If opening or hashing throws, areEquals stays true and the
	 * existing file is kept as it is.
	 */
	private static void checkUpdate(File file)
	{
		boolean areEquals = true;
		try(InputStream inputStream = ProvinceDataLoader.class.getResourceAsStream("/zalmeno/crypto/gui/enroll/data/Elenco-comuni-italiani.json");
			FileInputStream fileInputStream = new FileInputStream(file))
		{
			byte[] digest1 = Util.digestStreams(Constants.SHA1, inputStream);
			byte[] digest2 = Util.digestStreams(Constants.SHA1, fileInputStream);
			areEquals = Arrays.equals(digest1, digest2);
		}
		catch(CapiException | IOException e)
		{
			logger.error(e.getMessage(), e);
		}
		
		if(!areEquals) // update the file if needed
			loadDefault(file);
	}
	
	/**
	 * Copies the bundled resource into file as UTF-8 text in chunks of up to 8192 chars, replacing
	 * its contents. Errors are only logged, so loadFromFile still goes on to parse whatever the
	 * file then holds.
	 */
	private static void loadDefault(File file)
	{
		try(InputStream inputStream = ProvinceDataLoader.class.getResourceAsStream("/zalmeno/crypto/gui/enroll/data/Elenco-comuni-italiani.json");
			InputStreamReader in = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")))
		{
			char[] buffer = new char[8192];
			int len;
			while((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
		}
		catch(IOException e)
		{
			logger.error(e.getMessage(), e);
		}
	}
}
