package quicktime.std.movies;

public class Movie extends quicktime.QTObject {
}
