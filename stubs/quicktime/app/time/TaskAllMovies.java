package quicktime.app.time;

public class TaskAllMovies {
}
