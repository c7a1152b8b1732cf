/*
 * Runs sound effects through one SoundPool, keeping a sample id and a load state for each index of
 * SoundConstant.se. LoadSE and UnloadSE move a slot through unloaded, loading, loaded and
 * pending-unload states, and the load-complete listener turns loading into loaded, finishing any
 * unload asked for meanwhile. tryPlaySE queues only loaded indices, and run takes queued items and
 * plays them until a stop item arrives. UnloadAndRelease unloads every sample, releases the pool
 * and posts that stop item.
 */
package sg.com.obsavik.util.sound;

import android.media.SoundPool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import sg.com.obsavik.monsterraiders.MainActivity;
import sg.com.obsavik.util.HLLog;
import sg.com.obsavik.util.SoundConstant;

public class SoundThread extends Thread {
	/**
	 * Marks a slot holding no SoundPool sample, so UnloadAndRelease skips it.
	 */
	private static final int UNUSED_SOUND_ID		= 0x7fffffff; 
	private static final int SOUND_STATE_UNLOADED	= 0; 
	private static final int SOUND_STATE_LOADING	= 1;
	private static final int SOUND_STATE_LOADED		= 2; 
	/**
	 * Set when an unload is asked for while the sample is still loading; the listener completes
	 * the unload once loading ends.
	 */
	private static final int SOUND_STATE_NEED_TO_UNLOAD	= 3; 
	
	private int[] m_anSoundIDs		= null;
	private int[] m_anSoundState	= null;
	private SoundPool m_cSoundPool	= null;
	private BlockingQueue<SoundItem> m_cSounds = null;
	private boolean m_bStop	= false;
	
	/** Constructor */
	public SoundThread(SoundPool soundpool) {
		m_anSoundIDs = new int[SoundConstant.se.length];
		m_anSoundState = new int[SoundConstant.se.length];
		m_cSoundPool = null;
		m_cSounds = new LinkedBlockingQueue<SoundItem>();
		m_bStop = false;
		m_cSoundPool = soundpool;
		m_cSoundPool.setOnLoadCompleteListener( new SoundPool.OnLoadCompleteListener() {		
			@Override
			public void onLoadComplete( SoundPool a_cSoundPool, int a_nSampleId, int a_nStatus ){
				if( m_anSoundIDs == null || m_anSoundState == null)
					return;
				// set the corresponding sound state flag for pending unload
				int nSELen = SoundConstant.se.length;
				// Slots are found by sample id value, so every index is scanned for the one
				// SoundPool reports.
				for( int nIndex = 0 ; nSELen > nIndex ; nIndex++ ){
					if( m_anSoundIDs[ nIndex ] == a_nSampleId ) {
						int nPrevState = m_anSoundState[ nIndex ];
						// Loaded either way; UnloadSE then drops a sample whose unload was pending.
						m_anSoundState[ nIndex ] = SOUND_STATE_LOADED;
						if(SOUND_STATE_NEED_TO_UNLOAD == nPrevState)
							UnloadSE( nIndex );
					}
				}
			}
		} );
		if( m_anSoundIDs != null ) {
			int nSELen = SoundConstant.se.length;
			for(int i = 0; nSELen > i; i++)
				m_anSoundIDs[i] = UNUSED_SOUND_ID;
		}
			
		if( m_anSoundState != null ) {
			int nSELen = SoundConstant.se.length;
			for(int i = 0 ; nSELen > i; i++)
				m_anSoundState[i] = SOUND_STATE_UNLOADED;
		}
	}

	public void LoadSE( int a_nID ){
		MainActivity cMain = MainActivity.GetActivity();
		if(cMain == null)
			return;
		if(m_cSoundPool == null)
			return;
		if( m_anSoundIDs == null || m_anSoundState == null)
			return;
		// Loaded or loading slots are left alone. A slot pending unload skips the load call and
		// goes back to loading, so the listener keeps it loaded instead of dropping it.
		if( SoundConstant.se.length > a_nID 
		&&  m_anSoundState[a_nID] != SOUND_STATE_LOADED
		&&	m_anSoundState[a_nID] != SOUND_STATE_LOADING ){
			// load only when unloaded; a pending unload is cancelled by going back to loading
			if( m_anSoundState[ a_nID ] == SOUND_STATE_UNLOADED ) {
				try {
					m_anSoundIDs[ a_nID ] = m_cSoundPool.load(cMain, SoundConstant.se[ a_nID ], 1 );
				} catch (Exception ex) {
					HLLog.d("Error loading:" + ex.getLocalizedMessage());
				}
			}
			m_anSoundState[ a_nID ] = SOUND_STATE_LOADING;
		}
	}

