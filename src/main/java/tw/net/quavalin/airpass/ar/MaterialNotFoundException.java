/*
 * Checked exception that carries only a detail message.
 */
package tw.net.quavalin.airpass.ar;

public class MaterialNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public MaterialNotFoundException(String detailMessage) {
		super(detailMessage);
	}
}
