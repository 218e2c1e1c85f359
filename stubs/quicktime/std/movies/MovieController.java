package quicktime.std.movies;

public class MovieController extends quicktime.QTObject {
}
