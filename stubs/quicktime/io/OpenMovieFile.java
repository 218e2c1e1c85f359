package quicktime.io;

public class OpenMovieFile extends quicktime.QTObject {
}
