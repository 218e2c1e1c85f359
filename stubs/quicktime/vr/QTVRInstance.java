package quicktime.vr;

public class QTVRInstance extends quicktime.QTObject {
}
