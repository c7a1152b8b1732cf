/*
 * Queue entry carrying a sound index and volume, or a stop marker ending the playback loop.
 */
package sg.com.obsavik.util.sound;

public class SoundItem {
	public int soundID;
	public float volume;
	public boolean stop = false;
	
	public SoundItem(int soundID, float volume) {
		this.soundID = soundID;
		this.volume = volume;
	}
	
	public SoundItem(boolean stop) {
		this.stop = stop;
	}
}
