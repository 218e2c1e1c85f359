package quicktime.io;

public interface IOConstants {
}
