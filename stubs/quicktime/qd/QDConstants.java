package quicktime.qd;

public interface QDConstants {
}