	public void UnloadSE( int a_nID ){
		MainActivity cMain = MainActivity.GetActivity();
		if( cMain == null )
			return;
		if(m_cSoundPool == null)
			return;
		if( m_anSoundIDs == null || m_anSoundState == null)
			return;
		if( SoundConstant.se.length > a_nID ){
			// A loaded sample is unloaded at once and its slot reset; a loading one is only
			// flagged, since it has no finished sample to unload yet.
			switch( m_anSoundState[ a_nID ] ) {
				case SOUND_STATE_LOADED:
					try {
						m_cSoundPool.unload(m_anSoundIDs[a_nID]);
						m_anSoundState[a_nID] = SOUND_STATE_UNLOADED;
						m_anSoundIDs[a_nID] = UNUSED_SOUND_ID;
					} catch (Exception ex) {
						HLLog.e("Error unloading SE :" + ex.getLocalizedMessage());
					}
					break;
				case SOUND_STATE_LOADING:
					/* Use a separate state and condition to handle the case in the
					* OnLoadComplete callback */ 
					m_anSoundState[a_nID] = SOUND_STATE_NEED_TO_UNLOAD;
					break; 	
				case SOUND_STATE_UNLOADED:
				default:
					break;
			}
		}
	}
	
	public void tryPlaySE( int a_nID, float a_fVolume ){
		if( m_anSoundIDs == null || m_anSoundState == null)
			return;
		// Only loaded indices are queued, so run plays a sample id that SoundPool has finished
		// loading.
		if( SoundConstant.se.length <= a_nID
		||	( SOUND_STATE_LOADED != m_anSoundState[ a_nID ] ) )
			return;
		try { 
			m_cSounds.put( new SoundItem( a_nID, a_fVolume) );				
		} catch ( Exception ex) {
			HLLog.e("Error tryPlaySE :" + ex.getLocalizedMessage());
		}
		
	}

	public void UnloadAndRelease() {
		if( m_anSoundIDs == null || m_cSoundPool == null )
			return;
		// Shared with run's loop condition, so the loop also stops after its current item.
		m_bStop = true; 
		int nSELen = SoundConstant.se.length;
		for( int nIndex = 0 ; nSELen > nIndex ; nIndex++ ){
			if( m_anSoundIDs != null &&	UNUSED_SOUND_ID != m_anSoundIDs[ nIndex ] ){
				m_cSoundPool.unload( m_anSoundIDs[ nIndex ] );
				m_anSoundIDs[ nIndex ] = UNUSED_SOUND_ID;
			}
			if( m_anSoundState != null)
				m_anSoundState[ nIndex ] = SOUND_STATE_UNLOADED;
		}
		m_cSoundPool.release();
		m_cSoundPool = null; // clear the pointer 
		// a stop item ends the run loop, which waits on the queue
		m_cSounds.offer( new SoundItem( true ) );
		// flush the sound queue by just set the pointer to null, GC will 
		// do the rest 
		m_cSounds = null; 
	  }
	
	@Override
	public void run(){
		try {
			while( m_bStop == false ) {
				// Blocks until tryPlaySE or UnloadAndRelease puts an item on the queue.
				SoundItem cSoundItem = m_cSounds.take();
				if(cSoundItem.stop) {
					m_bStop = true;
					break;
				}
				// Same volume on left and right channels, priority 0, no looping, normal playback
				// rate.
				m_cSoundPool.play( 
					m_anSoundIDs[ cSoundItem.soundID ], cSoundItem.volume, cSoundItem.volume, 0, 0, 1.0f ); 
			}
			// When the stop item came from UnloadAndRelease, the pool is already null and this
			// call returns at once.
			UnloadAndRelease();
		}
		catch (Exception e) {
			HLLog.d("Error:" + e.getMessage() );
		}
	}
	
}
