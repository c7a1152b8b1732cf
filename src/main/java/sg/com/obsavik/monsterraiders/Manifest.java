/*
 * Declares one permission name constant, C2D_MESSAGE, under this package's namespace.
 */
package sg.com.obsavik.monsterraiders;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="sg.com.obsavik.monsterraiders.permission.C2D_MESSAGE";
	}
}
