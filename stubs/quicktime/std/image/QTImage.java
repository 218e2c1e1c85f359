package quicktime.std.image;

public class QTImage {
}
