package javax.microedition.m3g;

/**
 * Stand-in for M3G's Graphics3D (JSR 184), which the handset supplies and MicroEmulator lacks.
 * MainCanvas only fetches the instance and never renders with it, so this holds no renderer.
 */
public class Graphics3D {
	private static Graphics3D instance;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}
}
