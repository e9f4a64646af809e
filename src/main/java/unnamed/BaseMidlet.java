/*
 * Detects which handset family the MIDlet runs on, keeps the single running instance together with
 * its game screen, and reads and writes RMS record stores and bundled resources through
 * Persistable objects. The constructor picks a platform code, first by matching the
 * microedition.platform property against vendor prefixes and then by probing for vendor-only
 * classes. startApp does the full setup only on its first call: it registers the instance, builds
 * the screen, calls initGame and starts the loop, while later calls only reshow the screen. A
 * store should be prepared with resetRecordStore before writeRecord or readRecord, because persist
 * needs the store to exist and setRecord needs an existing record ID.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public abstract class BaseMidlet extends MIDlet
{
	/**
	 * Passed unchanged to GameScreen.create when startApp builds the canvas.
	 */
	protected final short screenMode;
	protected static BaseMidlet instance;
	protected static String[] strings;
	/**
	 * Index into the vendor table of the constructor; 0 means no vendor was recognised.
	 */
	public final byte platform;
	protected GameScreen canvas;

	/**
	 * A negative pf means auto-detect; any other value is used as the platform code as given,
	 * narrowed to a byte.
	 */
	protected BaseMidlet(int pf, int scr)
	{
		byte foundPf = 0;
		
		if (pf < 0)
		{
			String pl = System.getProperty("microedition.platform");
			if (pl != null)
			{
				// The row index is the platform code; the empty first and last rows can never
				// match, so code 0 stays the "unknown" result.
				final String[][] pfs = { {}, {"nokia"}, {"mot-", "motorola"}, {"samsung", "sec-"}, {"lg-"},
					{"sonyericsson"}, {"sie-", "benq-"}, {"intent", "htc"}, {"rim" }, {"vodafone"}, {}};
				pl = pl.toLowerCase();
				
				for (byte i = 0; i < pfs.length; ++i)
				{
					// Stops at the first matching row, so earlier rows win when a property string
					// contains prefixes from several vendors.
					if (foundPf != 0) break;
		
					for (byte j = 0; j < pfs[i].length; ++j)
					{						
						if (pl.indexOf(pfs[i][j]) >= 0)
						{
							foundPf = i;
							break;
						}
					}
				}
			}
			
			if (foundPf == 0)
			{
				// No match in the platform string: probe for vendor-specific classes instead
				final byte[] pfOrder = { 4, 3, 6, 2, 5, 9 };
				
				// Class probing runs only when the property gave no match, and the first vendor
				// whose classes load decides the code.
				for (int i = 0; i < pfOrder.length; ++i)
				{
					if (isPlatformAvailable(pfOrder[i]))
					{
						foundPf = pfOrder[i];
						break;
					}
				}
			}
		}
		else foundPf = (byte)pf;

		platform = foundPf;
		screenMode = (short)scr;
	}
	
	protected final void loadResource(int count, String name) { readResource(name, new TextLoader(this, count)); }

	/**
	 * Auto-detects the platform and uses 100 as the screen mode.
	 */
	public BaseMidlet() { this(-1, 100); }

	/**
	 * True as soon as any one of the vendor's marker classes loads, false when none does; codes 0
	 * and 1 return false at once.
	 */
	private final boolean isPlatformAvailable(byte pf)
	{
		String[] classes = null;
		
		switch (pf)
		{
		case 0:
		case 1:
			return false;
		case 2:
			classes = new String[] { "com.motorola.phonebook.PhoneBookRecord", "com.motorola.phone.Dialer", "com.motorola.multimedia.Lighting",
				"com.motorola.extensions.ScalableImage", "com.motorola.funlight.FunLight", "com.motorola.pim.Contact",
				"com.motorola.graphics.j3d.ActionTable" };
			break;
		case 3:
			classes = new String[] { "com.samsung.util.Acceleration", "com.samsung.util.AudioClip", "com.samsung.immersion.VibeTonz" };
			break;
		case 6:
			classes = new String[] { "com.siemens.mp.lcdui.Image", "com.siemens.mp.game.Light", "com.siemens.mp.io.Connection",
				"com.siemens.mp.wireless.messaging.MessageConnection" };
			break;
		case 5:
			classes = new String[] { "com.sonyericsson.mmedia.AMRPlayer", "com.sonyericsson.util.TempFile" };
			break;
		case 4:
			classes = new String[] { "mmpp.media.BackLight", "mmpp.lang.MathFP", "mmpp.media.MediaPlayer", "mmpp.phone.ContentsManager",
				"mmpp.microedition.lcdui.TextFieldX" };
			break;
		case 9:
			classes = new String[] { "com.vodafone.v10.system.device.DeviceControl" };
		}
		
		for (int i = 0; i < classes.length; ++i) try
		{
			Class.forName(classes[i]);
			return true;
		}
		catch (Exception e) {}
		return false;
	}
	
	/**
	 * With numRecords <= 0 only the store's existence is checked; otherwise the store is opened
	 * and its record count must equal numRecords, and any failure while opening counts as a
	 * mismatch.
	 */
	public static synchronized boolean recordStoreMatches(String name, int numRecords)
	{
		String[] stores = RecordStore.listRecordStores();
		boolean exists = false, sizeMatch = true;
		RecordStore r = null;
		
		if (stores != null) for (int i = 0; i < stores.length; ++i)
		{
			if (stores[i].equals(name))
			{
				exists = true;
				try
				{
					if (numRecords > 0)
					{
						r = RecordStore.openRecordStore(name, false);
						if (r.getNumRecords() != numRecords) sizeMatch = false;
					}
				}
				catch (Exception e) { sizeMatch = false; }
				finally { try { if (r != null) r.closeRecordStore(); } catch (Exception e) {} }
				break;
			}
		}

		return (exists && sizeMatch);		
	}

	/**
	 * Returns false and leaves the data alone when the store already holds exactly numRecords
	 * records; otherwise it deletes any old store and recreates it with numRecords empty records,
	 * returning true.
	 */
	public static synchronized boolean resetRecordStore(String name, int numRecords)
	{
		RecordStore r = null;
		
		try
		{
			if (recordStoreMatches(name, 0))
			{
				r = RecordStore.openRecordStore(name, false);
				if (numRecords == r.getNumRecords()) return false;
				r.closeRecordStore();
				RecordStore.deleteRecordStore(name);
			}
		
			r = RecordStore.openRecordStore(name, true);
			// RMS numbers records from 1, so this makes IDs 1..numRecords available for the later
			// setRecord calls in persist and clearRecord.
			for (int i = 0; i < numRecords; ++i) r.addRecord(null, 0, 0);
		} catch (RecordStoreFullException e) { throw sneakyThrow(e); }
		catch (Exception e) { throw sneakyThrow(e); }
		finally { try { if (r != null) r.closeRecordStore(); } catch (Exception e) {} }
		
		return true;
	}
	
	/**
	 * Serialises p into the existing record recordNum; the record must already exist, for example
	 * one created by resetRecordStore.
	 */
	public final static synchronized void writeRecord(String recordStoreName, int recordNum, Persistable p)
		{ if (p == null) throw new NullPointerException(); else persist(true, recordStoreName, recordNum, p); }

	/**
	 * Empties a record without removing it, so its ID stays valid for later writes; a missing
	 * store or a bad ID both surface as a plain Exception.
	 */
	public final static synchronized void clearRecord(String recordStoreName, int recordNum)
	{
		if (!recordStoreMatches(recordStoreName, 0)) throw sneakyThrow(new Exception());
		RecordStore s = null;
		
		try
		{
			s = RecordStore.openRecordStore(recordStoreName, false);
			s.setRecord(recordNum, new byte[0], 0, 0);
		}
		catch (InvalidRecordIDException e) { throw sneakyThrow(new Exception()); }
		catch (Exception e) { throw sneakyThrow(e); }
		finally { try { if (s != null) s.closeRecordStore(); } catch (Exception e) {} }
	}

	/**
	 * A record emptied by clearRecord or newly created reaches p.readFrom as a stream with no
	 * bytes.
	 */
	public final static synchronized void readRecord(String recordStoreName, int recordNum, Persistable p)
		{ if (p == null) throw new NullPointerException(); else persist(false, recordStoreName, recordNum, p); }

	/**
	 * Hands the stream of a bundled resource straight to p.readFrom; any failure is rethrown
	 * unchecked.
	 */
	public final static synchronized void readResource(String path, Persistable p)
	{
		InputStream in = null;
		DataInputStream dataIn = null;
		
		try
		{
			in = path.getClass().getResourceAsStream(path);
			dataIn = new DataInputStream(in);
			p.readFrom(dataIn);
		}
		catch (Exception e) { throw sneakyThrow(e); }
		finally
		{
			try
			{
				if (dataIn != null)
				{
					try { dataIn.close(); } catch (Exception e) {}
					dataIn = null;
				}
				if (in != null)
				{
					try { in.close(); } catch (Exception e) {}
					in = null;
				}
			} catch (Exception ex) {}
			
		}	
	}

	/**
	 * Shared body of writeRecord and readRecord; the store is opened only for the single operation
	 * and closed in the finally block.
	 */
	private final static void persist(boolean write, String recordStoreName, int recordNum, Persistable p)
	{
		if (!recordStoreMatches(recordStoreName, 0)) throw sneakyThrow(new Exception());

		ByteArrayOutputStream outStream = null;
		DataOutputStream out = null;
		ByteArrayInputStream inStream = null;
		DataInputStream in = null;
		RecordStore s = null;

		try
		{
			if (write)
			{
				outStream = new ByteArrayOutputStream();
				out = new DataOutputStream(outStream);
				p.writeTo(out);
				// Flushing first makes sure everything p wrote is in outStream before its bytes
				// are taken.
				out.flush();
				byte[] data = outStream.toByteArray();
				s = RecordStore.openRecordStore(recordStoreName, false);
				s.setRecord(recordNum, data, 0, data.length);				
			}
			else
			{
				s = RecordStore.openRecordStore(recordStoreName, false);
				byte[] record = s.getRecord(recordNum);
				// getRecord gives null for an empty record, which then reads as no bytes.
				inStream = new ByteArrayInputStream(record != null ? record : new byte[0]);
				in = new DataInputStream(inStream);
				p.readFrom(in);
			}
		}
		catch (RecordStoreFullException e) { throw sneakyThrow(write ? new Exception() : e); }
		catch (InvalidRecordIDException e) { throw sneakyThrow(new Exception()); }
		catch (Exception e) { throw sneakyThrow(e); }
		finally 
		{ 
			// The store is closed before the streams, and each close has its own try so one
			// failure cannot skip the rest.
			try { if (s != null) s.closeRecordStore(); } catch (Exception e) {}
			if (outStream != null)
			{
				try { outStream.close(); } catch (Exception e) {}
				outStream = null;
			}
			if (out != null)
			{
				try { out.close(); } catch (Exception e) {}
				out = null;
			}
			if (inStream != null)
			{
				try { inStream.close(); } catch (Exception e) {}
				inStream = null;
			}
			if (in != null)
			{
				try { in.close(); } catch (Exception e) {}
				in = null;
			}
		}
	}
	
	public static BaseMidlet getInstance() { return instance; }	

	/**
	 * Also called by the platform when the application resumes after pauseApp, which is why only
	 * the first call does the setup; if initGame or startLoop throws, the application shuts down.
	 */
	protected void startApp()
	{
		if (instance == null)
		{
			instance = this;
			canvas = GameScreen.create(screenMode);
			
			try
			{
				initGame();
				canvas.startLoop();
			}
			catch (Exception e) { exitApp(); }
		}
		else canvas.showNotify();
	}
	
	protected abstract void initGame();

	/**
	 * Only tells the screen it is hidden; the game loop is not stopped here.
	 */
	protected void pauseApp() { if (instance != null && canvas != null) canvas.hideNotify(); }
	
	/**
	 * Stops the loop and clears the canvas and the static instance before notifyDestroyed.
	 */
	protected void destroyApp(boolean unconditional)
	{		
		if (instance != null && instance.canvas != null)
		{
			instance.canvas.stopLoop();
			instance.canvas = null;
		}
		instance = null;
		notifyDestroyed();
	}
	
	/**
	 * Failures during shutdown, including a null instance, are swallowed.
	 */
	public static final void exitApp() { try { instance.destroyApp(true); } catch (Exception e) {} }	
	/**
	 * Reads from the static instance, so it is valid only after startApp has run.
	 */
	public static byte getPlatform() { return instance.platform; }
	public static final String getString(int id) { return strings[id]; }

	// Rethrows the given exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T)thrown; }
}
