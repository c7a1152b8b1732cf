/*
 * Four distinct int constants in an interface, one decimal and three consecutive hexadecimal.
 */
package sg.com.obsavik.util;

public interface ActivityCode
{
	public static final int IAPManager = 10000;

	public static final int GameCenterManager = 0x00001013;

	public static final int PhotoManager = 0x00001014;

	public static final int GPSManager = 0x00001015;
}
