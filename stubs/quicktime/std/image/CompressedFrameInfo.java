package quicktime.std.image;

public class CompressedFrameInfo {
}
