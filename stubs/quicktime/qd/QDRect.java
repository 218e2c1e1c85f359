package quicktime.qd;

public class QDRect {
}
