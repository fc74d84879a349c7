/*
 * Exposes one permission name as a constant inside a nested class.
 */
package garmebex.sony;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
	}
}
