package quicktime.qd;

public class Pict extends quicktime.util.QTHandle {
}
