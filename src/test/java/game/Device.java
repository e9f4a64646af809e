package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet in MicroEmulator's Headless launcher, in this JVM, with an in-memory
 * record store, and drives it through the canvas. The MIDlet's classes come from MicroEmulator's
 * class loader, so they are reached by reflection.
 */
public final class Device
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	private static Common emulator;
	public final MIDlet midlet;

	private Device(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/** Starts the game anew, with empty record stores, and waits for the sound question. */
	public static Device start()
	{
		stopCurrent();
		Headless.main(new String[] { "--quiet", "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "--appclasspath", "target/test-classes",
			"screens.GameMIDlet" });
		emulator = (Common) MIDletBridge.getMicroEmulator();
		return await();
	}

	/** Ends the running game and starts it again on the same record stores. */
	public Device restart()
	{
		stopCurrent();
		emulator.initMIDlet(true);
		return await();
	}

	/** Answers the sound question with Yes and, once the intro has begun, opens the main menu. */
	public Device toMenu()
	{
		key(FIRE);
		awaitScreen(4);
		show(7);
		return this;
	}

	private static Device await()
	{
		final long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m.getClass().getName().equals("screens.GameMIDlet"))
			{
				Device d = new Device(m);
				if (d.screen() == 3 && d.current() != null) return d;
			}
			sleep(50);
		}
		throw new AssertionError("the game did not start");
	}

	private static void stopCurrent()
	{
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m != null && m.getClass().getName().equals("screens.GameMIDlet"))
		{
			new Device(m).call("unnamed.BaseMidlet", "exitApp");
			sleep(200);
		}
	}

	public Class type(String name)
	{
		try
		{
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** The field of that name on the target's class or a superclass; a class name means a static. */
	private Field field(Object target, String name)
	{
		Class c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e) {}
		throw new AssertionError("no field " + name);
	}

	/** Reads a field, static when target is a class name. */
	public Object get(Object target, String name)
	{
		try
		{
			return field(target, name).get(target instanceof String ? null : target);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	public void set(Object target, String name, Object value)
	{
		try
		{
			field(target, name).set(target instanceof String ? null : target, value);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	private static final Class[][] BOXES = { { int.class, Integer.class }, { byte.class, Byte.class }, { short.class, Short.class },
		{ long.class, Long.class }, { boolean.class, Boolean.class }, { char.class, Character.class } };

	/** Whether the arguments fit the parameter types, boxed ones included. */
	private static boolean fits(Class[] types, Object[] args)
	{
		if (types.length != args.length) return false;
		next: for (int i = 0; i < types.length; ++i)
		{
			if (args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i])) continue;
			for (Class[] box : BOXES)
				if (types[i] == box[0] && box[1].isInstance(args[i])) continue next;
			return false;
		}
		return true;
	}

	/** Builds an object of the MIDlet's classes with the constructor that fits the arguments. */
	public Object make(String className, Object... args)
	{
		for (java.lang.reflect.Constructor k : type(className).getDeclaredConstructors())
			if (fits(k.getParameterTypes(), args))
				try
				{
					k.setAccessible(true);
					return k.newInstance(args);
				}
				catch (java.lang.reflect.InvocationTargetException e)
				{
					throw new AssertionError(e.getCause());
				}
				catch (Exception e)
				{
					throw new AssertionError(e);
				}
		throw new AssertionError("no constructor of " + className);
	}

	/** Calls the method that fits the arguments, static when target is a class name. */
	public Object call(Object target, String name, Object... args)
	{
		Class c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && fits(m.getParameterTypes(), args))
					try
					{
						m.setAccessible(true);
						return m.invoke(target instanceof String ? null : target, args);
					}
					catch (java.lang.reflect.InvocationTargetException e)
					{
						throw new AssertionError(e.getCause());
					}
					catch (IllegalAccessException e)
					{
						throw new AssertionError(e);
					}
		throw new AssertionError("no method " + name);
	}

	/** GameMIDlet's current screen number. */
	public int screen()
	{
		return ((Byte) get("screens.GameMIDlet", "screenId")).intValue();
	}

	public Object canvas()
	{
		return call("unnamed.GameScreen", "getInstance");
	}

	/** The screen node the canvas shows, once its transition is over. */
	public Object current()
	{
		Object canvas = canvas();
		Object c = canvas == null || ((Byte) get(canvas, "phase")).intValue() != 0 ? null : get(canvas, "currentScreen");
		return c == null || c.getClass().getName().equals("unnamed.TvScreen") ? null : c;
	}

	/** Switches to a screen the way the game does. */
	public void show(int screen)
	{
		call("screens.GameMIDlet", "showScreen", Byte.valueOf((byte) screen));
		awaitScreen(screen);
	}

	/** Waits until screen is shown and its transition is over. */
	public Object awaitScreen(int screen)
	{
		final long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			Object c = current();
			if (screen() == screen && c != null && get(canvas(), "nextScreen") == null) return c;
			sleep(50);
		}
		throw new AssertionError("screen " + screen + " not shown; now " + screen());
	}

	private DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public void key(int code)
	{
		display().keyPressed(code);
		display().keyReleased(code);
		handled();
	}

	public void press(int code)
	{
		display().keyPressed(code);
		handled();
	}

	public void release(int code)
	{
		display().keyReleased(code);
		handled();
	}

	public void tap(int x, int y)
	{
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		handled();
	}

	/** Waits until the host's event thread has handled the events posted so far. */
	private void handled()
	{
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(new Runnable()
		{
			public void run()
			{
				done.countDown();
			}
		});
		try
		{
			done.await(5, java.util.concurrent.TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {}
	}

	/** The elements of the given type in every step-th beach column of a game, from the first. */
	public java.util.List elements(Object game, int type, int first, int step)
	{
		Object[] columns = (Object[]) get(get(game, "levelView"), "columns");
		java.util.List found = new java.util.ArrayList();
		for (int c = first; c < columns.length; c += step)
			for (int i = 0; i < ((Integer) call(columns[c], "size")).intValue(); ++i)
			{
				Object e = call(columns[c], "get", Integer.valueOf(i));
				if (e.getClass().getName().equals("unnamed.Element") && ((Byte) call(e, "getType")).intValue() == type)
					found.add(e);
			}
		return found;
	}

	/** Puts a game's crosshair position, in level coordinates, on the middle of an element. */
	public void aim(Object game, Object element)
	{
		Object column = ((Object[]) get(get(game, "levelView"), "columns"))[0];
		int x = ((Integer) call(element, "getAnchorX")).intValue() + ((Integer) get(call(column, "getPos"), "x")).intValue();
		int y = ((Integer) get(call(element, "getPos"), "y")).intValue() + ((Integer) get(call(element, "getSize"), "y")).intValue() / 2;
		call(get(game, "position"), "set", Integer.valueOf(x), Integer.valueOf(y));
	}

	public String string(int id)
	{
		return (String) call("unnamed.BaseMidlet", "getString", Integer.valueOf(id));
	}

	/** The text a TextLabel holds. */
	public String text(Object label)
	{
		return new String((char[]) get(label, "text"));
	}

	/** Reads a record of the store, or null when it is missing or empty. */
	public byte[] record(String store, int id)
	{
		try
		{
			javax.microedition.rms.RecordStore s = MIDletBridge.getRecordStoreManager().openRecordStore(store, false);
			byte[] data = s.getRecord(id);
			s.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {}
	}
}
