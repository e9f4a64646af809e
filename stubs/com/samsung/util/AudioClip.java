/*
 * Stand-in for Samsung's device audio API, com.samsung.util.AudioClip, which no registry serves.
 * It plays the clip through the host's MMAPI player, with the members AudioPlayer calls.
 */
package com.samsung.util;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioClip
{
	private final Player player;

	/**
	 * type is the clip format code; the clip is read from the named resource.
	 */
	public AudioClip( int type, String name )
	{
		try
		{
			player = Manager.createPlayer( getClass().getResourceAsStream( name ), "audio/midi" );
			player.realize();
		}
		catch ( Exception e )
		{
			throw new IllegalArgumentException( name );
		}
	}

	public void play( int loops, int volume )
	{
		try
		{
			VolumeControl control = ( VolumeControl )player.getControl( "VolumeControl" );
			if ( control != null )
				control.setLevel( volume );
			player.setLoopCount( loops );
			player.start();
		}
		catch ( Exception e ) {}
	}

	public void stop()
	{
		try
		{
			player.stop();
		}
		catch ( Exception e ) {}
	}
}
