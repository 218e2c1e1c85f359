/*
 * Stand-in for QuickTime for Java's quicktime.std.image.CodecComponent: the codec
 * choices that the code names. No codec encodes anything here.
 */
package quicktime.std.image;

public class CodecComponent {
	public static final CodecComponent anyCodec = new CodecComponent("any");
	public static final CodecComponent bestFidelityCodec = new CodecComponent("best fidelity");

	private final String name;

	private CodecComponent(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
