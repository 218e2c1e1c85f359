package quicktime.qd;

public class QDGraphics extends quicktime.QTObject {
}
