package quicktime.std.image;

public class CSequence extends quicktime.QTObject {
}
