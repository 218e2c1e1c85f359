package quicktime.std.sg;

public class SGDeviceList {
}
