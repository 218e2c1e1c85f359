package quicktime.std.image;

public class CodecComponent extends quicktime.QTObject {
}
