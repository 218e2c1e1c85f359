package quicktime.qd;

public class PixMap extends quicktime.QTObject {
}
