package quicktime.app.view;

public class MoviePlayer {
}
