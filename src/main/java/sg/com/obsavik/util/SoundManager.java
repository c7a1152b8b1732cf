/*
 * Static front end for game audio: sound effects go through a SoundThread built around one
 * SoundPool, while background music uses a single MediaPlayer replaced on each PlayBGM call.
 * Initialize must run first; until it succeeds the effect calls do nothing because the thread
 * field stays null. OnPauseApp and OnResumeApp pair up through a shared flag, so music resumes
 * only if it was playing at pause time. Release frees both the effect thread's resources and the
 * music player.
 */
package sg.com.obsavik.util;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import sg.com.obsavik.monsterraiders.MainActivity;
import sg.com.obsavik.util.sound.SoundThread;

public class SoundManager
{
	//------------------------------------------------------------------------------------------------------
	// Private
	//------------------------------------------------------------------------------------------------------
	private static SoundThread	m_cSEThread	= null;
	/**
	 * At most one music player exists at a time; null when no music is loaded.
	 */
	private static MediaPlayer	m_cBGMPlayer = null;
	/**
	 * Set by OnPauseApp, read and cleared by OnResumeApp.
	 */
	private static boolean		m_bResumeBGMonResumeApp	= false;

	/**
	 * Up to 10 effects can sound at once; API 21 and later use the builder, older systems the
	 * constructor on STREAM_MUSIC, matching the volume stream chosen in Initialize.
	 */
	private static SoundPool CreateSoundPool()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			return new SoundPool.Builder()
				.setMaxStreams(10)
				.build();
		}
		else
		{
			return new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
		}
	}

	//------------------------------------------------------------------------------------------------------
	// public
	//------------------------------------------------------------------------------------------------------
	public static void Initialize(Activity cMaster)
	{
		// Any exception leaves m_cSEThread null, so effect calls then do nothing without
		// reporting.
		try
		{
			// Hardware volume keys adjust the music stream while this activity is in front.
			cMaster.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			SoundPool cPool = CreateSoundPool();
			if (null != cPool)
			{
				m_cSEThread	= new SoundThread(cPool);
				m_cSEThread.start();
			}
		}
		catch(Exception cE){}
	}

	//------------------------------------------------------------------------------------------------------
	public static void CacheSE(int nID)
	{
		if (null != m_cSEThread)
		{
			m_cSEThread.LoadSE(nID);
		}
	}

	//------------------------------------------------------------------------------------------------------
	public static void UnCacheSE(int nID)
	{
		if (null != m_cSEThread)
		{
			m_cSEThread.UnloadSE(nID);
		}
	}

	//------------------------------------------------------------------------------------------------------
	public static void PlaySE(int nID, float fVolume)
	{
		if (null != m_cSEThread)
		{
			m_cSEThread.tryPlaySE(nID, fVolume);
		}
	}
	
	//------------------------------------------------------------------------------------------------------
	public static void PlayBGM(	int nBGMIndex, boolean bLooping, float fVolume)
	{
		// An index at or past the end of SoundConstant.bgm does nothing and leaves the current
		// track playing.
		if (SoundConstant.bgm.length > nBGMIndex)
		{
			MainActivity cMain = MainActivity.GetActivity();
			if (null != cMain)
			{
				// Releases the previous track first so two tracks never play together.
				StopBGM();

				// MediaPlayer.create returns null when it fails, leaving no music player and
				// nothing playing.
				m_cBGMPlayer	= MediaPlayer.create(cMain, SoundConstant.bgm[nBGMIndex]); 
				if (null != m_cBGMPlayer)
				{
					// Set Volume.
					m_cBGMPlayer.setVolume(fVolume, fVolume);
					// Set Looping.
					m_cBGMPlayer.setLooping(bLooping);

					// Start BGM.
					m_cBGMPlayer.start();
				}
			}
		}
	}

	//------------------------------------------------------------------------------------------------------
	public static void StopBGM()
	{
		if (null != m_cBGMPlayer)
		{
			// A released player cannot be used again, so the field is nulled and later calls see
			// no player.
			m_cBGMPlayer.release();
			m_cBGMPlayer = null;
		}
	}

	//------------------------------------------------------------------------------------------------------
	public static void OnPauseApp()
	{
		try
		{
			// Pause and resume BGM when activity paused and resumed.
			m_bResumeBGMonResumeApp	= IsBGMPlaying();
			// The flag records whether music was playing; stopped music leaves it false, so resume
			// will not start anything.
			if (m_bResumeBGMonResumeApp)
			{
				PauseBGM(true);
			}
		}
		catch (Exception cE){}
	}

	//------------------------------------------------------------------------------------------------------
	public static void OnResumeApp()
	{
		try
		{
			// Pause and resume BGM when activity paused and resumed.
			if (m_bResumeBGMonResumeApp)
			{
				// Cleared before restarting so a second resume without a pause does nothing.
				m_bResumeBGMonResumeApp	= false;
				PauseBGM(false);
			}
		}
		catch (Exception cE){}
	}

	//------------------------------------------------------------------------------------------------------
	private static void PauseBGM(boolean bPause)
	{
		// true pauses only a playing player, false starts only a player that is not playing; other
		// cases do nothing.
		if (null != m_cBGMPlayer) 
		{
			if(m_cBGMPlayer.isPlaying())
			{
				if(bPause)
					m_cBGMPlayer.pause();
			}
			else if(!bPause)
			{
				m_cBGMPlayer.start();
			}
		}
	}

	//------------------------------------------------------------------------------------------------------
	public static void Release()
	{
		// Unload.
		if (null != m_cSEThread)
		{
			m_cSEThread.UnloadAndRelease();
		}
		StopBGM();
	}

	//------------------------------------------------------------------------------------------------------
	public static void SetBGMVolume(float fVolume)
	{
		// Affects the current track only; the next PlayBGM takes its own volume.
		if (null != m_cBGMPlayer)
		{
			m_cBGMPlayer.setVolume(fVolume, fVolume);
		}
	}
	//------------------------------------------------------------------------------------------------------
	private static boolean IsBGMPlaying()
	{
		// False when no player exists.
		return (null != m_cBGMPlayer) && (m_cBGMPlayer.isPlaying());
	}

}
