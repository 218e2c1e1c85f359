package quicktime.std;

public interface StdQTConstants {
}
